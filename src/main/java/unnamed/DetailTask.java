package unnamed;

/**
 * Shows every field of the contact chosen in the list.
 */
final class DetailTask implements Runnable {
	private final ContactGroupList list;

	DetailTask(ContactGroupList list) {
		this.list = list;
	}

	public void run() {
		// The item is looked up by the current group name and the selected row's text.
		ContactGroupList.showDetail(list, ContactGroupList.lookupItem(list, ContactGroupList.getGroupName(list),
				list.getString(list.getSelectedIndex())));
	}
}
