package unnamed;

/**
 * A language: its code (name), locale (value) and list index.
 */
public final class NamedValue {
	public String name;
	public String value;
	public int index = 0;

	public NamedValue(String name, String value, int index) {
		this.name = name;
		this.value = value;
		this.index = index;
	}
}
