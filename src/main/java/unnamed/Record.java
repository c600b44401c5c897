package unnamed;

/**
 * Plain data holder; position and payload are not set by either constructor.
 */
public final class Record
{
	public String name;
	public String label;
	public String kind;
	public String source;
	public boolean enabled;
	public String target;
	public String path;
	public String note;
	public int position;
	public Object payload;

	public Record(String name, String label, String kind, String source,
			boolean enabled, String target, String path, String note)
	{
		this.path = path;
		this.enabled = enabled;
		this.name = name;
		this.label = label;
		this.target = target;
		this.source = source;
		this.kind = kind;
		this.note = note;
	}

	public Record()
	{
	}
}
