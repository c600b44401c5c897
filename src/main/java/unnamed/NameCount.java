/*
 * Holds a name, a value and a record id; the constructor stores label into name and text into
 * value.
 */
package unnamed;

public final class NameCount
{
	public String name;
	public String value;
	public int recordId;

	public NameCount(String label, String text, int recordId)
    {
		this.value = text;
		this.name = label;
		this.recordId = recordId;
	}
}
