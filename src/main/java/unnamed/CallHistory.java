package unnamed;

/**
 * The call journal, kept page by page as the server sends it; totalCount is the call count on the
 * server and pageIndex the page shown.
 */
public final class CallHistory {
    public int totalCount = 0;
    public int pageIndex = 0;
    public int pageCount = 0;
    private AdTable[] entries = null;

    /** Sizes the page array once for the call count. */
    public final void allocateCalls(int pageSize) {
        this.pageCount = (this.totalCount + pageSize - 1) / pageSize;
        if (this.entries == null) {
            this.entries = new AdTable[this.pageCount];
        }
    }

    public final void allocatePage(int index, int count) {
        if (this.entries[index] == null) {
            this.entries[index] = new AdTable(count);
        }
    }

    /** A page not loaded yet is null. */
    public final AdTable getEntry(int index) {
        return this.entries == null || index >= this.entries.length ? null : this.entries[index];
    }
}
