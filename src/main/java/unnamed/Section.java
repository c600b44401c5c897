/*
 * A named, titled group of PaymentInfo entries; entries stays null until it is assigned, as
 * ListHolder.setEntryCount does.
 */
package unnamed;

public final class Section
{
	public String name;
    public String title;
    public PaymentInfo[] entries = null;
    
    public Section(String name, String title)
    {
        this.name = name;
        this.title = title;   
	}  
}
