package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import main.ServiceTask;
import main.TextUtil;

/**
 * Holds a service title, description and its payment options, plus static SOAP calls to the
 * payment service.
 */
public class PaymentWebService {
    public String title;
    public String description;
    public Option[] payments = null;

    public PaymentWebService(String title, String description) {
        this.description = description;
        this.title = title;
    }

    /**
     * Rebuilds the array without options whose name matches; a null array becomes an empty one.
     */
    public final void removePayment(String name) {
        System.out.println("title=" + name);
        Vector temp = new Vector();
        if (this.payments != null) {
            for (int i = 0; i < this.payments.length; i++) {
                temp.addElement(this.payments[i]);
            }
        }

        System.out.println("12");
        for (int i = 0; i < temp.size(); i++) {
            // Removing shifts later elements down, so i steps back to check the one moved in.
            if (((Option) temp.elementAt(i)).name.equals(name)) {
                temp.removeElementAt(i--);
            }
        }

        System.out.println("13");
        this.payments = new Option[temp.size()];

        for (int i = 0; i < this.payments.length; i++) {
            this.payments[i] = (Option) temp.elementAt(i);
        }

    }

    /**
     * Appends by copying into an array one longer; a null array starts a one-element array.
     */
    public final void addPayment(Option newPayment) {
        Option[] temp = new Option[1];
        if (this.payments != null) {
            temp = new Option[this.payments.length + 1];
            System.arraycopy(this.payments, 0, temp, 0, this.payments.length);
        }

        temp[temp.length - 1] = newPayment;
        this.payments = temp;
    }

    /**
     * Returns the count as text, "0" when no options are set.
     */
    public final String getPaymentCount() {
        String count = "0";
        if (this.payments != null) {
            count = String.valueOf(this.payments.length);
        }

        return count;
    }

    /**
     * Counts options with enabled set; null array gives "0".
     */
    public final String countEnabledPayments() {
        int count = 0;
        if (this.payments != null) {
            for (int i = 0; i < this.payments.length; i++) {
                if (this.payments[i].enabled) {
                    ++count;
                }
            }
        }

        return String.valueOf(count);
    }

    public PaymentWebService() {
    }

    /**
     * Sends a ProcessPayment SOAP request and returns the PaymentId text; a session fault renews
     * the session and sends it again.
     */
    public static String processPayment(String sessionKey, Payment payment) {
        try {
            // A null payment fails at once with "Empty payment!" before any request is built.
            if (payment == null) {
                throw new Exception("Empty payment!");
            } else {
                try {
                    // The session key and form XML are concatenated without escaping, so they must
                    // already be valid XML text.
                    String xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Payment.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header>" + "<soap:Body><ProcessPayment xmlns=\"Wallet.Payment.WebService\">" + payment.toFormXml() + "</ProcessPayment></soap:Body></soap:Envelope>";
                    InputStreamReader reader = ServiceTask.post(xmlBody, "Wallet.Payment.WebService/ProcessPayment", "/10/PaymentService.asmx");
                    String res = parsePaymentId(reader, payment);
                    if (res == null) {
                        AuthManager.refreshSession();
                        res = processPayment(AuthManager.userAuth.sessionKey, payment);
                    }

                    return res;
                } catch (Exception e) {
                    throw new Exception("Process payment error: " + e.getMessage());
                }
            }
        } catch (Throwable t) {
            // Passes any throwable on unchecked, so callers see the wrapped Exception without a
            // throws clause.
            throw rethrow(t);
        }
    }

    /**
     * Sends the current form step; skipped when a next form already exists, since that step is
     * still to be filled.
     */
    public static void submitPayment(String sessionKey, PaymentProvider payment) {
        try {
            boolean canLoop = true;
            if (payment == null) {
                throw new Exception("Empty payment!");
            }

            // A failing form lookup is ignored and leaves the request enabled.
            try {
                if (payment.getForm(payment.getCurrentForm() + 1) != null) {
                    canLoop = false;
                }
            } catch (Throwable e) {
                ;
            }

            if (canLoop) {
                try {
                    String xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Payment.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header>" + "<soap:Body><ProcessPayment xmlns=\"Wallet.Payment.WebService\">" + payment.buildXml(payment.getCurrentForm()) + "</ProcessPayment></soap:Body></soap:Envelope>";
                    InputStreamReader reader = ServiceTask.post(xmlBody, "Wallet.Payment.WebService/ProcessPayment", "/10/PaymentService.asmx");
                    PaymentProvider parsed = parseProcessPaymentStep(reader, payment);
                    // Null means a session fault; the session is refreshed and the same step resent
                    // with the new key, once (TextUtil.checkSoapFault).
                    if (parsed == null) {
                        AuthManager.refreshSession();
                        submitPayment(AuthManager.userAuth.sessionKey, payment);
                    }

                } catch (Exception e) {
                    throw new Exception("Process payment error: " + e.getMessage());
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Fetches one payment by id; a SOAP fault triggers a session refresh and a repeat request,
     * whose result is returned.
     */
    public static Connection getPayment(String sessionKey, String paymentId) {
        try {
            String xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Payment.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header>" + "<soap:Body><GetPayment xmlns=\"Wallet.Payment.WebService\"><PaymentId>" + paymentId + "</PaymentId>" + "</GetPayment></soap:Body></soap:Envelope>";

            try {
                InputStreamReader reader = ServiceTask.post(xmlBody, "Wallet.Payment.WebService/GetPayment", "/10/PaymentService.asmx");
                Connection res = parseGetPaymentResponse(reader);
                if (res == null) {
                    AuthManager.refreshSession();
                    res = getPayment(AuthManager.userAuth.sessionKey, paymentId);
                }

                return res;
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Maps GetPaymentResult attributes and children into a Connection; any missing element fails
     * the whole parse.
     */
    private static Connection parseGetPaymentResponse(InputStreamReader input) throws Exception {
        Connection payment = new Connection();
        XmlParser parser = null;

        try {
            parser = new XmlParser(input);
        } catch (XmlParseException e) {
            throw new Exception("XML exception: " + e.getDetail());
        } catch (Throwable e) {
            throw new Exception("Throwable: " + e.getMessage());
        }

        XmlElement rootElement = parser.parse();
        XmlElement body = rootElement.getChild("soap:Body");
        // A fault returns null so the caller can refresh the session and repeat the request.
        if (TextUtil.checkSoapFault(body, "GetPaymentResponse")) {
            return null;
        } else {
            XmlElement resultElement = body.getChild("GetPaymentResponse").getChild("GetPaymentResult");

            try {
                payment.paymentId = resultElement.getAttribute("PaymentId").getValue();
                payment.currencyId = resultElement.getAttribute("CurrencyId").getValue();
                payment.writtenOffAmount = resultElement.getAttribute("WrittenOffAmount").getValue();
                resultElement.getAttribute("Amount");
                payment.paymentStateId = resultElement.getChild("State").getAttribute("PaymentStateId").getValue();
                payment.stateDescription = resultElement.getChild("State").getAttribute("StateDescription").getValue();
                resultElement.getChild("Provider").getAttribute("ProviderId");
                resultElement.getChild("Provider").getAttribute("ProviderGroupId");
                payment.providerTitle = resultElement.getChild("Provider").getChild("Title").getText();
                payment.commissionRate = resultElement.getChild("Provider").getChild("Commission").getChild("CommissionRate").getText();
                payment.costAmount = resultElement.getChild("Provider").getChild("Commission").getChild("CostAmount").getText();
                resultElement.getChild("Provider").getChild("Commission").getChild("MinCommissionAmount");
                resultElement.getChild("Provider").getChild("Commission").getChild("BonusRate");
                // Sized from the Params child count so each child fills one slot in order.
                payment.params = new TextFields[resultElement.getChild("Params").getChildren().size()];
                int index = 0;
                Enumeration en = resultElement.getChild("Params").getChildren().elements();

                while (en.hasMoreElements()) {
                    XmlElement tempEl = (XmlElement) en.nextElement();
                    payment.params[index] = new TextFields();
                    payment.params[index].code = tempEl.getAttribute("FieldId").getValue();
                    payment.params[index].reference = tempEl.getAttribute("FieldType").getValue();
                    payment.params[index].title = tempEl.getAttribute("FieldTitle").getValue();
                    // Scalar fields carry their text in Value; other field types carry the chosen
                    // item in ListItemTitle.
                    if (payment.params[index].reference.equals("Scalar")) {
                        payment.params[index].description = tempEl.getAttribute("Value").getValue();
                    } else {
                        payment.params[index].description = tempEl.getAttribute("ListItemTitle").getValue();
                    }

                    ++index;
                }

                return payment;
            } catch (Throwable e) {
                throw new Exception("Payment parse error " + e.getMessage());
            }
        }
    }

    /**
     * Reads one ProcessPayment step into the provider: ids and step counters, then the form with
     * its scalar and list fields.
     */
    private static PaymentProvider parseProcessPaymentStep(InputStreamReader input, PaymentProvider payment) throws Exception {
        XmlParser parser = null;

        try {
            parser = new XmlParser(input);
        } catch (XmlParseException e) {
            throw new Exception("XML exception: " + e.getDetail());
        } catch (Throwable e) {
            throw new Exception("Throwable: " + e.getMessage());
        }

        XmlElement rootElement = parser.parse();
        XmlElement body = rootElement.getChild("soap:Body");
        if (TextUtil.checkSoapFault(body, "ProcessPaymentResponse")) {
            return null;
        } else {
            XmlElement resultElement = body.getChild("ProcessPaymentResponse").getChild("ProcessPaymentResult");

            try {
                int paymentId = resultElement.getChild("PaymentId").getIntValue();
                int stepId = resultElement.getChild("Step").getIntValue();
                int stepCount = resultElement.getChild("StepCount").getIntValue();
                String paymentRef = resultElement.getChild("State").getText();
                payment.setPayment(paymentId, stepId, stepCount, paymentRef);
                // A Processing state has no form yet, so the payment returns with only its ids and
                // step updated.
                if (payment.getPaymentRef().equals("Processing")) {
                    return payment;
                }

                payment.prepareForms();
                String sAttId = resultElement.getChild("Form").getAttribute("FormId").getValue();
                String sTitle = resultElement.getChild("Form").getChild("Title").getText();
                payment.addForm(sAttId, sTitle);
                int scalarCount = 0;
                int listCount = 0;
                Enumeration en = resultElement.getChild("Form").getChild("Fields").getChildren().elements();

                // First pass counts field kinds so the form can size its arrays before the second
                // pass fills them.
                while (en.hasMoreElements()) {
                    XmlElement tempEl = (XmlElement) en.nextElement();
                    if (tempEl.getName().equals("ScalarField")) {
                        ++scalarCount;
                    }

                    if (tempEl.getName().equals("ListField")) {
                        ++listCount;
                    }
                }

                payment.getForm(payment.getCurrentForm()).setScalarCount(scalarCount);
                payment.getForm(payment.getCurrentForm()).setListCount(listCount);
                int tp = 0;
                int lp = 0;
                en = resultElement.getChild("Form").getChild("Fields").getChildren().elements();

                // Scalar and list fields get separate running indexes, matching the counts set
                // above.
                while (en.hasMoreElements()) {
                    XmlElement tempEl = (XmlElement) en.nextElement();
                    if (tempEl.getName().equals("ScalarField")) {
                        String fieldId = tempEl.getAttribute("FieldId").getValue();
                        String title = tempEl.getChild("Title").getText();
                        int maxLength = tempEl.getChild("MaxLength").getIntValue();
                        int minLength = tempEl.getChild("MinLength").getIntValue();
                        String value = null;
                        String defaultValue = null;

                        // Example and DefaultValue are optional; when missing they stay null.
                        try {
                            value = tempEl.getChild("Example").getText().trim();
                        } catch (Throwable e) {
                            ;
                        }

                        try {
                            defaultValue = tempEl.getChild("DefaultValue").getText().trim();
                        } catch (Throwable e) {
                            ;
                        }

                        payment.getForm(payment.getCurrentForm()).setScalarField(tp, value, fieldId, maxLength, minLength, title, defaultValue);
                        ++tp;
                    }

                    if (tempEl.getName().equals("ListField")) {
                        String fieldId = tempEl.getAttribute("FieldId").getValue();
                        String title = tempEl.getChild("Title").getText();
                        payment.getForm(payment.getCurrentForm()).setListField(lp, title, fieldId);
                        payment.getForm(payment.getCurrentForm()).setListItemCount(lp, tempEl.getChild("Items").getChildren().size());
                        int ip = 0;
                        Enumeration ten = tempEl.getChild("Items").getChildren().elements();

                        while (ten.hasMoreElements()) {
                            XmlElement temp = (XmlElement) ten.nextElement();
                            title = temp.getChild("Title").getText();
                            fieldId = temp.getChild("Value").getText();
                            payment.getForm(payment.getCurrentForm()).setListItem(lp, ip, title, fieldId);
                            ++ip;
                        }

                        ++lp;
                    }
                }

                return payment;
            } catch (Throwable e) {
                throw new Exception("Payment parse error " + e.getMessage());
            }
        }
    }

    /**
     * Returns the PaymentId text of a ProcessPayment response, or null on a SOAP fault.
     */
    private static String parsePaymentId(InputStreamReader input, Payment payment) throws Exception {
        XmlParser parser = null;

        try {
            parser = new XmlParser(input);
        } catch (XmlParseException e) {
            throw new Exception("XML exception: " + e.getDetail());
        } catch (Throwable e) {
            throw new Exception("Throwable: " + e.getMessage());
        }

        XmlElement rootElement = parser.parse();
        XmlElement body = rootElement.getChild("soap:Body");
        if (TextUtil.checkSoapFault(body, "ProcessPaymentResponse")) {
            return null;
        } else {
            XmlElement resultElement = body.getChild("ProcessPaymentResponse").getChild("ProcessPaymentResult");

            try {
                resultElement.getChild("State");
                return resultElement.getChild("PaymentId").getText();
            } catch (Throwable e) {
                throw new Exception("Payment parse error " + e.getMessage());
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
