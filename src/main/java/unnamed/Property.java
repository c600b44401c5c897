/*
 * Mutable property description with version and update fields; the constructor sets only required,
 * to false, which is also its default value.
 */
package unnamed;

public final class Property {
	public String name;
	public String type;
	public String description;
	public String defaultValue;
	public boolean required;
	public String currentVersion;
	public String possibleVersion;
	public String updateUrl;

	public Property() {
		this.required = false;
	}
}
