/*
 * Plain holder for a label, its group and a maximum count, all set by the constructor.
 */
package unnamed;

public final class FieldOption {
    public String label;
    public String group;
    public int maxCount;

    public FieldOption(String label, String group, int maxCount) {
        this.maxCount = maxCount;
        this.group = group;
        this.label = label;
    }
}
