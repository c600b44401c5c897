package unnamed;

import javax.microedition.pim.PIM;

/**
 * Shows the phone's contact lists in the list; choosing one opens its contacts.
 */
final class LoadGroupsTask implements Runnable {
	private final ContactGroupList list;

	LoadGroupsTask(ContactGroupList list) {
		this.list = list;
	}

	public void run() {
		try {
			// Names of the device's contact lists; reading PIM may ask the user first.
			String[] names = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
			list.deleteAll();
			for (int i = 0; i < names.length; i++) {
				list.append(names[i], null);
			}
			// Only now does choosing a row open a list.
			list.setSelectCommand(ContactGroupList.getSelectItemCommand(list));
			ContactGroupList.getDisplay(list).setCurrent(list);
		} catch (Exception e) {
			// Any failure, a refused PIM permission included, ends in an alert.
			ContactGroupList.displayAlert(list, e.getMessage());
		}
	}
}
