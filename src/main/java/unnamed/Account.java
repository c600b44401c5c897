package unnamed;

/**
 * The user's balance: one row per currency with its amounts as the back end sends them, its
 * visibility and whether it is the native currency.
 */
public final class Account
{
    public static final class Entry
    {
        public String currency;
        public String amount;
        public String overdraft;
        public String hold;
        public String safe;
        public String visibility;
        public boolean isNative;
    }

    /**
     * Starts empty, so getRowCount returns 0 before setRowCount is called.
     */
    public Entry[] rows = new Entry[0];

    public final void setRowCount(int count)
    {
        // Every slot is null until setRow fills it, and earlier rows are dropped.
        rows = new Entry[count];
    }

    public final int getRowCount()
    {
        return rows.length;
    }

    public final void setRow(int i, String currency, String amount, String overdraft, String hold, String safe,
            String visibility, boolean isNative)
    {
        Entry entry = new Entry();
        entry.currency = currency;
        entry.amount = amount;
        entry.overdraft = overdraft;
        entry.hold = hold;
        entry.safe = safe;
        entry.visibility = visibility;
        entry.isNative = isNative;
        // The index must be below the count last given to setRowCount, or this throws.
        rows[i] = entry;
    }
}
