/*
 * Holds one XML attribute as a name and a raw string value; getIntValue parses the value as a
 * decimal int and turns a missing or non-numeric value, such as "12a", into an XmlParseException
 * that names the attribute.
 */
package unnamed;

public final class Attribute
{
	private String attrName;
	private String attrValue;
	
	public final String getValue()
    {
		return attrValue;
	}
	
	public final int getIntValue()
    {
		if (attrValue == null)
			throw new XmlParseException("Value not set");
		
		try
		{
			return Integer.parseInt(attrValue);
		}
		catch (NumberFormatException e) 
		{
			throw new XmlParseException("The value '" + attrValue + "' of attribute '" + attrName + "' is not valid integer constant");
		}		
	}
	
	Attribute(String attrName, String attrValue)
	{
		this.attrName = attrName;
		this.attrValue = attrValue;
	}
}
