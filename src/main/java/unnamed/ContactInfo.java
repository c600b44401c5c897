package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMItem;

import main.TextUtil;

/**
 * Phone numbers read from the address book, keyed by contact id.
 */
public final class ContactInfo {
	public String label;
	public String defaultValue = null;
	public String value;
	public Hashtable entries = new Hashtable();

	public ContactInfo() {
		super();
	}

	public final void loadNumbers(String contactId, PIMItem c) {
		Hashtable t = entries;
		String[] nn = new String[0];
		PIMItem contactItem = c;
		int nnum = contactItem.countValues(Contact.TEL);
		Vector v = new Vector();
		for (int i = 0; i < nnum; i++) {
			String selval = TextUtil.normalizePhoneNumber(contactItem
					.getString(Contact.TEL, i));
			// Numbers that are shorter than 10 characters after normalising are dropped.
			if (selval.length() >= 10) {
				v.addElement(selval);
			}
		}
		if (v.size() > 0) {
			nn = new String[v.size()];
			for (int j = 0; j < v.size(); j++) {
				nn[j] = (String) v.elementAt(j);
			}
		}
		// A contact with no usable number is stored with an empty array, never null.
		t.put(contactId, nn);
	}
}
