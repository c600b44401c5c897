package unnamed;

/**
 * Takes the contact chosen in the list and tells the outside listener.
 */
final class SelectTask implements Runnable {
	private final ContactGroupList list;

	SelectTask(ContactGroupList list) {
		this.list = list;
	}

	public void run() {
		ContactGroupList.setSelectedItem(list, ContactGroupList.lookupItem(list, ContactGroupList.getGroupName(list),
				list.getString(list.getSelectedIndex())));
		// Runs after the item is stored, so the listener sees the new choice.
		ContactGroupList.notifySelection(list);
	}
}
