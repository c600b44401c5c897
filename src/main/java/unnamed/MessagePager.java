package unnamed;

/**
 * The SMS history, kept page by page as the server sends it; size is the message count on the
 * server and offset the page shown.
 */
public final class MessagePager
{
    public int size = 0;
    public int offset = 0;
    public int pageCount = 0;
    private CallbackService[] pages = null;

    /** Sizes the page array for the message count, growing it as the count grows; size 25 with 10 a page gives 3 pages. */
    public final void setPageSize(int pageSize)
    {
        pageCount = (size + pageSize - 1) / pageSize;
        if (pages == null)
        {
            // Only the first call makes a fresh array.
            pages = new CallbackService[pageCount];
        }
        else if (pages.length < pageCount)
        {
            // the history grew since it was read: the pages it holds stay, the new ones are read when shown
            CallbackService[] array = new CallbackService[pageCount];
            System.arraycopy(pages, 0, array, 0, pages.length);
            pages = array;
        }
    }

    /**
     * Creates the page only once, so a loaded page keeps its entries; index must be below the
     * array length.
     */
    public final void ensurePage(int index, int count)
    {
        if (pages[index] == null)
        {
            pages[index] = new CallbackService(count);
        }
    }

    /** A page not loaded yet is null. */
    public final CallbackService getPage(int index)
    {
        // index must not be negative; only the upper bound is checked.
        return pages == null || index >= pages.length ? null : pages[index];
    }
}
