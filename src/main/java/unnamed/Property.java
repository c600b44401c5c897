package unnamed;

/**
 * Field description holder; required starts false.
 */
public final class Property {
	public String name;
	public String type;
	public String description;
	public String defaultValue;
	public boolean required;

	public Property() {
		this.required = false;
	}
}
