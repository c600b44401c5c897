/*
 * Holds one payment: a name, a provider, a form id and two parameter arrays, one of scalar fields
 * and one of list selections. It is built either from a PaymentProvider's form 1 or by parsing the
 * XML that toXml writes, with the id supplied by the caller. toXml writes everything that parser
 * reads back, including provider and item names. toFormXml writes a shorter fragment with ids and
 * values only. Both pass every value through escapeXml.
 */
package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;

public final class Payment {

    /**
     * Null when the XML has no ScalarParam, because the parser returns null on a count of zero;
     * the writers check for null before looping.
     */
    public CurrencyService[] scalarParams = null;
    /**
     * Null when the XML has no ListParam, for the same reason as scalarParams.
     */
    public SmsService[] listParams = null;
    public PaymentInfo provider;
    public String paymentName;
    private String formId;
    /**
     * Only the XML constructor sets this; a payment built from a provider keeps 0, and neither
     * writer emits it.
     */
    public int paymentId;

    public Payment(PaymentProvider provider, String paymentName) {
        this.paymentName = paymentName;
        // Form 1 is looked up three times; all three reads assume the provider returns the same
        // form.
        this.formId = provider.getForm(1).formId;
        this.provider = provider.getProvider();
        this.listParams = provider.getForm(1).getLists();
        this.scalarParams = provider.getForm(1).getFields();
    }

    /**
     * Rebuilds a payment from the XML that toXml writes; any parse or lookup failure is passed to
     * the caller.
     */
    public Payment(int paymentId, InputStreamReader reader) throws Exception {
        // Parser creation failures are rewrapped as plain Exception, using the detail of an
        // XmlParseException or the message of any other throwable.
        XmlParser parser;
        try {
            parser = new XmlParser(reader);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable t) {
            throw new Exception(t.getMessage());
        }
        XmlElement root = parser.parse();
        this.paymentName = root.getAttribute("name").getValue();
        this.formId = root.getChild("FormId").getText();
        this.provider = new PaymentInfo(root.getChild("ProviderId").getText(),
                root.getChild("ProviderName").getText());
        // The same Params element is read twice, and each parser keeps only its own child kind.
        this.scalarParams = parseScalarParams(root.getChild("Params"));
        this.listParams = parseListParams(root.getChild("Params"));
        this.paymentId = paymentId;
    }

    /**
     * Two passes over the same children: the first counts ListParam elements to size the array,
     * the second fills it in document order. For example, Params holding ScalarParam, ListParam,
     * ListParam gives a two-element array. With no ListParam it returns null, not an empty array.
     */
    private static SmsService[] parseListParams(XmlElement root) {
        SmsService[] params = null;
        int count = 0;
        Enumeration children = root.getChildren().elements();
        while (children.hasMoreElements()) {
            XmlElement child = (XmlElement) children.nextElement();
            if (child.getName().equals("ListParam")) {
                count++;
            }
        }
        if (count > 0) {
            params = new SmsService[count];
        }
        int i = 0;
        children = root.getChildren().elements();
        while (children.hasMoreElements()) {
            XmlElement child = (XmlElement) children.nextElement();
            if (child.getName().equals("ListParam")) {
                // The third argument is 0. selectedValue and current both come from the single
                // Items entry, because toXml saves only the chosen item.
                params[i] = new SmsService(child.getAttribute("FieldName").getValue(),
                        child.getAttribute("FieldId").getValue(), 0);
                params[i].selectedValue = child.getChild("Items").getChild("Value").getText();
                params[i].current = new KeyValue(child.getChild("Items").getChild("Name").getText(),
                        child.getChild("Items").getChild("Value").getText());
                i++;
            }
        }
        return params;
    }

    /**
     * Same count-then-fill scheme as parseListParams, over ScalarParam children; returns null when
     * there are none.
     */
    private static CurrencyService[] parseScalarParams(XmlElement root) {
        CurrencyService[] params = null;
        int count = 0;
        Enumeration children = root.getChildren().elements();
        while (children.hasMoreElements()) {
            XmlElement child = (XmlElement) children.nextElement();
            if (child.getName().equals("ScalarParam")) {
                count++;
            }
        }
        if (count > 0) {
            params = new CurrencyService[count];
        }
        int i = 0;
        children = root.getChildren().elements();
        while (children.hasMoreElements()) {
            XmlElement child = (XmlElement) children.nextElement();
            if (child.getName().equals("ScalarParam")) {
                // FieldId goes to the first constructor argument and FieldName to the second,
                // matching how toXml writes fieldId and title.
                params[i] = new CurrencyService(child.getAttribute("FieldId").getValue(),
                        child.getAttribute("FieldName").getValue(),
                        child.getChild("Value").getText());
                i++;
            }
        }
        return params;
    }

    /**
     * toXml writes provider.name as ProviderId and provider.value as ProviderName, which the XML
     * constructor passes back to PaymentInfo in that order. For each list param it writes the
     * selected value with the name that findKeyByValue finds for it, matching the Items/Value and
     * Items/Name pair the parser reads. For example, a name of a&b starts the output with <Payment
     * name="a&amp;b">.
     */
    public final String toXml() {
        String xml = "<Payment name=\"" + escapeXml(this.paymentName) + "\">";

        xml = xml + "<ProviderId>" + escapeXml(this.provider.name) + "</ProviderId>";
        xml = xml + "<ProviderName>" + escapeXml(this.provider.value) + "</ProviderName>";

        xml = xml + "<FormId>" + escapeXml(this.formId) + "</FormId><Params>";
        if (this.scalarParams != null && this.scalarParams.length > 0) {
            for (int i = 0; i < this.scalarParams.length; i++) {
                xml += "<ScalarParam FieldId=\"" + escapeXml(this.scalarParams[i].fieldId) + "\" FieldName="
                        + "\"" + escapeXml(this.scalarParams[i].title) + "\""
                        + "><Value>" + escapeXml(this.scalarParams[i].value) + "</Value></ScalarParam>";
            }
        }
        if (this.listParams != null && this.listParams.length > 0) {
            for (int i = 0; i < this.listParams.length; i++) {
                xml += "<ListParam FieldId=\"" + escapeXml(this.listParams[i].fieldId) + "\" FieldName="
                        + "\"" + escapeXml(this.listParams[i].name) + "\""
                        + "><Items><Value>" + escapeXml(this.listParams[i].selectedValue) + "</Value><Name>" + escapeXml(this.listParams[i].findKeyByValue(this.listParams[i].selectedValue)) + "</Name></Items></ListParam>";
            }
        }
        xml += "</Params></Payment>";
        return xml;
    }

    /**
     * Produces a fragment with no enclosing element: ProviderId, PaymentId fixed at 0, FormId and
     * Params. Unlike toXml it leaves out the provider name, the field names and the list item
     * names.
     */
    public final String toFormXml() {
        String xml = "<ProviderId>" + escapeXml(this.provider.name) + "</ProviderId>";
        xml += "<PaymentId>0</PaymentId>";
        xml += "<FormId>" + escapeXml(this.formId) + "</FormId><Params>";

        if (this.scalarParams != null && this.scalarParams.length > 0) {
            for (int i = 0; i < this.scalarParams.length; i++) {
                xml += "<ScalarParam FieldId=\"" + escapeXml(this.scalarParams[i].fieldId) + "\""
                        + "><Value>" + escapeXml(this.scalarParams[i].value) + "</Value></ScalarParam>";
            }
        }
        if (this.listParams != null && this.listParams.length > 0) {
            for (int i = 0; i < this.listParams.length; i++) {
                xml += "<ListParam FieldId=\"" + escapeXml(this.listParams[i].fieldId) + "\""
                        + "><Items><Value>" + escapeXml(this.listParams[i].selectedValue) + "</Value></Items></ListParam>";
            }
        }
        xml += "</Params>";
        return xml;
    }

    /**
     * String.valueOf turns null into the text "null". Apostrophes are not escaped, so values only
     * go in double-quoted attributes; for example a&"b becomes a&amp;&quot;b.
     */
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        // The input length is only the starting capacity; each escaped character makes the buffer
        // grow past it.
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
}
