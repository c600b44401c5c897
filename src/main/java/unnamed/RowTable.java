/*
 * Fixed-size table of rows read by index: setRowCount allocates the array, setRow fills each slot,
 * and the getters and findKeyByValue read it; every slot must be set before a read reaches it.
 */
package unnamed;

public final class RowTable
{
	private Row[] rows = null;
    
    public final void setRowCount(int count)
    {
        rows = new Row[count];    
    }
    
    public final int getRowCount()
    {
        return rows.length;    
    }
    
    public final String getKey(int i)
    {
        return rows[i].key;    
    }
    
    public final String getValue(int i)
    {
        return rows[i].value;    
    }
    
    /**
     * The arguments arrive as value, then key, but go to Row as key, then value.
     */
    public final void setRow(int i, String value, String key, String note)
    {
        rows[i] = new Row(key, value, note);    
    }
    
    public final String findKeyByValue(String value)
    {
        String ret = null;
        // Scans every row without stopping, so when values repeat, the key of the last match wins;
        // the result is null when no row matches.
        for (int i = 0; i < rows.length; i++)
        {
            if (rows[i].value.equals(value))
            {
                ret = rows[i].key;                    
            }
        }
        
        return ret;
    }
}
