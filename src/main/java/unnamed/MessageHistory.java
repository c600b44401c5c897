/*
 * Caches invoice pages fetched through XmlWriter, one PagedList per direction. refresh() maps a
 * type string to a list and a user filter, rebuilding the list first for the "_refresh" variants,
 * and fetches only when the page at the list's offset is not already held. refreshInvoice()
 * reloads the invoice chosen by configure() into the list that matches its direction.
 */
package unnamed;

/**
 * Keeps separate paged lists for incoming and outgoing invoices; configure() must run before
 * refreshInvoice().
 */
public final class MessageHistory
{
    public PagedList incoming = null;
    public PagedList outgoing = null;
    private Invoice invoice = null;
    private String direction;
    /**
     * Passed to every page request. It is never set in this class, so it stays 0 unless a caller
     * assigns it.
     */
    public int pageSize;
    private int selectedIndex;

    public MessageHistory()
    {
        incoming = new PagedList();
        outgoing = new PagedList();
    }

    public final void configure(Invoice invoice, int selectedIndex, String direction)
    {
        this.invoice = invoice;
        this.selectedIndex = selectedIndex;
        this.direction = direction;
    }

    public final Invoice getInvoice()
    {
        return invoice;
    }

    public final String getDirection()
    {
        return direction;
    }

    public final void refreshInvoice(String sessionKey) throws Exception
    {
        String invoiceId = invoice.id;

        // Any direction other than exactly "incoming" uses the outgoing list.
        if (direction.equals("incoming"))
        {
			XmlWriter.getInvoice(sessionKey, invoiceId, incoming, selectedIndex);
        }
        else
        {
			XmlWriter.getInvoice(sessionKey, invoiceId, outgoing, selectedIndex);
        }
    }

    public final void refresh(String sessionKey, String type, String userId) throws Exception
    {
        System.gc();
        // The sleep follows the gc request.
        Thread.sleep(80);
        PagedList list = null;
        String filter = null;
        boolean fetch = true;

        if (type.equals("incoming_refresh"))
        {
            filter = "<ToUserId>" + userId + "</ToUserId>";
            incoming = new PagedList();
            list = incoming;
            // Rewriting type lets the plain "incoming" branch below run on the new empty list.
            type = "incoming";
        }

        if (type.equals("outgoing_refresh"))
        {
            filter = "<FromUserId>" + userId + "</FromUserId>";
            outgoing = new PagedList();
            list = outgoing;
            type = "outgoing";
        }

        if (type.equals("incoming"))
        {
            filter = "<ToUserId>" + userId + "</ToUserId>";
            list = incoming;
			try {
				// A page already held at the current offset stops the request. Any error from
				// getPage counts as not held, so the fetch goes ahead.
				if (list.getPage(list.offset) != null) fetch = false;
			} catch (Throwable e) {
			}
        }

        if (type.equals("outgoing"))
        {
            filter = "<FromUserId>" + userId + "</FromUserId>";
            list = outgoing;
			try {
				if (list.getPage(list.offset) != null) fetch = false;
			} catch (Throwable e) {
			}
        }

        if (fetch)
		{
			XmlWriter.getInvoicesByPage(sessionKey, userId, list, pageSize, filter);
		}
    }
}
