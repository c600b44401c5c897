package unnamed;

/**
 * Keeps transfers in fixed-size pages, as PagedList keeps invoices; size is the transfer count and
 * pageCount is derived from it.
 */
public final class TransferPager
{
    public int size = 0;
    public int currentPage = 0;
    public int pageCount = 0;
    private UtilityService[] pages = null;

    private int pagesFor(int maxRows)
    {
        // Rounds up: 25 transfers at 10 a page give 3 pages; 0 give 0.
        int ret = size / maxRows;
        if ((size % maxRows) > 0)
        {
            ret++;
        }
        return ret;
    }

    /**
     * The parameter is the rows per page; pagesFor reads the size field, not this argument.
     */
    public final void setPageSize(int size)
    {
        pageCount = pagesFor(size);
        if (pages == null)
        {
            pages = new UtilityService[pageCount];
        }
        else if (pages.length < pageCount)
        {
            // the list grew since it was read: the pages it holds stay, the new ones are read when shown
            UtilityService[] array = new UtilityService[pageCount];
            System.arraycopy(pages, 0, array, 0, pages.length);
            pages = array;
        }
    }

    public final void ensurePage(int index, int pageSize)
    {
        // Creates the page only once; index must be below the array length.
        if (pages[index] == null)
        {
            pages[index] = new UtilityService(pageSize);
        }
    }

    /**
     * Puts a new transfer first, shifting the loaded pages by one slot. Nothing is added while no
     * page is loaded; the list then shows it when it is fetched.
     */
    public final void addTransfer(CallEntry transfer, int pageSize)
    {
        if (getPage(0) == null)
        {
            return;
        }
        // Counted before the page count is recomputed: 20 transfers at 10 a page become 21, giving
        // 3 pages.
        size++;
        pageCount = pagesFor(pageSize);
        if (pageCount > pages.length)
        {
            UtilityService[] array = new UtilityService[pageCount];
            System.arraycopy(pages, 0, array, 0, pages.length);
            pages = array;
        }
        CallEntry carried = transfer;
        // Each loaded page takes the carried transfer first and moves its own down one slot; the
        // entry pushed off the last slot is carried to the next page. Stops at the first page not
        // loaded.
        for (int i = 0; i < pages.length && pages[i] != null && carried != null; i++)
        {
            UtilityService page = new UtilityService(pageSize);
            page.setEntry(0, carried);
            carried = null;
            for (int k = 0; k < pages[i].count() && pages[i].itemAt(k) != null; k++)
            {
                // Slot k moves to k+1; the entry in the last slot overflows to the next page.
                if (k + 1 < pageSize)
                {
                    page.setEntry(k + 1, pages[i].itemAt(k));
                }
                else
                {
                    carried = pages[i].itemAt(k);
                }
            }
            pages[i] = page;
        }
    }

    /**
     * Any out-of-range or missing pages array yields null rather than an exception.
     */
    public final UtilityService getPage(int n)
    {
        try
        {
            return pages[n];
        }
        catch (Throwable e)
        {
            return null;
        }
    }
}
