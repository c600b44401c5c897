package unnamed;

/**
 * Name, value and type triple built from XML input.
 */
public final class NamedValue {
	public String name;
	public String value;
	public int type = 0;

	public NamedValue(String xmlName, String xmlValue, int xmlType) {
		this.name = xmlName;
		this.value = xmlValue;
		this.type = xmlType;
	}
}
