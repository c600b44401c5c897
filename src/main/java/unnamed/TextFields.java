package unnamed;

/**
 * One parameter of a payment: field id, field type, title and the value shown.
 */
public final class TextFields {
    /**
     * All four start null; nothing here checks or fills them.
     */
    public String fieldId;
    public String fieldType;
    public String title;
    public String value;
}
