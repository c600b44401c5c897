package unnamed;

/**
 * The call journal, kept page by page as the server sends it; totalCount is the call count on the
 * server and pageIndex the page shown.
 */
public final class CallHistory {
    public int totalCount = 0;
    public int pageIndex = 0;
    public int pageCount = 0;
    private AdTable[] pages = null;

    /** Sizes the page array once for the call count. */
    public final void allocatePages(int pageSize) {
        // Rounds up: 25 calls at 10 a page give 3 pages; 0 calls give 0.
        this.pageCount = (this.totalCount + pageSize - 1) / pageSize;
        if (this.pages == null) {
            this.pages = new AdTable[this.pageCount];
        }
    }

    public final void allocatePage(int index, int count) {
        // Creates the page only once, so a page already loaded keeps its entries.
        if (this.pages[index] == null) {
            this.pages[index] = new AdTable(count);
        }
    }

    /** A page not loaded yet is null. */
    public final AdTable getPage(int index) {
        return this.pages == null || index >= this.pages.length ? null : this.pages[index];
    }
}
