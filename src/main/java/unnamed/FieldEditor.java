/*
 * Edits one contact attribute Record and sends it to AttributeSoapClient. setFieldType starts a
 * new record, the caller then fills in its value, and updateField creates or updates it remotely.
 * The returned record is then put into the store unless skipStore is true, so the field must be
 * set before updateField, and the store too when skipStore is false.
 */
package unnamed;

public final class FieldEditor {
	
    public Record field = null;
    public ContactAttributeList store = null;

    /**
     * PhoneNumber and Email get "None" as the fourth Record argument; every other type gets
     * "Unverifiable".
     */
    public final void setFieldType(String fieldType) {
        if (fieldType.equals("PhoneNumber") || fieldType.equals("Email")) {
            this.field = new Record(null, fieldType, null, "None", false, null, null, null);
        } else {
            this.field = new Record(null, fieldType, null, "Unverifiable", false, null, null, null);
        }
    }
    
    public final void updateField(String sessionKey, boolean skipStore) throws Exception {
        if (this.field.value == null || this.field.value.length() == 0) {
            throw new Exception(Localization.translate("error_NoFieldValue"));
        }
        // A record with no name goes through createAttribute and is added to the store; a named
        // one goes through updateAttribute and is updated in the store.
        if (this.field.name == null) {
            this.field = AttributeSoapClient.createAttribute(sessionKey, this.field);
            if (!skipStore) {
                this.store.add(this.field);
                return;
            }
        } else {
            this.field = AttributeSoapClient.updateAttribute(sessionKey, this.field);
            if (!skipStore) {
                this.store.update(this.field);
            }
        }
    }
}
