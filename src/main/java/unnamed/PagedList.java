package unnamed;

/**
 * Keeps elements in fixed-size pages; size is the element count and pageCount is derived from it.
 */
public final class PagedList
{
    public int size = 0;
    public int offset = 0;
	private Page[] pages = null;
    public int pageCount = 0;
    
    /**
     * Ceiling division: size 25 with maxRows 10 gives 2 full pages plus 1, so 3. maxRows 0 throws
     * ArithmeticException.
     */
    private int pagesFor(int maxRows)
    {
        int ret = size / maxRows;
        if ((size % maxRows) > 0)
        {
            ret++;        
        }
        return ret;
    }
    
    public final void setPageSize(int size)
    {
        pageCount = pagesFor(size);
        
        if (pages == null)
        {
            pages = new Page[pageCount];    
		}
        else if (pages.length < pageCount)
        {
            // the list grew since it was read: the pages it holds stay, the new ones are read when shown
            Page[] array = new Page[pageCount];
            System.arraycopy(pages, 0, array, 0, pages.length);
            pages = array;
        }
    }
    
    public final void addElement(Invoice invoice, int pageSize)
    {
        int lastIndexFilled = -1;
        
        if (pages != null)
        {
            for (int i = 0; i < pages.length; i++)
            {
                if (pages[i] != null)
                {
                    lastIndexFilled = i;
                }    
            }        
        }
        
        if (lastIndexFilled != -1)
        {
            Page[] array;
            
			// A new page is added only when the last page is full, since its last element then
			// needs somewhere to go.
			if (lastIndexFilled == (pages.length - 1)) {
				if (pages[pages.length - 1].getCount() == pageSize) {
					array = new Page[pages.length + 1];
				} else {
					array = new Page[pages.length];
				}
			} else {
				array = new Page[pages.length];
			}
            
            for (int j = 0; j <= lastIndexFilled; j++)
            {
                array[j] = new Page(pageSize);
            }
            if (array.length > pages.length)
            {
                array[pages.length] = new Page(pageSize);
            }
            
            
            // shift every element one slot forward, carrying the last one of a page over to the next page
            for (int i = lastIndexFilled; i >= 0; i--)
            {              
                for (int k = pages[i].getCount() - 1; k >= 0; k--)
                {
                    // The last slot of a page moves to slot 0 of the next page; if that page is
                    // not loaded it is dropped, and read with that page when it is shown.
                    if (k == (pageSize - 1))
                    {
                        if (array[i+1] != null)
                            array[i+1].setElement(0, pages[i].getElement(k));
					} else {
                        array[i].setElement(k + 1, pages[i].getElement(k));
					}
				}
			}
            
            array[0].setElement(0, invoice);
            size++;
            pageCount = pagesFor(pageSize);
            pages = array;
		}
    }
    
    public final void ensurePage(int index, int pageSize)
    {
        if (pages[index] == null)
        {
            pages[index] = new Page(pageSize);    
        }
	}
    
    /**
     * Any out-of-range or missing pages array yields null rather than an exception.
     */
    public final Page getPage(int n)
    {
        Page ret = null;
        try
        {
            ret = pages[n];        
        }
        catch (Throwable e)
        {
            ret = null;
        }
        return ret;
    }    
}
