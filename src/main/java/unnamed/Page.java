/*
 * A fixed-size array of invoices. Code sets them by slot index and reads them back the same way,
 * and `getCount` reports how many slots are filled, counting from slot 0.
 */
package unnamed;

/**
 * One page of a PagedList: its invoices in slots, filled from the first.
 */
public final class Page
{
    private Invoice[] elements;

    public Page(int size)
    {
        // The size fixes the capacity. An index outside 0..size-1 throws
        // `ArrayIndexOutOfBoundsException`.
        elements = new Invoice[size];
    }

    /**
     * The number of filled slots.
     */
    public final int getCount()
    {
        int count = 0;
        // Counting stops at the first empty slot. In a size-5 page with slots 0, 1 and 3 filled,
        // the count is 2.
        while (count < elements.length && elements[count] != null)
        {
            count++;
        }
        return count;
    }

    public final Invoice getElement(int i)
    {
        return elements[i];
    }

    public final void setElement(int i, Invoice invoice)
    {
        elements[i] = invoice;
    }

    public final void setInvoice(int i, String id, String fromUserId, String fromUserTitle, String toUserId,
            String toUserTitle, String amount, String currencyId, String orderId, String description,
            String createDate, String updateDate, String expireDate, String stateId, String fromUserType,
            String toUserType)
    {
        elements[i] = new Invoice(id, fromUserId, fromUserTitle, toUserId, toUserTitle, amount, currencyId, orderId,
                description, createDate, updateDate, expireDate, stateId, fromUserType, toUserType);
    }
}
