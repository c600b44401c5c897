package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

import main.ServiceTask;
import main.TextUtil;

/**
 * The transfer operations of the Processing service, built like XmlWriter's invoice calls: a SOAP
 * fault that asks for a new session refreshes it and repeats the call with the new key. Create
 * uses path "/11", the others "/10". A transfer is a CallEntry (see parseTransfer).
 */
public final class TransferService
{
    private TransferService() {
    }

    public static CallEntry createTransfer(final String sessionKey, final String parameters) throws Exception {
        // A null result is a fault asking for a new session: the call is repeated with the key
        // AuthManager holds after the refresh.
        XmlElement result = post(sessionKey, "CreateTransfer", parameters, "/11/ProcessingService.asmx");
        if (result == null) {
            AuthManager.refreshSession();
            return createTransfer(AuthManager.userAuth.sessionKey, parameters);
        }
        return parseTransfer(result, "Create transfer error ");
    }

    /**
     * Fills the page at pager.currentPage; PageNumber is one-based. With onlyNew set, only the
     * transfers still waiting for an answer are asked for.
     */
    public static void getTransfersByPage(final String sessionKey, final String direction, final String userId,
            final TransferPager pager, final int pageSize, final String filter, final boolean onlyNew) throws Exception {
        // currentPage 2 is sent as PageNumber 3. filter is appended as raw XML, so it must be
        // escaped, well-formed elements.
        XmlElement result = post(sessionKey, "GetTransfersByPage", "<PageNumber>" + (pager.currentPage + 1) + "</PageNumber>"
                + "<ItemsPerPage>" + pageSize + "</ItemsPerPage>" + filter
                + (onlyNew ? "<TransferStateId>Created</TransferStateId>" : ""), "/10/ProcessingService.asmx");
        if (result == null) {
            AuthManager.refreshSession();
            // Repeats the whole call with the refreshed key and returns; nothing from the faulted
            // reply is used.
            getTransfersByPage(AuthManager.userAuth.sessionKey, direction, userId, pager, pageSize, filter, onlyNew);
            return;
        }
        try {
            pager.size = result.getChild("TotalCount").getIntValue();
            // With a total of 0, no page array is sized or filled.
            if (pager.size > 0) {
                pager.setPageSize(pageSize);
                Vector items = result.getChild("Items").getChildren();
                // The page is sized by the items returned, which can be fewer than pageSize on the
                // last page.
                pager.ensurePage(pager.currentPage, items.size());
                int slot = 0;
                Enumeration elements = items.elements();
                while (elements.hasMoreElements()) {
                    // Items fill slots from 0 in reply order, leaving no gaps.
                    pager.getPage(pager.currentPage).setEntry(slot++, parseTransfer((XmlElement) elements.nextElement(), ""));
                }
            }
        }
        catch (Throwable t) {
            throw new Exception("Parsing transfer error " + t.getMessage());
        }
    }

    /**
     * Refreshes slot n of the page at pager.currentPage.
     */
    public static void getTransfer(final String sessionKey, final String transferId, final TransferPager pager, final int n,
            final boolean onlyNew) throws Exception {
        // Writes into the page at currentPage; the other operations take the page as an argument.
        update(sessionKey, "GetTransfer", pager.currentPage, n, transferId, pager, null);
    }

    /**
     * unlockCode is the UnlockCode element, or null when none is sent.
     */
    public static void acceptTransfer(final String sessionKey, final int page, final int n, final String transferId,
            final TransferPager pager, final String unlockCode, final boolean onlyNew) throws Exception {
        // unlockCode is appended unescaped, so it must already be the complete element.
        update(sessionKey, "AcceptTransfer", page, n, transferId, pager, unlockCode);
    }

    public static void rejectTransfer(final String sessionKey, final int page, final int n, final String transferId,
            final TransferPager pager, final boolean onlyNew) throws Exception {
        update(sessionKey, "RejectTransfer", page, n, transferId, pager, null);
    }

    public static void cancelTransfer(final String sessionKey, final int page, final int n, final String transferId,
            final TransferPager pager, final boolean onlyNew) throws Exception {
        update(sessionKey, "CancelTransfer", page, n, transferId, pager, null);
    }

    /**
     * Sends one call about a transfer and writes the transfer of the reply into page, slot n.
     */
    private static void update(final String sessionKey, final String operation, final int page, final int n,
            final String transferId, final TransferPager pager, final String extra) throws Exception {
        // transferId is escaped; extra goes in as raw XML.
        XmlElement result = post(sessionKey, operation, "<TransferId>" + XmlWriter.escapeText(transferId) + "</TransferId>"
                + (extra == null ? "" : extra), "/10/ProcessingService.asmx");
        if (result == null) {
            AuthManager.refreshSession();
            update(AuthManager.userAuth.sessionKey, operation, page, n, transferId, pager, extra);
            return;
        }
        // The page must already be loaded; the reply's transfer replaces slot n.
        pager.getPage(page).setEntry(n, parseTransfer(result, "Transfer error "));
    }

    /**
     * Returns the operation's Result element, or null on a SOAP fault that asks for a new session.
     */
    private static XmlElement post(final String sessionKey, final String operation, final String body, final String path)
            throws Exception {
        // The session key travels escaped in the header; SOAPAction is the namespace followed by
        // the operation.
        InputStreamReader reader = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Header><SecurityHeader xmlns=\"Wallet.Processing.WebService\"><SessionKey>" + XmlWriter.escapeText(sessionKey)
                + "</SessionKey></SecurityHeader></soap:Header><soap:Body><" + operation + " xmlns=\"Wallet.Processing.WebService\">"
                + body + "</" + operation + "></soap:Body></soap:Envelope>", "Wallet.Processing.WebService/" + operation, path);
        XmlParser parser;
        try {
            parser = new XmlParser(reader);
        }
        catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        }
        catch (Throwable t) {
            throw new Exception(t.getMessage());
        }
        XmlElement root = parser.parse();
        // The body is checked for a fault before the Response element is read.
        if (TextUtil.checkSoapFault(root.getChild("soap:Body"), operation + "Response")) {
            return null;
        }
        // The result sits at soap:Body, then the operation's Response, then its Result.
        return root.getChild("soap:Body").getChild(operation + "Response").getChild(operation + "Result");
    }

    /**
     * The first ten children are required. CallEntry's fields hold: transferId the TransferId,
     * fromUserId/fromUserTitle the sender's id/title, toUserId/toUserTitle the recipient's
     * id/title, amount the amount, currencyId the currency, orderId the order id,
     * description the description, createDate/updateDate/expireDate the create/update/expire dates,
     * stateId the state, fromUserType/toUserType the sender's/recipient's type, hasUnlockCode whether an unlock
     * code is needed, and params the optional Params (name, value, title).
     */
    private static CallEntry parseTransfer(final XmlElement e, final String error) throws Exception {
        try {
            // OrderId, Description, the dates and HasUnlockCode may be missing and become null;
            // HasUnlockCode counts only when it is exactly "true".
            CallEntry transfer = new CallEntry(e.getChild("TransferId").getText(), e.getChild("FromUserId").getText(),
                    e.getChild("FromUserTitle").getText(), e.getChild("ToUserId").getText(), e.getChild("ToUserTitle").getText(),
                    e.getChild("Amount").getText(), e.getChild("CurrencyId").getText(), optional(e, "OrderId", false),
                    optional(e, "Description", false), optional(e, "CreateDate", true), optional(e, "UpdateDate", true),
                    optional(e, "ExpireDate", true), e.getChild("FromUserType").getText(), e.getChild("TransferStateId").getText(),
                    e.getChild("ToUserType").getText(), "true".equals(optional(e, "HasUnlockCode", false)), null, null);
            // Params is optional; each child supplies Name, Value and Title attributes.
            if (e.getChild("Params") != null && e.getChild("Params").getChildren() != null) {
                Vector params = e.getChild("Params").getChildren();
                // One AuthInfo per Params child, in document order.
                transfer.params = new AuthInfo[params.size()];
                for (int i = 0; i < params.size(); i++) {
                    XmlElement param = (XmlElement) params.elementAt(i);
                    transfer.params[i] = new AuthInfo(param.getAttribute("Name").getValue(), param.getAttribute("Value").getValue(),
                            param.getAttribute("Title").getValue(), null);
                }
            }
            return transfer;
        }
        catch (Throwable t) {
            // The prefix names the call that failed, for example "Transfer error " followed by the
            // cause.
            throw new Exception(error + t.getMessage());
        }
    }

    // A missing or unreadable optional child gives null; dates are formatted for display.
    private static String optional(final XmlElement e, final String name, final boolean date) {
        try {
            return date ? TextUtil.formatUtcDateTime(e.getChild(name).getText()) : e.getChild(name).getText();
        }
        catch (Throwable t) {
            return null;
        }
    }
}
