package unnamed;

/**
 * Describes one payment form field; hasValue, formId, itemValue and itemTitle arguments are
 * accepted but not stored.
 */
public final class PaymentDetails {
    public String fieldId;
    public String fieldTitle;
    public String fieldType;
    public String scalarValue;
    public String listValue;
    public String formTitle;
    public String minValue;
    public String maxValue;
    public String example;
    public String defaultValue;

    public PaymentDetails(String fieldId, String fieldTitle, String fieldType, boolean hasValue, String scalarValue, String listValue, String formTitle, String formId, String minLength, String maxLength, String itemValue, String example, String defaultValue, String itemTitle) {
        this.scalarValue = scalarValue;
        this.fieldId = fieldId;
        this.fieldType = fieldType;
        this.fieldTitle = fieldTitle;
        this.defaultValue = defaultValue;
        this.example = example;
        // Length limits are kept as text and land in maxValue and minValue.
        this.maxValue = maxLength;
        this.minValue = minLength;
        this.listValue = listValue;
        this.formTitle = formTitle;
    }
}
