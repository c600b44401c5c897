/*
 * A List screen that shows the contacts of a named PIM contact list and lets the user pick or
 * inspect one. Command handling starts worker threads with tasks given this list, and the
 * package-level static helpers give those tasks access to its private state, such as openGroup to
 * fill the list, lookupItem to find a contact and setSelectedItem to record it. The list stays its
 * own LCDUI command listener and passes a chosen contact on to an outside listener through
 * notifySelection with the public selectCommand.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class ContactGroupList extends List implements CommandListener {
	public static final Command selectCommand = new Command(
			Localization.translate("Select"), Command.OK, 1);
	private final Command backCommand = new Command(
			Localization.translate("Back"), Command.BACK, 1);
	private final Command detailCommand = new Command(
			Localization.translate("Detail"), Command.ITEM, 1);
	private final Command selectItemCommand = new Command(
			Localization.translate("Select"), Command.OK, 1);
	private Display display;

	/**
	 * Outside listener set through the overridden setCommandListener; it receives the commands
	 * this list does not handle itself.
	 */
	private CommandListener listener;
	private String groupName;
	private PIMItem selectedItem;

	public ContactGroupList(Display display) {
		super("", List.IMPLICIT);
		this.display = display;
		// Calls the superclass directly because the override below only stores the outside
		// listener and would not register this list.
		super.setCommandListener(this);
		loadGroups();
	}

	private void loadGroups() {
		Thread t = new Thread(new LoadGroupsTask(this));
		t.start();
	}

	private void showError(Exception e) {
		showAlert(e.getMessage());
	}

	private void showAlert(String message) {
		Alert alert = new Alert(message, message, null, AlertType.ERROR);
		// The alert stays until dismissed, then the display returns to this list.
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, this);
	}

	public final void setCommandListener(CommandListener listener) {
		this.listener = listener;
	}

	/**
	 * Commands are compared by object, so selectCommand and selectItemCommand take different
	 * branches although they share label and type; the back branch strips back and detail before
	 * reloading the groups.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c.equals(backCommand)) {
			removeCommand(backCommand);
			removeCommand(detailCommand);
			loadGroups();
		} else if (c.equals(selectItemCommand)) {
			Thread t = new Thread(new SelectItemTask(this));
			t.start();
			addCommand(backCommand);
		} else if (c.equals(detailCommand)) {
			Thread t = new Thread(new DetailTask(this));
			t.start();
		} else if (c.equals(selectCommand)) {
			Thread t = new Thread(new SelectTask(this));
			t.start();
		} else if (listener != null) {
			listener.commandAction(c, d);
		}
	}

	public final PIMItem getSelectedItem() {
		return selectedItem;
	}

	private void loadItems(String listName) {
		try {
			PIM pim = PIM.getInstance();
			PIMList list = pim.openPIMList(PIM.CONTACT_LIST,
					PIM.READ_ONLY, listName);
			String groupName = list.getName();
			// The constructor passes an empty title, so the name of the first list loaded becomes
			// the title and later loads keep it.
			if (this.getTitle() == null || this.getTitle().equals("")) {
				this.setTitle(groupName);
			}
			try {
				Enumeration e = list.items();
				while (e.hasMoreElements()) {
					PIMItem item = (PIMItem) e.nextElement();
					append(item.getString(Contact.FORMATTED_NAME, 0), null);
				}
			} finally {
				// Closing in finally releases the PIM list even when reading an item fails.
				list.close();
			}
			// An empty list shows an error alert over this list instead of showing it with Detail
			// and Select.
			if (size() == 0) {
				showAlert(Localization.translate("EmptyGroup") + listName);
			} else {
				addCommand(detailCommand);
				setSelectCommand(selectCommand);
				display.setCurrent(this);
			}
		} catch (Exception e) {
			showError(e);
		}
	}

	private PIMItem findItem(String groupName, String formattedName) {
		PIMItem found = null;
		try {
			PIM pim = PIM.getInstance();
			PIMList list = pim.openPIMList(PIM.CONTACT_LIST,
					PIM.READ_ONLY, groupName);
			Enumeration e = list.items();
			while (e.hasMoreElements()) {
				PIMItem item = (PIMItem) e.nextElement();
				String itemName = item.getString(Contact.FORMATTED_NAME, 0);

				// The first contact whose formatted name equals formattedName is returned; null if none
				// or if opening the list fails.
				if (itemName.equals(formattedName)) {
					found = item;
					break;
				}
			}
		} catch (Exception e) {
			showError(e);
		}
		return found;
	}

	static void displayAlert(ContactGroupList list, String message) {
		list.showAlert(message);
	}

	// Shows a wait screen, then reloads the list with the items of the given group.
	static void openGroup(ContactGroupList list, String groupName) {
		list.groupName = groupName;
		Form form = new Form(Localization.translate("waitScreenText_Load"));
		form.append(Localization.translate("waitScreenText_Load"));
		list.display.setCurrent(form);
		// Old entries are cleared first because loadItems only appends; the load then runs on the
		// calling thread while the wait form is shown.
		list.deleteAll();
		list.loadItems(list.groupName);
	}

	static Command getSelectItemCommand(ContactGroupList list) {
		return list.selectItemCommand;
	}

	static PIMItem setSelectedItem(ContactGroupList list, PIMItem item) {
		list.selectedItem = item;
		return item;
	}

	static String getGroupName(ContactGroupList list) {
		return list.groupName;
	}

	static PIMItem lookupItem(ContactGroupList list, String groupName, String name) {
		return list.findItem(groupName, name);
	}

	static PIMItem selectedItemOf(ContactGroupList list) {
		return list.selectedItem;
	}

	static void showDetail(ContactGroupList list, PIMItem item) {
		PimItemForm detail = new PimItemForm(list, item);
		list.display.setCurrent(detail);
	}

	/**
	 * The outside listener sees the public selectCommand with this list as source and can read the
	 * pick through getSelectedItem.
	 */
	static void notifySelection(ContactGroupList list) {
		CommandListener listener = list.listener;
		if (listener != null) {
			listener.commandAction(selectCommand, list);
		}
	}

	/**
	 * Replays the back command: removes back and detail and loads the groups again.
	 */
	static void reload(ContactGroupList list) {
		list.commandAction(list.backCommand, list);
	}

	static Display getDisplay(ContactGroupList list) {
		return list.display;
	}
}
