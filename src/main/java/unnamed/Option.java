/*
 * Mutable option record; the five-argument constructor sets name, label, groupId, enabled and
 * title and leaves primary and secondary null, while the no-argument one leaves every field at its
 * default.
 */
package unnamed;

public final class Option
{
	public String name;
	public String label;
	public String title;
	public String groupId;
	public ContactAttributeList primary;
    public ContactAttributeList secondary;
	public boolean enabled;

	public Option(String name, String label, String groupId, boolean enabled, String title)
    {
		this.name = name;
        this.label = label;
        this.enabled = enabled;
		this.groupId = groupId;
		this.title = title;
	}

	public Option() {
	}
}
