package unnamed;

/**
 * Keeps separate paged lists for incoming and outgoing messages; configure() must run before
 * addMessage().
 */
public final class MessageHistory
{
    public PagedList incoming = null;
    public PagedList outgoing = null;
    private Invoice account = null;
    private String direction;
    public int pageNumber;
    private int pageSize;

    public MessageHistory()
    {
        incoming = new PagedList();
        outgoing = new PagedList();
    }

    public final void configure(Invoice account, int pageSize, String direction)
    {
        this.account = account;
        this.pageSize = pageSize;
        this.direction = direction;
    }

    public final Invoice getAccount()
    {
        return account;
    }

    public final String getDirection()
    {
        return direction;
    }

    public final void addMessage(String message)
    {
        String accountId = account.id;

        // Any direction other than "incoming" goes to the outgoing list.
        if (direction.equals("incoming"))
        {
			XmlWriter.getInvoice(message, accountId, incoming, pageSize);
        }
        else
        {
			XmlWriter.getInvoice(message, accountId, outgoing, pageSize);
        }
    }

    /**
     * The "_refresh" types replace the list with an empty one and then fall through to the plain
     * type, so the cache check always fetches. Plain types fetch only when the current page is
     * absent or looking it up throws. An unknown type fetches with a null list and filter.
     */
    public final void refresh(String accountId, String type, String sessionKey)
    {
        System.gc();
        try {
			// The sleep follows the gc request; an interrupt is rethrown unchecked.
			Thread.sleep(80);
		} catch (InterruptedException e1) {
			throw sneakyThrow(e1);
		}
        PagedList list = null;
        String filter = null;
        boolean fetch = true;

        if (type.equals("incoming_refresh"))
        {
            filter = "<ToUserId>" + sessionKey + "</ToUserId>";
            incoming = new PagedList();
            list = incoming;
            type = "incoming";
        }

        if (type.equals("outgoing_refresh"))
        {
            filter = "<FromUserId>" + sessionKey + "</FromUserId>";
            outgoing = new PagedList();
            list = outgoing;
            type = "outgoing";
        }

        if (type.equals("incoming"))
        {
            filter = "<ToUserId>" + sessionKey + "</ToUserId>";
            list = incoming;
			try {
				if (list.getPage(list.offset) != null) fetch = false;
			} catch (Throwable e) {
			}
        }

        if (type.equals("outgoing"))
        {
            filter = "<FromUserId>" + sessionKey + "</FromUserId>";
            list = outgoing;
			try {
				if (list.getPage(list.offset) != null) fetch = false;
			} catch (Throwable e) {
			}
        }

        if (fetch)
		{
			XmlWriter.getInvoicesByPage(accountId, sessionKey, list, pageNumber, filter);
		}
    }

    // Throws any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
