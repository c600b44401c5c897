package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;

public final class Payment {

    public CurrencyService[] scalarParams = null;
    public SmsService[] listParams = null;
    public PaymentInfo provider;
    public String paymentName;
    private String formId;
    public int paymentId;

    public Payment(PaymentProvider provider, String paymentName) {
        this.paymentName = paymentName;
        // Form 0x01 is looked up three times; all three reads assume the provider returns the same
        // form.
        this.formId = provider.getForm(0x01).formId;
        this.provider = provider.getConfig();
        this.listParams = provider.getForm(0x01).getLists();
        this.scalarParams = provider.getForm(0x01).getFields();
    }

    /**
     * Rebuilds a payment from the XML that toXml writes; any parse or lookup failure is rethrown
     * unchecked.
     */
    public Payment(int paymentId, InputStreamReader reader) {
        try {
            XmlParser parser;
            try {
                parser = new XmlParser(reader);
            } catch (XmlParseException e) {
                // Parser errors are rewrapped with only their detail or message text.
                throw new Exception(e.getDetail());
            } catch (Throwable t) {
                throw new Exception(t.getMessage());
            }
            XmlElement root = parser.parse();
            this.paymentName = root.getAttribute("name").getValue();
            this.formId = root.getChild("FormId").getText();
            this.provider = new PaymentInfo(root.getChild("ProviderId").getText(),
                    root.getChild("ProviderName").getText());
            // Both parsers read the same Params element, each picking only its own child tag.
            this.scalarParams = parseScalarParams(root.getChild("Params"));
            this.listParams = parseListParams(root.getChild("Params"));
            this.paymentId = paymentId;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Two passes over the children: the first counts ListParam elements to size the array, the
     * second fills it. With no ListParam the result is null, not an empty array, so callers must
     * check for null.
     */
    private static SmsService[] parseListParams(XmlElement root) {
        SmsService[] service = null;
        int count = 0x00;
        Enumeration children = root.getChildren().elements();
        while (children.hasMoreElements()) {
            XmlElement child = (XmlElement) children.nextElement();
            if (child.getName().equals("ListParam")) {
                count++;
            }
        }
        if (count > 0x00) {
            service = new SmsService[count];
        }
        int i = 0x00;
        children = root.getChildren().elements();
        while (children.hasMoreElements()) {
            XmlElement child = (XmlElement) children.nextElement();
            if (child.getName().equals("ListParam")) {
                service[i] = new SmsService(child.getAttribute("FieldName").getValue(),
                        child.getAttribute("FieldId").getValue(), 0x00);
                // The selected value is stored both as extra and inside current, paired with its
                // display name.
                service[i].extra = child.getChild("Items").getChild("Value").getText();
                service[i].current = new KeyValue(child.getChild("Items").getChild("Name").getText(),
                        child.getChild("Items").getChild("Value").getText());
                i++;
            }
        }
        return service;
    }

    /**
     * Same two-pass scheme as parseListParams; returns null when there is no ScalarParam.
     */
    private static CurrencyService[] parseScalarParams(XmlElement root) {
        CurrencyService[] service = null;
        int count = 0x00;
        Enumeration children = root.getChildren().elements();
        while (children.hasMoreElements()) {
            XmlElement child = (XmlElement) children.nextElement();
            if (child.getName().equals("ScalarParam")) {
                count++;
            }
        }
        if (count > 0x00) {
            service = new CurrencyService[count];
        }
        int i = 0x00;
        children = root.getChildren().elements();
        while (children.hasMoreElements()) {
            XmlElement child = (XmlElement) children.nextElement();
            if (child.getName().equals("ScalarParam")) {
                // FieldId goes to the first constructor argument and FieldName to the second,
                // matching how toXml writes fieldId and title.
                service[i] = new CurrencyService(child.getAttribute("FieldId").getValue(),
                        child.getAttribute("FieldName").getValue(),
                        child.getChild("Value").getText());
                i++;
            }
        }
        return service;
    }

    /**
     * Output must stay readable by the XML constructor: same element and attribute names,
     * ScalarParam before ListParam.
     */
    public final String toXml() {
        String str = "<Payment name=\"" + escapeXml(this.paymentName) + "\">";

        str = str + "<ProviderId>" + escapeXml(this.provider.name) + "</ProviderId>";
        str = str + "<ProviderName>" + escapeXml(this.provider.value) + "</ProviderName>";

        str = str + "<FormId>" + escapeXml(this.formId) + "</FormId><Params>";
        if (this.scalarParams != null && this.scalarParams.length > 0x00) {
            for (int i = 0x00; i < this.scalarParams.length; i++) {
                str += "<ScalarParam FieldId=\"" + escapeXml(this.scalarParams[i].fieldId) + "\" FieldName="
                        + "\"" + escapeXml(this.scalarParams[i].title) + "\""
                        + "><Value>" + escapeXml(this.scalarParams[i].value) + "</Value></ScalarParam>";
            }
        }
        if (this.listParams != null && this.listParams.length > 0x00) {
            for (int i = 0x00; i < this.listParams.length; i++) {
                str += "<ListParam FieldId=\"" + escapeXml(this.listParams[i].label) + "\" FieldName="
                        + "\"" + escapeXml(this.listParams[i].name) + "\""
                        + "><Items><Value>" + escapeXml(this.listParams[i].extra) + "</Value><Name>" + escapeXml(this.listParams[i].findValue(this.listParams[i].extra)) + "</Name></Items></ListParam>";
            }
        }
        str += "</Params></Payment>";
        return str;
    }

    /**
     * Form submission variant: no names, PaymentId fixed to 0, and the result has no single
     * enclosing root element.
     */
    public final String toFormXml() {
        String ret = "<ProviderId>" + escapeXml(this.provider.name) + "</ProviderId>";
        ret += "<PaymentId>0</PaymentId>";
        ret += "<FormId>" + escapeXml(this.formId) + "</FormId><Params>";

        if (this.scalarParams != null && this.scalarParams.length > 0) {
            for (int i = 0; i < this.scalarParams.length; i++) {
                ret += "<ScalarParam FieldId=\"" + escapeXml(this.scalarParams[i].fieldId) + "\""
                        + "><Value>" + escapeXml(this.scalarParams[i].value) + "</Value></ScalarParam>";
            }
        }
        if (this.listParams != null && this.listParams.length > 0) {
            for (int i = 0x00; i < this.listParams.length; i++) {
                ret += "<ListParam FieldId=\"" + escapeXml(this.listParams[i].label) + "\""
                        + "><Items><Value>" + escapeXml(this.listParams[i].extra) + "</Value></Items></ListParam>";
            }
        }
        ret += "</Params>";
        return ret;
    }

    /**
     * String.valueOf turns null into the text "null". Apostrophes are not escaped, so values only
     * go in double-quoted attributes; for example a&"b becomes a&amp;&quot;b.
     */
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
