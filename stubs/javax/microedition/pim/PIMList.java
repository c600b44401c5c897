package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

/** Stand-in of a JSR-75 contact list read from the phone-book file (see PIM); its fields are a name and phone numbers. */
public final class PIMList {
    private final String name;
    private final Vector<PIMItem> items = new Vector<PIMItem>();

    PIMList(String name) {
        this.name = name;
    }

    void add(PIMItem item) {
        items.addElement(item);
    }

    public String getName() {
        return name;
    }

    public Enumeration items() throws PIMException {
        return items.elements();
    }

    /** Nothing to release: the file was read when the list was opened. */
    public void close() throws PIMException {
    }

    public int[] getSupportedFields() {
        return new int[] {Contact.FORMATTED_NAME, Contact.TEL};
    }

    public int getFieldDataType(int field) {
        // Gives STRING for any field, whereas JSR-75 throws UnsupportedFieldException for an
        // unsupported one.
        return PIMItem.STRING;
    }

    public String getFieldLabel(int field) {
        return field == Contact.TEL ? "Phone" : "Name";
    }
}
