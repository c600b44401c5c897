/*
 * Mutable record with a name, label, visibility, verification state, enabled flag, value, comment
 * and note, all set by the eight-argument constructor; that constructor leaves position at 0 and
 * payload null, and the no-argument constructor leaves every field at its default.
 */
package unnamed;

public final class Record
{
	public String name;
	public String label;
	public String visibility;
	public String verificationState;
	public boolean enabled;
	public String value;
	public String comment;
	public String note;
	public int position;
	public Object payload;

	public Record(String name, String label, String visibility, String verificationState,
			boolean enabled, String value, String comment, String note)
	{
		this.comment = comment;
		this.enabled = enabled;
		this.name = name;
		this.label = label;
		this.value = value;
		this.verificationState = verificationState;
		this.visibility = visibility;
		this.note = note;
	}

	public Record()
	{
	}
}
