package unnamed;

/**
 * Opens the contact list chosen in the list.
 */
final class SelectItemTask implements Runnable {
	private final ContactGroupList list;

	SelectItemTask(ContactGroupList list) {
		this.list = list;
	}

	public void run() {
		// The row's text is the contact list name, as LoadGroupsTask appends it.
		ContactGroupList.openGroup(list, list.getString(list.getSelectedIndex()));
	}
}
