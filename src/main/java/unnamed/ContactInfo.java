package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMItem;

import main.TextUtil;

/**
 * Phone numbers read from the address book, keyed by contact name, with the name of the phone
 * contact list they come from and the id of the wallet group they are imported into.
 */
public final class ContactInfo {
	public String listName;
	public String groupId = null;
	public String value;
	public Hashtable entries = new Hashtable();

	public ContactInfo() {
		super();
	}

	public final void loadNumbers(String contactName, PIMItem contact) {
		String[] numbers = new String[0];
		int count = contact.countValues(Contact.TEL);
		Vector usable = new Vector();
		for (int i = 0; i < count; i++) {
			String number = TextUtil.normalizePhoneNumber(contact
					.getString(Contact.TEL, i));
			// Numbers that are shorter than 10 characters after normalising are dropped.
			if (number.length() >= 10) {
				usable.addElement(number);
			}
		}
		if (usable.size() > 0) {
			numbers = new String[usable.size()];
			for (int j = 0; j < usable.size(); j++) {
				numbers[j] = (String) usable.elementAt(j);
			}
		}
		// A contact with no usable number is stored with an empty array, never null.
		entries.put(contactName, numbers);
	}
}
