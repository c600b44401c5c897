/*
 * Builds a table of profile attribute names, each tagged with a group and a numeric type, from
 * seven static name lists, and answers two queries on it. The constructor fills the table once and
 * nothing changes it afterwards. getValue returns the group stored for a name rather than a value,
 * and getFieldsByGroup collects the FieldOption entries whose group matches.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ProfileFields {
    private static String[] myselfFields = {
            "Title", "Description", "FirstName", "LastName", "MiddleName", "Gender", "BirthDate"
    };

    private static String[] passportFields = {
            "PassIssueDate", "PassIssuer", "PassNumber", "PassAddress"
    };

    private static String[] connectFields = {
            "PhoneNumber", "Email", "Icq", "Url"
    };

    private static String[] cardFields = {
            "CardPAN"
    };

    private static String[] bonusFields = {
            "BonusExpireDate"
    };

    private static String[] avatarFields = {
            "Avatar"
    };

    private static String[] locationFields = {
            "Location", "Culture"
    };

    /**
     * Keyed by each FieldOption's label; entries are added only by the constructor.
     */
    private Hashtable fieldsByName = new Hashtable();

    public ProfileFields() {

        for (int i = 0; i < myselfFields.length; ++i) {
            // Personal, passport, avatar and location names get type 1, contact names type 5, card
            // and bonus names type 0.
            this.addField(myselfFields[i], "myself", 1);
        }

        for (int i = 0; i < passportFields.length; ++i) {
            this.addField(passportFields[i], "passport", 1);
        }

        for (int i = 0; i < connectFields.length; ++i) {
            this.addField(connectFields[i], "connect", 5);
        }

        for (int i = 0; i < cardFields.length; ++i) {
            this.addField(cardFields[i], "card", 0);
        }

        for (int i = 0; i < bonusFields.length; ++i) {
            this.addField(bonusFields[i], "bonus", 0);
        }

        for (int i = 0; i < avatarFields.length; ++i) {
            this.addField(avatarFields[i], "avatar", 1);
        }

        for (int i = 0; i < locationFields.length; ++i) {
            this.addField(locationFields[i], "location", 1);
        }
    }

    /**
     * Returns the group member of the entry stored under the name, or null when no entry has that
     * key.
     */
    public final String getValue(String name) {
        String value = null;
        if (this.fieldsByName.containsKey(name)) {
            value = ((FieldOption) this.fieldsByName.get(name)).group;
        }

        return value;
    }

    private void addField(String name, String group, int type) {
        FieldOption field = new FieldOption(name, group, type);
        // Hashtable.put replaces an earlier entry with the same label, so only the last one added
        // is kept.
        this.fieldsByName.put(field.label, field);
    }

    /**
     * Compares the group against each field's group member; order follows the Hashtable and is not
     * fixed.
     */
    public final Vector getFieldsByGroup(String group) {
        Vector result = new Vector();
        Enumeration fields = this.fieldsByName.elements();

        while (fields.hasMoreElements()) {
            FieldOption field;
            if ((field = (FieldOption) fields.nextElement()).group.equals(group)) {
                result.addElement(field);
            }
        }

        return result;
    }
}
