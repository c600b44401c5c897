package unnamed;

/**
 * Every instance gets its own Property, so info is never null after construction.
 */
public final class Descriptor {
	public String name;
	public String value;
	public String hint;
	public String text;
	public Property info;

	public Descriptor(String name, String value) {
		this.info = new Property();
		this.name = name;
		this.value = value;
	}

	public Descriptor() {
		this.info = new Property();
	}
}
