package unnamed;

/**
 * Mutable form field entry; value starts null and hasValue false until a value is set.
 */
public final class PaymentRecord {
    public String fieldId;
    public String title;
    public String value = null;
    public String example;
    public String defaultValue;
    public String minLength;
    public String maxLength;
    public String itemValue;
    public boolean hasValue = false;
}
