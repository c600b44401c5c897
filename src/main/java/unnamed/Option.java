package unnamed;

/**
 * Plain data holder; both attribute lists stay null unless assigned.
 */
public final class Option
{
	public String name;
	public String label;
	public String category;
	public String notes;
	public ContactAttributeList primary;
    public ContactAttributeList secondary;
	public boolean enabled;

	public Option(String name, String label, String notes, boolean enabled, String category)
    {
		this.name = name;
        this.label = label;
        this.enabled = enabled;
		this.notes = notes;
		this.category = category;
	}

	public Option() {
	}
}
