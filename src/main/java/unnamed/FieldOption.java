package unnamed;

/**
 * Label, value and count of one selectable field option.
 */
public final class FieldOption {
    public String label;
    public String value;
    public int count;

    public FieldOption(String title, String value, int count) {
        this.count = count;
        this.value = value;
        this.label = title;
    }
}
