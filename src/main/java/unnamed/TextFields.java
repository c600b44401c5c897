package unnamed;

/**
 * One parameter of a payment: field id (code), field type (reference), title and the value shown.
 */
public final class TextFields {
    public String code;
    public String reference;
    public String title;
    public String description;
}
