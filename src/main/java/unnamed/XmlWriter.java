/*
 * Streams XML through a stack of open tag names, and builds, posts and parses SOAP invoice
 * requests whose replies fill a PagedList or an Invoice. The writer keeps a start tag's closing
 * '>' pending in tagOpen, so attributes can follow writeStartTag and an immediately following
 * writeEndTag emits "/>". Each static request method splices its arguments into a fixed SOAP
 * envelope, escaping the session key and any invoice id with escapeText, posts it through
 * ServiceTask.post and hands the reply to a matching parse method. A parse method reports a SOAP
 * fault by returning true (or null for creation); the caller then refreshes the session through
 * AuthManager and calls itself again with AuthManager.userAuth.sessionKey.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;

import main.ServiceTask;
import main.TextUtil;

public class XmlWriter
{
    /**
     * Wraps the caller's stream with the platform default character encoding; close() closes it,
     * and with it the wrapped stream.
     */
    private OutputStreamWriter writer;
    /**
     * Names of start tags not yet ended, innermost on top; writeEndTag pops from it to know which
     * name to close.
     */
    private Stack openTags;
    /**
     * True while a start tag has been written without its closing '>', which is the only state in
     * which writeAttribute yields well-formed output.
     */
    private boolean tagOpen;

    public XmlWriter(final OutputStream outputStream) {
        this.writer = new OutputStreamWriter(outputStream);
        this.openTags = new Stack();
        this.tagOpen = false;
    }

    /**
     * Any IOException on close is dropped, so callers cannot tell whether buffered output reached
     * the stream.
     */
    public final void close() {
        try {
            this.writer.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Finishes a pending start tag first, so flushed output never stops inside a tag; the tag
     * stays on the stack and still needs writeEndTag.
     */
    public final void flush() throws IOException {
        if (this.tagOpen) {
            this.writer.write('>');
            this.tagOpen = false;
        }
        this.writer.flush();
    }

    /**
     * A pending previous start tag is closed with '>' here, which makes the new element its child;
     * tagOpen stays true for the new tag. For example, writeStartTag("a") then writeStartTag("b")
     * emits "<a><b" and leaves both names on the stack.
     */
    public final void writeStartTag(final String name) throws IOException {
        if (this.tagOpen) {
            this.writer.write('>');
        }
        this.writer.write('<');
        this.writer.write(name);
        this.openTags.push(name);
        this.tagOpen = true;
    }

    /**
     * Must be called while the start tag is still pending; the code does not check tagOpen, so a
     * call after text or an end tag writes the attribute into element content.
     */
    public final void writeAttribute(final String name, final String value) throws IOException {
        // A null value drops the whole attribute, name included, so optional attributes can be
        // passed through without a check.
        if (value == null) {
            return;
        }
        this.writer.write(' ');
        this.writer.write(name);
        // Values are wrapped in single quotes, and writeEscaped turns any quote inside into
        // &apos;.
        this.writer.write("='");
        this.writeEscaped(value);
        this.writer.write('\'');
    }

    /**
     * For example, writeStartTag("a") then writeEndTag() gives "<a/>", while writeStartTag("a"),
     * writeText("x"), writeEndTag() gives "<a>x</a>".
     */
    public final void writeEndTag() throws IOException {
        try {
            // The pop happens before anything is written, so with an empty stack the
            // EmptyStackException skips all output and the call does nothing.
            final String name = (String)this.openTags.pop();
            // No content was written since the start tag, so the element is closed in the
            // self-closing form and the name is not needed.
            if (this.tagOpen) {
                this.writer.write("/>");
                this.tagOpen = false;
            }
            else {
                this.writer.write("</");
                this.writer.write(name);
                this.writer.write('>');
            }
        }
        catch (EmptyStackException ex) {}
    }

    /**
     * Closes a pending start tag, then writes the text escaped; even an empty string closes the
     * tag, so a later writeEndTag gives "</a>" rather than "<a/>".
     */
    public final void writeText(final String text) throws IOException {
        if (this.tagOpen) {
            this.writer.write('>');
            this.tagOpen = false;
        }
        // The text goes through toUtf8 before escaping, so escaping sees the re-decoded characters
        // rather than the caller's string.
        this.writeEscaped(toUtf8(text));
    }

    /**
     * Replaces the five XML special characters with entity references and writes every other
     * character unchanged, one character at a time.
     */
    private void writeEscaped(final String text) throws IOException {
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            switch (c) {
                case '<': {
                    this.writer.write("&lt;");
                    break;
                }
                case '>': {
                    this.writer.write("&gt;");
                    break;
                }
                case '&': {
                    this.writer.write("&amp;");
                    break;
                }
                case '\'': {
                    this.writer.write("&apos;");
                    break;
                }
                case '"': {
                    this.writer.write("&quot;");
                    break;
                }
                default: {
                    this.writer.write(c);
                    break;
                }
            }
        }
    }

    /**
     * Encodes to UTF-8 bytes and decodes them again with the platform default encoding; for ASCII
     * text the result equals the input, while a non-ASCII character may come back as several
     * characters. Any failure returns null.
     */
    private static String toUtf8(final String text) {
        try {
            return new String(text.getBytes("UTF-8"));
        }
        catch (Throwable t) {
            return null;
        }
    }

    // Escapes a value placed into a request element; null stays null.
    public static String escapeText(final String text) {
        if (text == null) {
            return null;
        }
        // Mirrors writeEscaped but builds a String; for example, "a<b & 'c'" becomes "a&lt;b &amp;
        // &apos;c&apos;".
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            switch (c) {
                case '<': {
                    sb.append("&lt;");
                    break;
                }
                case '>': {
                    sb.append("&gt;");
                    break;
                }
                case '&': {
                    sb.append("&amp;");
                    break;
                }
                case '\'': {
                    sb.append("&apos;");
                    break;
                }
                case '"': {
                    sb.append("&quot;");
                    break;
                }
                default: {
                    sb.append(c);
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Leaves writer, openTags and tagOpen at their defaults; the static request methods below need
     * no instance.
     */
    public XmlWriter() {
    }

    /**
     * Builds a CreateInvoice envelope around parameters, which is spliced in unescaped and so must
     * already be a well-formed XML fragment of request elements; only the session key is escaped.
     */
    public static Invoice createInvoice(final String sessionKey, final String parameters) throws Exception {
        // The post and parse run outside the try, so their exceptions reach the caller unwrapped;
        // only the refresh and the retry below are rewrapped.
        Invoice invoice = parseCreateInvoice(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header><SecurityHeader xmlns=\"Wallet.Processing.WebService\">" + "<SessionKey>" + escapeText(sessionKey) + "</SessionKey>" + "</SecurityHeader></soap:Header>" + "<soap:Body><CreateInvoice xmlns=\"Wallet.Processing.WebService\">" + parameters + "</CreateInvoice>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Processing.WebService/CreateInvoice", "/11/ProcessingService.asmx"));
        try {
            if (invoice == null) {
                // A session fault that continues after the refresh throws in checkSoapFault,
                // so this recurses once at most.
                AuthManager.refreshSession();
                invoice = createInvoice(AuthManager.userAuth.sessionKey, parameters);
            }
            return invoice;
        }
        catch (Exception e) {
            // Rewrapping keeps only the message, so the caller sees a plain Exception whatever the
            // original type was.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Fills the invoice into slot index of the page at list.offset. A true result means a fault, so
     * the session is refreshed and the call repeated.
     */
    public static void getInvoice(final String sessionKey, final String invoiceId, final PagedList list, final int index) throws Exception {
        boolean fault = false;
        try {
            fault = parseGetInvoice(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Processing.WebService\">" + "<SessionKey>" + escapeText(sessionKey) + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<GetInvoice xmlns=\"Wallet.Processing.WebService\">" + "<InvoiceId>" + escapeText(invoiceId) + "</InvoiceId>" + "</GetInvoice>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Processing.WebService/GetInvoice", "/10/ProcessingService.asmx"), list, index);
            // refreshSession runs first so that AuthManager.userAuth.sessionKey holds the new key
            // passed to the repeated call.
            if (fault) {
                AuthManager.refreshSession();
                getInvoice(AuthManager.userAuth.sessionKey, invoiceId, list, index);
            }
        }
        catch (Exception e) {
            // Any failure here, including one from the post, the parse or the retry, is rewrapped
            // as a plain Exception carrying only its message.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * page and index pick the page and slot updated from the reply.
     */
    public static void rejectInvoice(final String sessionKey, final int page, final int index, final String invoiceId, final PagedList list) throws Exception {
        boolean fault = false;
        try {
            // Same flow as getInvoice, except that the reply fills the given page rather than the
            // one at list.offset.
            fault = parseRejectInvoice(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Processing.WebService\">" + "<SessionKey>" + escapeText(sessionKey) + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<RejectInvoice xmlns=\"Wallet.Processing.WebService\">" + "<InvoiceId>" + escapeText(invoiceId) + "</InvoiceId>" + "</RejectInvoice>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Processing.WebService/RejectInvoice", "/10/ProcessingService.asmx"), page, index, list);
            if (fault) {
                AuthManager.refreshSession();
                rejectInvoice(AuthManager.userAuth.sessionKey, page, index, invoiceId, list);
            }
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Cancels the invoice and stores the returned state in slot index of the given page; on a
     * fault it refreshes the session and repeats with the new key.
     */
    public static void cancelInvoice(final String sessionKey, final int page, final int index, final String invoiceId, final PagedList list) throws Exception {
        boolean fault = false;
        try {
            fault = parseCancelInvoice(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Processing.WebService\">" + "<SessionKey>" + escapeText(sessionKey) + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<CancelInvoice xmlns=\"Wallet.Processing.WebService\">" + "<InvoiceId>" + escapeText(invoiceId) + "</InvoiceId>" + "</CancelInvoice>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Processing.WebService/CancelInvoice", "/10/ProcessingService.asmx"), page, index, list);
            if (fault) {
                AuthManager.refreshSession();
                cancelInvoice(AuthManager.userAuth.sessionKey, page, index, invoiceId, list);
            }
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Accepts the invoice and stores the returned state in slot index of the given page, with the
     * same fault handling as cancelInvoice.
     */
    public static void acceptInvoice(final String sessionKey, final int page, final int index, final String invoiceId, final PagedList list) throws Exception {
        boolean fault = false;
        try {
            fault = parseAcceptInvoice(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Processing.WebService\">" + "<SessionKey>" + escapeText(sessionKey) + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<AcceptInvoice xmlns=\"Wallet.Processing.WebService\">" + "<InvoiceId>" + escapeText(invoiceId) + "</InvoiceId>" + "</AcceptInvoice>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Processing.WebService/AcceptInvoice", "/10/ProcessingService.asmx"), page, index, list);
            if (fault) {
                AuthManager.refreshSession();
                acceptInvoice(AuthManager.userAuth.sessionKey, page, index, invoiceId, list);
            }
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * PageNumber is one-based, so offset 0 sends 1. pageSize is both the page size sent and the size set
     * on the list.
     */
    public static void getInvoicesByPage(final String sessionKey, final String userId, final PagedList list, final int pageSize, final String filter) throws Exception {
        boolean fault = false;
        try {
            // PageNumber is computed from list.offset at each call, so a retry after a fault asks
            // for the same page. filter is appended raw after ItemsPerPage, so it must be
            // ready-made XML or empty; userId is not sent and only travels along to the retry.
            fault = parseInvoicesByPage(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Processing.WebService\">" + "<SessionKey>" + escapeText(sessionKey) + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<GetInvoicesByPage xmlns=\"Wallet.Processing.WebService\">" + "<PageNumber>" + (list.offset + 1) + "</PageNumber>" + "<ItemsPerPage>" + pageSize + "</ItemsPerPage>" + filter + "</GetInvoicesByPage>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Processing.WebService/GetInvoicesByPage", "/10/ProcessingService.asmx"), list, pageSize);
            if (fault) {
                AuthManager.refreshSession();
                getInvoicesByPage(AuthManager.userAuth.sessionKey, userId, list, pageSize, filter);
            }
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Reads one invoice element and stores it in slot index of the given page. The ten fields read
     * first have no local catch, so an exception from any of them leaves the slot untouched and
     * propagates to the parse method, which adds its own message prefix.
     */
    private static void fillInvoice(final XmlElement element, final int page, final int index, final PagedList list) {
        final String invoiceId = element.getChild("InvoiceId").getText();
        final String amount = element.getChild("Amount").getText();
        final String currencyId = element.getChild("CurrencyId").getText();
        final String fromUserId = element.getChild("FromUserId").getText();
        final String toUserId = element.getChild("ToUserId").getText();
        final String fromUserTitle = element.getChild("FromUserTitle").getText();
        final String toUserTitle = element.getChild("ToUserTitle").getText();
        final String stateId = element.getChild("InvoiceStateId").getText();
        final String toUserType = element.getChild("ToUserType").getText();
        final String fromUserType = element.getChild("FromUserType").getText();
        // The three dates go through TextUtil.formatUtcDateTime; a failure in reading or
        // formatting any one of them stores null for that date only.
        String updateDate;
        try {
            updateDate = TextUtil.formatUtcDateTime(element.getChild("UpdateDate").getText());
        }
        catch (Exception e) {
            updateDate = null;
        }
        String expireDate;
        try {
            expireDate = TextUtil.formatUtcDateTime(element.getChild("ExpireDate").getText());
        }
        catch (Exception e) {
            expireDate = null;
        }
        String createDate;
        try {
            createDate = TextUtil.formatUtcDateTime(element.getChild("CreateDate").getText());
        }
        catch (Exception e) {
            createDate = null;
        }
        // Description and OrderId are optional in the same way: any exception yields null.
        String description;
        try {
            description = element.getChild("Description").getText();
        }
        catch (Exception e) {
            description = null;
        }
        String orderId;
        try {
            orderId = element.getChild("OrderId").getText();
        }
        catch (Exception e) {
            orderId = null;
        }
        // The arguments follow setInvoice's parameter order, not the order of reading: from-user
        // before to-user, then amount, currency, order id, description, the create, update and
        // expire dates, state and the two user types.
        list.getPage(page).setInvoice(index, invoiceId, fromUserId, fromUserTitle, toUserId, toUserTitle, amount, currencyId, orderId, description, createDate, updateDate, expireDate, stateId, fromUserType, toUserType);
    }

    /**
     * The fault result is decided before any list access, so a fault reply leaves the list
     * unchanged for the retry to fill.
     */
    private static boolean parseGetInvoice(final InputStreamReader inputStreamReader, final PagedList list, final int index) throws Exception {
        boolean fault;
        XmlParser xmlParser;
        try {
            // Only failures while creating the parser are translated here: an XmlParseException
            // keeps its detail, anything else its message.
            xmlParser = new XmlParser(inputStreamReader);
        }
        catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        }
        catch (Throwable t) {
            throw new Exception(t.getMessage());
        }
        // Exceptions from parse() itself are not translated and reach the caller directly.
        final XmlElement envelope = xmlParser.parse();
        // checkSoapFault is given the body and the expected response element name; a true result
        // skips the body lookup below.
        if (TextUtil.checkSoapFault(envelope.getChild("soap:Body"), "GetInvoiceResponse")) {
            fault = true;
        }
        else {
            // Descends body, response, result by fixed names; the result element itself is the
            // invoice, unlike the paged reply, where invoices sit under Items.
            final XmlElement result = envelope.getChild("soap:Body").getChild("GetInvoiceResponse").getChild("GetInvoiceResult");
            try {
                fillInvoice(result, list.offset, index, list);
                fault = false;
            }
            catch (Throwable t) {
                throw new Exception("Parsing invoice error " + t.getMessage());
            }
        }
        return fault;
    }

    /**
     * Same steps as parseGetInvoice, but a fault is signalled by returning null instead of true,
     * and a good reply yields a new Invoice rather than a list update.
     */
    private static Invoice parseCreateInvoice(final InputStreamReader inputStreamReader) throws Exception {
        Invoice invoice = null;
        XmlParser xmlParser;
        try {
            xmlParser = new XmlParser(inputStreamReader);
        }
        catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        }
        catch (Throwable t) {
            throw new Exception(t.getMessage());
        }
        final XmlElement envelope = xmlParser.parse();
        // On a fault invoice stays null, which createInvoice takes as the cue to refresh and
        // retry.
        if (!TextUtil.checkSoapFault(envelope.getChild("soap:Body"), "CreateInvoiceResponse")) {
            final XmlElement result = envelope.getChild("soap:Body").getChild("CreateInvoiceResponse").getChild("CreateInvoiceResult");
            try {
                final String invoiceId = result.getChild("InvoiceId").getText();
                final String amount = result.getChild("Amount").getText();
                final String currencyId = result.getChild("CurrencyId").getText();
                final String fromUserId = result.getChild("FromUserId").getText();
                final String toUserId = result.getChild("ToUserId").getText();
                final String fromUserTitle = result.getChild("FromUserTitle").getText();
                final String toUserTitle = result.getChild("ToUserTitle").getText();
                final String stateId = result.getChild("InvoiceStateId").getText();
                final String toUserType = result.getChild("ToUserType").getText();
                final String fromUserType = result.getChild("FromUserType").getText();
                String updateDate;
                try {
                    updateDate = TextUtil.formatUtcDateTime(result.getChild("UpdateDate").getText());
                }
                catch (Exception e) {
                    updateDate = null;
                }
                String expireDate;
                try {
                    expireDate = TextUtil.formatUtcDateTime(result.getChild("ExpireDate").getText());
                }
                catch (Exception e) {
                    expireDate = null;
                }
                String createDate;
                try {
                    createDate = TextUtil.formatUtcDateTime(result.getChild("CreateDate").getText());
                }
                catch (Exception e) {
                    createDate = null;
                }
                String description;
                try {
                    description = result.getChild("Description").getText();
                }
                catch (Exception e) {
                    description = null;
                }
                String orderId;
                try {
                    orderId = result.getChild("OrderId").getText();
                }
                catch (Exception e) {
                    orderId = null;
                }
                // Constructor arguments follow the same order as setInvoice in fillInvoice, and
                // the fields are read the same way; the two blocks must change together.
                invoice = new Invoice(invoiceId, fromUserId, fromUserTitle, toUserId, toUserTitle, amount, currencyId, orderId, description, createDate, updateDate, expireDate, stateId, fromUserType, toUserType);
            }
            catch (Throwable t) {
                // Any failure while reading fields becomes an Exception prefixed with "Create
                // invoice error" and the original message.
                throw new Exception("Create invoice error " + t.getMessage());
            }
        }
        return invoice;
    }

    /**
     * Same fault/false contract as parseGetInvoice, writing to the given page and slot index.
     */
    private static boolean parseCancelInvoice(final InputStreamReader inputStreamReader, final int page, final int index, final PagedList list) throws Exception {
        boolean fault;
        XmlParser xmlParser;
        try {
            xmlParser = new XmlParser(inputStreamReader);
        }
        catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        }
        catch (Throwable t) {
            throw new Exception(t.getMessage());
        }
        final XmlElement envelope = xmlParser.parse();
        if (TextUtil.checkSoapFault(envelope.getChild("soap:Body"), "CancelInvoiceResponse")) {
            fault = true;
        }
        else {
            final XmlElement result = envelope.getChild("soap:Body").getChild("CancelInvoiceResponse").getChild("CancelInvoiceResult");
            try {
                fillInvoice(result, page, index, list);
                fault = false;
            }
            catch (Throwable t) {
                throw new Exception("Cancel invoice error " + t.getMessage());
            }
        }
        return fault;
    }

    /**
     * Same fault/false contract as parseCancelInvoice; only the response element names and the
     * error prefix differ.
     */
    private static boolean parseRejectInvoice(final InputStreamReader inputStreamReader, final int page, final int index, final PagedList list) throws Exception {
        boolean fault;
        XmlParser xmlParser;
        try {
            xmlParser = new XmlParser(inputStreamReader);
        }
        catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        }
        catch (Throwable t) {
            throw new Exception(t.getMessage());
        }
        final XmlElement envelope = xmlParser.parse();
        if (TextUtil.checkSoapFault(envelope.getChild("soap:Body"), "RejectInvoiceResponse")) {
            fault = true;
        }
        else {
            final XmlElement result = envelope.getChild("soap:Body").getChild("RejectInvoiceResponse").getChild("RejectInvoiceResult");
            try {
                fillInvoice(result, page, index, list);
                fault = false;
            }
            catch (Throwable t) {
                throw new Exception("Invoice reject error " + t.getMessage());
            }
        }
        return fault;
    }

    /**
     * Same as parseRejectInvoice, for the AcceptInvoice reply.
     */
    private static boolean parseAcceptInvoice(final InputStreamReader inputStreamReader, final int page, final int index, final PagedList list) throws Exception {
        boolean fault;
        XmlParser xmlParser;
        try {
            xmlParser = new XmlParser(inputStreamReader);
        }
        catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        }
        catch (Throwable t) {
            throw new Exception(t.getMessage());
        }
        final XmlElement envelope = xmlParser.parse();
        if (TextUtil.checkSoapFault(envelope.getChild("soap:Body"), "AcceptInvoiceResponse")) {
            fault = true;
        }
        else {
            final XmlElement result = envelope.getChild("soap:Body").getChild("AcceptInvoiceResponse").getChild("AcceptInvoiceResult");
            try {
                fillInvoice(result, page, index, list);
                fault = false;
            }
            catch (Throwable t) {
                throw new Exception("Invoice accept error " + t.getMessage());
            }
        }
        return fault;
    }

    /**
     * Reads the total count and one page of invoices; the page lands at list.offset, the page that
     * getInvoicesByPage asked for.
     */
    private static boolean parseInvoicesByPage(final InputStreamReader inputStreamReader, final PagedList list, final int pageSize) throws Exception {
        boolean fault;
        XmlParser xmlParser;
        try {
            xmlParser = new XmlParser(inputStreamReader);
        }
        catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        }
        catch (Throwable t) {
            throw new Exception(t.getMessage());
        }
        final XmlElement envelope = xmlParser.parse();
        if (TextUtil.checkSoapFault(envelope.getChild("soap:Body"), "GetInvoicesByPageResponse")) {
            fault = true;
        }
        else {
            final XmlElement result = envelope.getChild("soap:Body").getChild("GetInvoicesByPageResponse").getChild("GetInvoicesByPageResult");
            try {
                // The total is stored even when it is zero, so an empty result still updates
                // list.size.
                list.size = result.getChild("TotalCount").getIntValue();
                // With a total of zero, no page is created or filled and the call reports success.
                if (list.size > 0) {
                    list.setPageSize(pageSize);
                    // Offset is read once so every item goes to the same page. Example: offset 2,
                    // pageSize 10 and five Items children give ensurePage(2, 5) and slots 0 to 4
                    // filled in document order.
                    final int offset = list.offset;
                    list.ensurePage(offset, result.getChild("Items").getChildren().size());
                    int index = 0;
                    final Enumeration elements = result.getChild("Items").getChildren().elements();
                    while (elements.hasMoreElements()) {
                        // index follows the order of the Items children, so slot order matches the
                        // reply's order.
                        fillInvoice((XmlElement) elements.nextElement(), offset, index, list);
                        ++index;
                    }
                }
                fault = false;
            }
            catch (Throwable t) {
                // Any failure while reading the count or an item, including one raised in
                // fillInvoice, becomes an Exception with this prefix.
                throw new Exception("Parsing invoice error " + t.getMessage());
            }
        }
        return fault;
    }
}
