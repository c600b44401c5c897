/*
 * Each count setter replaces its array rather than resizing it, so whatever the old array held is
 * dropped. The setters then fill slots by index, and sections are found by name through
 * indexOfSection, a linear scan that takes the first match. The name getters build a new String
 * array from each PaymentInfo's value field, and the element getters hand back the stored objects.
 */
package unnamed;

import java.util.Vector;

/**
 * The provider catalogue: the favourite providers (items), the providers found by a search
 * (extras) and the provider groups (sections) with their providers (entries); every array must be
 * sized by its set...Count call before any element is set or read.
 */
public final class ListHolder
{
    private PaymentInfo[] items = null;
    private PaymentInfo[] extras = null;
    private Section[] sections = null;
    
	public final void setSectionCount(int count)
    {
        sections = new Section[count];    
    }
    
    public final void setSection(int index, String name, String title)
    {
        sections[index] = new Section(name, title);    
    }
    
    public final String getSectionName(int index)
    {
        return sections[index].name;
    }
    
    public final void setEntryCount(String section, int count)
    {
        // The section must already be set under this name: indexOfSection returns -1 for an
        // unknown name, and indexing with it throws ArrayIndexOutOfBoundsException.
        sections[indexOfSection(section)].entries = new PaymentInfo[count];    
    }
    
    public final void setEntry(int index, String section, String providerId, String title)
    {
        // The section's entries must have been sized by setEntryCount first, since entries starts
        // out null.
        sections[indexOfSection(section)].entries[index] = new PaymentInfo(providerId, title);    
    }
    
    public final void setItemCount(int count)
    {
        items = new PaymentInfo[count];    
    }

	public final void setExtraCount(int count)
    {
        extras = new PaymentInfo[count];    
    }
    
    public final void setItem(int index, String providerId, String title)
    {
        items[index] = new PaymentInfo(providerId, title);    
    }
    
    /**
     * Removes entries whose name equals providerId. Removing at i shifts the next element into
     * slot i, so i steps back to check it.
     */
    public final void removeItem(String providerId)
    {
        // Items go through a Vector so the list can shrink, and the array is then rebuilt from
        // what remains; for example, items A, B, A with removeItem("A") leave a one-element array
        // holding B.
        Vector list = new Vector();
        for (int i = 0; i < items.length; i++)
        {
            list.addElement(items[i]);
        }
        
        for (int i = 0; i < list.size(); i++)
        {
            PaymentInfo item = (PaymentInfo)list.elementAt(i);
            // Every items slot must have been set, since a null slot is dereferenced here.
            if (item.name.equals(providerId))
            {
                list.removeElementAt(i--);
            }
        }
        
        items = new PaymentInfo[list.size()];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = (PaymentInfo)list.elementAt(i);
        }
    }
    
    public final void setExtra(int index, String providerId, String title)
    {
        extras[index] = new PaymentInfo(providerId, title);    
    }
    
    public final boolean hasSection(String section)
    {
        for (int i = 0; i < sections.length; i++)
	    {
            // A section counts only once setEntryCount has sized its entries, so a section set by
            // name alone gives false; if two sections share a name, any one of them with entries
            // gives true.
            if ((sections[i].name.equals(section)) && (sections[i].entries != null))
            {
                return true;
            }	               
	    }
        
        return false;
    }
    
    private int indexOfSection(String section)
    {
        for (int i = 0; i < sections.length; i++)
	    {
	        if (sections[i].name.equals(section))
            {
                return i;
            }	               
        }
        
        // -1 means no section has this name; the callers above index with it directly.
        return -1;
    }
    
    public final boolean hasSections()
    {
        // False both before setSectionCount is called and after setSectionCount(0).
        if (sections != null)
        {
            if (sections.length > 0)
            {
                return true;    
            }
        }
        return false;    
    }
    
    public final String[] getItemNames()
    {
        // The local array shadows the field, so the field is reached through this.items.
        String items[] = new String[this.items.length];
	    for (int i = 0; i < this.items.length; i++)
	    {
            items[i] = this.items[i].value;
	    }
        return items;
    }

	public final String[] getExtraNames()
    {
        String items[] = new String[this.extras.length];
	    for (int i = 0; i < this.extras.length; i++)
	    {
            items[i] = this.extras[i].value;
	    }
        return items;
    }    
    
    public final String[] getSectionNames()
    {
        // Returns each section's title, while getSectionName returns its name; setEntry and
        // setEntryCount look sections up by name, not title.
        String[] names = new String[sections.length];    
        for (int i = 0; i < sections.length; i++)
	    {
	        names[i] = sections[i].title;            
        }
        return names;    
    }
    
    /**
     * Takes a section position, not a name, in the same order as getSectionNames; that section's
     * entries must have been sized.
     */
    public final String[] getEntryNames(int i)
    {
        String[] names = new String[sections[i].entries.length];   
        for (int j = 0; j < sections[i].entries.length; j++)
	    {
	        names[j] = sections[i].entries[j].value;            
        }
        return names;
    }
    
    /**
     * Returns the stored object itself, so changes the caller makes show up in this catalogue.
     */
    public final PaymentInfo getEntry(int i, int j)
    {
        return sections[i].entries[j];
    }
    
    public final PaymentInfo getItem(int i)
    {
        return items[i];
    }
    
    public final PaymentInfo getExtra(int i)
    {
        return extras[i];
    }
}
