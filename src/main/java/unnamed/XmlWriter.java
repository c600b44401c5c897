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

/**
 * Streams XML through a stack of open tags. The static methods build SOAP requests to the wallet
 * service and fill invoices from the replies.
 */
public class XmlWriter
{
    private OutputStreamWriter writer;
    private Stack openTags;
    /**
     * True while a start tag still lacks its closing '>', so attributes can still be added to it.
     */
    private boolean tagOpen;

    public XmlWriter(final OutputStream outputStream) {
        this.writer = new OutputStreamWriter(outputStream);
        this.openTags = new Stack();
        this.tagOpen = false;
    }

    public final void close() {
        try {
            this.writer.close();
        }
        catch (IOException ex) {}
    }

    public final void flush() throws IOException {
        if (this.tagOpen) {
            // Closes a pending start tag so the flushed output is well formed so far.
            this.writer.write(62);
            this.tagOpen = false;
        }
        this.writer.flush();
    }

    /**
     * Closes any pending start tag, then leaves the new one open for attributes.
     */
    public final void writeStartTag(final String s) throws IOException {
        if (this.tagOpen) {
            this.writer.write(62);
        }
        this.writer.write(60);
        this.writer.write(s);
        this.openTags.push(s);
        this.tagOpen = true;
    }

    public final void writeAttribute(final String s, final String s2) throws IOException {
        // A null value drops the attribute completely.
        if (s2 == null) {
            return;
        }
        this.writer.write(32);
        this.writer.write(s);
        // Values are wrapped in single quotes, and writeEscaped turns any quote inside into
        // &apos;.
        this.writer.write("='");
        this.writeEscaped(s2);
        this.writer.write(39);
    }

    /**
     * An empty element becomes "<x/>". Otherwise the matching close tag is written. With no open
     * tag, nothing is written.
     */
    public final void writeEndTag() throws IOException {
        try {
            final String s = (String)this.openTags.pop();
            if (this.tagOpen) {
                this.writer.write("/>");
                this.tagOpen = false;
            }
            else {
                this.writer.write("</");
                this.writer.write(s);
                this.writer.write(62);
            }
        }
        catch (EmptyStackException ex) {}
    }

    public final void writeText(final String str) throws IOException {
        if (this.tagOpen) {
            this.writer.write(62);
            this.tagOpen = false;
        }
        // Each UTF-8 byte becomes one char through the platform default charset, so non-ASCII text
        // is written byte by byte in that charset.
        this.writeEscaped(toUtf8(str));
    }

    private void writeEscaped(final String s) throws IOException {
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            switch (char1) {
                case 60: {
                    this.writer.write("&lt;");
                    break;
                }
                case 62: {
                    this.writer.write("&gt;");
                    break;
                }
                case 38: {
                    this.writer.write("&amp;");
                    break;
                }
                case 39: {
                    this.writer.write("&apos;");
                    break;
                }
                case 34: {
                    this.writer.write("&quot;");
                    break;
                }
                default: {
                    this.writer.write(char1);
                    break;
                }
            }
        }
    }

    private static String toUtf8(final String s) {
        try {
            return new String(s.getBytes("UTF-8"));
        }
        catch (Throwable t) {
            return null;
        }
    }

    // Escapes a value placed into a request element; null stays null.
    public static String escapeText(final String s) {
        if (s == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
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

    public XmlWriter() {
    }

    /**
     * Returns the created invoice. A null result, from a SOAP fault, refreshes the session and
     * retries with the new key. Create uses path "/11", the others "/10".
     */
    public static Invoice createInvoice(final String str, final String str2) {
        try {
            Invoice parseCreateInvoice = parseCreateInvoice(ServiceTask.post(String.valueOf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header><SecurityHeader xmlns=\"Wallet.Processing.WebService\">" + "<SessionKey>" + escapeText(str) + "</SessionKey>" + "</SecurityHeader></soap:Header>" + "<soap:Body><CreateInvoice xmlns=\"Wallet.Processing.WebService\">" + str2 + "</CreateInvoice>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Processing.WebService/CreateInvoice", "/11/ProcessingService.asmx"));
            try {
                if (parseCreateInvoice == null) {
                    // A session fault that continues after the refresh throws in checkSoapFault,
                    // so this recurses once at most.
                    AuthManager.refreshSession();
                    parseCreateInvoice = createInvoice(AuthManager.userAuth.sessionKey, str2);
                }
                return parseCreateInvoice;
            }
            catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Fills the invoice into slot n of the page at list.offset. A true result means a fault, so
     * the session is refreshed and the call repeated.
     */
    public static void getInvoice(final String str, final String str2, final PagedList list, final int n) {
        try {
            boolean b = false;
            try {
                b = parseGetInvoice(ServiceTask.post(String.valueOf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Processing.WebService\">" + "<SessionKey>" + escapeText(str) + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<GetInvoice xmlns=\"Wallet.Processing.WebService\">" + "<InvoiceId>" + escapeText(str2) + "</InvoiceId>" + "</GetInvoice>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Processing.WebService/GetInvoice", "/10/ProcessingService.asmx"), list, n);
                if (b) {
                    AuthManager.refreshSession();
                    getInvoice(AuthManager.userAuth.sessionKey, str2, list, n);
                }
            }
            catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * n and n2 pick the page and slot updated from the reply.
     */
    public static void rejectInvoice(final String str, final int n, final int n2, final String str2, final PagedList list) {
        try {
            boolean b = false;
            try {
                b = parseRejectInvoice(ServiceTask.post(String.valueOf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Processing.WebService\">" + "<SessionKey>" + escapeText(str) + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<RejectInvoice xmlns=\"Wallet.Processing.WebService\">" + "<InvoiceId>" + escapeText(str2) + "</InvoiceId>" + "</RejectInvoice>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Processing.WebService/RejectInvoice", "/10/ProcessingService.asmx"), n, n2, list);
                if (b) {
                    AuthManager.refreshSession();
                    rejectInvoice(AuthManager.userAuth.sessionKey, n, n2, str2, list);
                }
            }
            catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static void cancelInvoice(final String str, final int n, final int n2, final String str2, final PagedList list) {
        try {
            boolean b = false;
            try {
                b = parseCancelInvoice(ServiceTask.post(String.valueOf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Processing.WebService\">" + "<SessionKey>" + escapeText(str) + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<CancelInvoice xmlns=\"Wallet.Processing.WebService\">" + "<InvoiceId>" + escapeText(str2) + "</InvoiceId>" + "</CancelInvoice>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Processing.WebService/CancelInvoice", "/10/ProcessingService.asmx"), n, n2, list);
                if (b) {
                    AuthManager.refreshSession();
                    cancelInvoice(AuthManager.userAuth.sessionKey, n, n2, str2, list);
                }
            }
            catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static void acceptInvoice(final String str, final int n, final int n2, final String str2, final PagedList list) {
        try {
            boolean b = false;
            try {
                b = parseAcceptInvoice(ServiceTask.post(String.valueOf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Processing.WebService\">" + "<SessionKey>" + escapeText(str) + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<AcceptInvoice xmlns=\"Wallet.Processing.WebService\">" + "<InvoiceId>" + escapeText(str2) + "</InvoiceId>" + "</AcceptInvoice>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Processing.WebService/AcceptInvoice", "/10/ProcessingService.asmx"), n, n2, list);
                if (b) {
                    AuthManager.refreshSession();
                    acceptInvoice(AuthManager.userAuth.sessionKey, n, n2, str2, list);
                }
            }
            catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * PageNumber is one-based, so offset 0 sends 1. n is both the page size sent and the size set
     * on the list.
     */
    public static void getInvoicesByPage(final String str, final String s, final PagedList list, final int n, final String str2) {
        try {
            boolean b = false;
            try {
                b = parseInvoicesByPage(ServiceTask.post(String.valueOf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Processing.WebService\">" + "<SessionKey>" + escapeText(str) + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<GetInvoicesByPage xmlns=\"Wallet.Processing.WebService\">" + "<PageNumber>" + (list.offset + 1) + "</PageNumber>" + "<ItemsPerPage>" + n + "</ItemsPerPage>" + str2 + "</GetInvoicesByPage>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Processing.WebService/GetInvoicesByPage", "/10/ProcessingService.asmx"), list, n);
                if (b) {
                    AuthManager.refreshSession();
                    getInvoicesByPage(AuthManager.userAuth.sessionKey, s, list, n, str2);
                }
            }
            catch (Exception ex) {
                throw new Exception(ex.getMessage());
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The ten fields read first are required: a missing child throws and fails the whole parse.
     * The three dates, Description and OrderId become null if missing or invalid.
     */
    private static void fillInvoice(final XmlElement xmlElement, final int n, final int n2, final PagedList list) {
        final String text = xmlElement.getChild("InvoiceId").getText();
        final String text2 = xmlElement.getChild("Amount").getText();
        final String text3 = xmlElement.getChild("CurrencyId").getText();
        final String text4 = xmlElement.getChild("FromUserId").getText();
        final String text5 = xmlElement.getChild("ToUserId").getText();
        final String text6 = xmlElement.getChild("FromUserTitle").getText();
        final String text7 = xmlElement.getChild("ToUserTitle").getText();
        final String text8 = xmlElement.getChild("InvoiceStateId").getText();
        final String text9 = xmlElement.getChild("ToUserType").getText();
        final String text10 = xmlElement.getChild("FromUserType").getText();
        String text11;
        try {
            text11 = TextUtil.formatUtcDateTime(xmlElement.getChild("UpdateDate").getText());
        }
        catch (Exception ex2) {
            text11 = null;
        }
        String s;
        try {
            s = TextUtil.formatUtcDateTime(xmlElement.getChild("ExpireDate").getText());
        }
        catch (Exception ex3) {
            s = null;
        }
        String text12;
        try {
            text12 = TextUtil.formatUtcDateTime(xmlElement.getChild("CreateDate").getText());
        }
        catch (Exception ex4) {
            text12 = null;
        }
        String text13;
        try {
            text13 = xmlElement.getChild("Description").getText();
        }
        catch (Exception ex5) {
            text13 = null;
        }
        String text14;
        try {
            text14 = xmlElement.getChild("OrderId").getText();
        }
        catch (Exception ex6) {
            text14 = null;
        }
        list.getPage(n).setInvoice(n2, text, text4, text6, text5, text7, text2, text3, text14, text13, text12, text11, s, text8, text10, text9);
    }

    /**
     * Returns true on a SOAP fault so the caller refreshes the session and retries. Returns false
     * once the invoice is stored.
     */
    private static boolean parseGetInvoice(final InputStreamReader inputStreamReader, final PagedList list, final int n) {
        try {
            boolean b;
            XmlParser xmlParser;
            try {
                xmlParser = new XmlParser(inputStreamReader);
            }
            catch (XmlParseException ex3) {
                throw new Exception(ex3.getDetail());
            }
            catch (Throwable t2) {
                throw new Exception(t2.getMessage());
            }
            final XmlElement parse = xmlParser.parse();
            if (TextUtil.checkSoapFault(parse.getChild("soap:Body"), "GetInvoiceResponse")) {
                b = true;
            }
            else {
                final XmlElement child = parse.getChild("soap:Body").getChild("GetInvoiceResponse").getChild("GetInvoiceResult");
                try {
                    fillInvoice(child, list.offset, n, list);
                    b = false;
                }
                catch (Throwable t) {
                    throw new Exception("Parsing invoice error " + t.getMessage());
                }
            }
            return b;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns null on a SOAP fault, which createInvoice reads as a cue to refresh the session and
     * retry.
     */
    private static Invoice parseCreateInvoice(final InputStreamReader inputStreamReader) {
        try {
            Invoice invoice = null;
            XmlParser xmlParser;
            try {
                xmlParser = new XmlParser(inputStreamReader);
            }
            catch (XmlParseException ex7) {
                throw new Exception(ex7.getDetail());
            }
            catch (Throwable t2) {
                throw new Exception(t2.getMessage());
            }
            final XmlElement parse = xmlParser.parse();
            if (!TextUtil.checkSoapFault(parse.getChild("soap:Body"), "CreateInvoiceResponse")) {
                final XmlElement child = parse.getChild("soap:Body").getChild("CreateInvoiceResponse").getChild("CreateInvoiceResult");
                try {
                    final String text = child.getChild("InvoiceId").getText();
                    final String text2 = child.getChild("Amount").getText();
                    final String text3 = child.getChild("CurrencyId").getText();
                    final String text4 = child.getChild("FromUserId").getText();
                    final String text5 = child.getChild("ToUserId").getText();
                    final String text6 = child.getChild("FromUserTitle").getText();
                    final String text7 = child.getChild("ToUserTitle").getText();
                    final String text8 = child.getChild("InvoiceStateId").getText();
                    final String text9 = child.getChild("ToUserType").getText();
                    final String text10 = child.getChild("FromUserType").getText();
                    String text11;
                    try {
                        text11 = TextUtil.formatUtcDateTime(child.getChild("UpdateDate").getText());
                    }
                    catch (Exception ex2) {
                        text11 = null;
                    }
                    String s;
                    try {
                        s = TextUtil.formatUtcDateTime(child.getChild("ExpireDate").getText());
                    }
                    catch (Exception ex3) {
                        s = null;
                    }
                    String text12;
                    try {
                        text12 = TextUtil.formatUtcDateTime(child.getChild("CreateDate").getText());
                    }
                    catch (Exception ex4) {
                        text12 = null;
                    }
                    String text13;
                    try {
                        text13 = child.getChild("Description").getText();
                    }
                    catch (Exception ex5) {
                        text13 = null;
                    }
                    String text14;
                    try {
                        text14 = child.getChild("OrderId").getText();
                    }
                    catch (Exception ex6) {
                        text14 = null;
                    }
                    invoice = new Invoice(text, text4, text6, text5, text7, text2, text3, text14, text13, text12, text11, s, text8, text10, text9);
                }
                catch (Throwable t) {
                    throw new Exception("Create invoice error " + t.getMessage());
                }
            }
            return invoice;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same fault/false contract as parseGetInvoice, writing to page n, slot n2.
     */
    private static boolean parseCancelInvoice(final InputStreamReader inputStreamReader, final int n, final int n2, final PagedList list) {
        try {
            boolean b;
            XmlParser xmlParser;
            try {
                xmlParser = new XmlParser(inputStreamReader);
            }
            catch (XmlParseException ex3) {
                throw new Exception(ex3.getDetail());
            }
            catch (Throwable t2) {
                throw new Exception(t2.getMessage());
            }
            final XmlElement parse = xmlParser.parse();
            if (TextUtil.checkSoapFault(parse.getChild("soap:Body"), "CancelInvoiceResponse")) {
                b = true;
            }
            else {
                final XmlElement child = parse.getChild("soap:Body").getChild("CancelInvoiceResponse").getChild("CancelInvoiceResult");
                try {
                    fillInvoice(child, n, n2, list);
                    b = false;
                }
                catch (Throwable t) {
                    throw new Exception("Cancel invoice error " + t.getMessage());
                }
            }
            return b;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same contract as parseCancelInvoice.
     */
    private static boolean parseRejectInvoice(final InputStreamReader inputStreamReader, final int n, final int n2, final PagedList list) {
        try {
            boolean b;
            XmlParser xmlParser;
            try {
                xmlParser = new XmlParser(inputStreamReader);
            }
            catch (XmlParseException ex3) {
                throw new Exception(ex3.getDetail());
            }
            catch (Throwable t2) {
                throw new Exception(t2.getMessage());
            }
            final XmlElement parse = xmlParser.parse();
            if (TextUtil.checkSoapFault(parse.getChild("soap:Body"), "RejectInvoiceResponse")) {
                b = true;
            }
            else {
                final XmlElement child = parse.getChild("soap:Body").getChild("RejectInvoiceResponse").getChild("RejectInvoiceResult");
                try {
                    fillInvoice(child, n, n2, list);
                    b = false;
                }
                catch (Throwable t) {
                    throw new Exception("Invoice reject error " + t.getMessage());
                }
            }
            return b;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same contract as parseCancelInvoice.
     */
    private static boolean parseAcceptInvoice(final InputStreamReader inputStreamReader, final int n, final int n2, final PagedList list) {
        try {
            boolean b;
            XmlParser xmlParser;
            try {
                xmlParser = new XmlParser(inputStreamReader);
            }
            catch (XmlParseException ex3) {
                throw new Exception(ex3.getDetail());
            }
            catch (Throwable t2) {
                throw new Exception(t2.getMessage());
            }
            final XmlElement parse = xmlParser.parse();
            if (TextUtil.checkSoapFault(parse.getChild("soap:Body"), "AcceptInvoiceResponse")) {
                b = true;
            }
            else {
                final XmlElement child = parse.getChild("soap:Body").getChild("AcceptInvoiceResponse").getChild("AcceptInvoiceResult");
                try {
                    fillInvoice(child, n, n2, list);
                    b = false;
                }
                catch (Throwable t) {
                    throw new Exception("Invoice accept error " + t.getMessage());
                }
            }
            return b;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * A TotalCount of zero or less leaves the pages alone, though list.size is still set.
     */
    private static boolean parseInvoicesByPage(final InputStreamReader inputStreamReader, final PagedList list, final int n) {
        try {
            boolean b;
            XmlParser xmlParser;
            try {
                xmlParser = new XmlParser(inputStreamReader);
            }
            catch (XmlParseException ex3) {
                throw new Exception(ex3.getDetail());
            }
            catch (Throwable t2) {
                throw new Exception(t2.getMessage());
            }
            final XmlElement parse = xmlParser.parse();
            if (TextUtil.checkSoapFault(parse.getChild("soap:Body"), "GetInvoicesByPageResponse")) {
                b = true;
            }
            else {
                final XmlElement child = parse.getChild("soap:Body").getChild("GetInvoicesByPageResponse").getChild("GetInvoicesByPageResult");
                try {
                    list.size = child.getChild("TotalCount").getIntValue();
                    if (list.size > 0) {
                        list.setPageSize(n);
                        final int offset = list.offset;
                        // The page is sized from the reply's item count before the loop fills
                        // slots 0 to count-1.
                        list.ensurePage(offset, child.getChild("Items").getChildren().size());
                        int n2 = 0;
                        final Enumeration elements = child.getChild("Items").getChildren().elements();
                        while (elements.hasMoreElements()) {
                            fillInvoice((XmlElement) elements.nextElement(), offset, n2, list);
                            ++n2;
                        }
                    }
                    b = false;
                }
                catch (Throwable t) {
                    throw new Exception("Parsing invoice error " + t.getMessage());
                }
            }
            return b;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
