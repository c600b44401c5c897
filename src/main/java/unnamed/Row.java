package unnamed;

/**
 * One row of a RowTable: a key, its value and a note.
 */
public final class Row
{
    public String key;
    public String value;
    public String note;

    /**
     * Stores the three values as given, with no checks.
     */
    public Row(String key, String value, String note)
    {
        this.key = key;
        this.value = value;
        this.note = note;
    }
}
