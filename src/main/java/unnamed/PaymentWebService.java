/*
 * An instance is a contact group whose contacts live in an array that is replaced on each add or
 * remove, and the static methods talk SOAP to the payment service. Each static call builds an
 * envelope with the session key in a SecurityHeader, posts it with ServiceTask.post and passes the
 * reader to a matching private parser. A parser returns null when TextUtil.checkSoapFault reports
 * a fault. The caller then runs AuthManager.refreshSession and calls itself again with
 * AuthManager.userAuth.sessionKey. Parsed data ends up in a String, a Connection or the
 * PaymentProvider that was passed in.
 */
package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import main.ServiceTask;
import main.TextUtil;

/**
 * Holds a contact group (its title, group id and contacts), plus static SOAP calls to the
 * payment service.
 */
public class PaymentWebService {
    public String title;
    public String groupId;
    /**
     * Stays null until the first add or remove. The methods below read null as no contacts, and
     * removeContact swaps it for a zero-length array.
     */
    public Option[] contacts = null;

    public PaymentWebService(String title, String groupId) {
        this.groupId = groupId;
        this.title = title;
    }

    /**
     * Rebuilds the array without contacts whose name (the contact id) matches; a null array becomes
     * an empty one.
     */
    public final void removeContact(String contactId) {
        System.out.println("title=" + contactId);
        // Copies the contacts into a Vector so that matches can be dropped by index, then copies
        // them back into an array of the exact size.
        Vector kept = new Vector();
        if (this.contacts != null) {
            for (int i = 0; i < this.contacts.length; i++) {
                kept.addElement(this.contacts[i]);
            }
        }

        System.out.println("12");
        for (int i = 0; i < kept.size(); i++) {
            // Removing shifts later elements down, so i steps back to check the one moved in.
            if (((Option) kept.elementAt(i)).name.equals(contactId)) {
                kept.removeElementAt(i--);
            }
        }

        System.out.println("13");
        // A new array is built even when nothing matched, so anyone holding the old array
        // reference no longer sees the group's contacts.
        this.contacts = new Option[kept.size()];

        for (int i = 0; i < this.contacts.length; i++) {
            this.contacts[i] = (Option) kept.elementAt(i);
        }

    }

    public final void addContact(Option contact) {
        // Starts with one slot for the empty case, otherwise copies into an array one larger.
        // Every add therefore costs a full copy: three contacts become four slots, with the new
        // one at index 3.
        Option[] grown = new Option[1];
        if (this.contacts != null) {
            grown = new Option[this.contacts.length + 1];
            System.arraycopy(this.contacts, 0, grown, 0, this.contacts.length);
        }

        // A null contact is stored as it is. countOnlineContacts reads enabled from each element
        // and would then throw NullPointerException.
        grown[grown.length - 1] = contact;
        this.contacts = grown;
    }

    /**
     * Returns the count as text, "0" when no contacts are set.
     */
    public final String getContactCount() {
        String count = "0";
        if (this.contacts != null) {
            // The zero-length array that removeContact can leave also gives "0".
            count = String.valueOf(this.contacts.length);
        }

        return count;
    }

    /**
     * Counts contacts with enabled (online) set; null array gives "0".
     */
    public final String countOnlineContacts() {
        int count = 0;
        if (this.contacts != null) {
            for (int i = 0; i < this.contacts.length; i++) {
                // Every element must be non-null here, because enabled is read without a check.
                if (this.contacts[i].enabled) {
                    ++count;
                }
            }
        }

        return String.valueOf(count);
    }

    /**
     * Leaves title and groupId null and contacts null.
     */
    public PaymentWebService() {
    }

    /**
     * Sends a ProcessPayment SOAP request and returns the PaymentId text; a session fault renews
     * the session and sends it again.
     */
    public static String processPayment(String sessionKey, Payment payment) throws Exception {
        // This throw sits outside the try, so the caller gets exactly "Empty payment!" without the
        // "Process payment error" prefix.
        if (payment == null) {
            throw new Exception("Empty payment!");
        } else {
            try {
                // The payment's own toFormXml output becomes the whole content of ProcessPayment.
                // The session key is placed as plain text inside SessionKey.
                String xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Payment.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header>" + "<soap:Body><ProcessPayment xmlns=\"Wallet.Payment.WebService\">" + payment.toFormXml() + "</ProcessPayment></soap:Body></soap:Envelope>";
                InputStreamReader reader = ServiceTask.post(xmlBody, "Wallet.Payment.WebService/ProcessPayment", "/10/PaymentService.asmx");
                String res = parsePaymentId(reader, payment);
                // A null result means a session fault. After the refresh, the recursive call
                // rebuilds the envelope with the new key. A failure inside it is wrapped again by
                // the outer catch, giving "Process payment error: Process payment error: ...".
                if (res == null) {
                    AuthManager.refreshSession();
                    res = processPayment(AuthManager.userAuth.sessionKey, payment);
                }

                return res;
            } catch (Exception e) {
                // Any exception, including one from refreshSession or the parser, is replaced by a
                // new Exception that keeps only the message text.
                throw new Exception("Process payment error: " + e.getMessage());
            }
        }
    }

    public static void submitPayment(String sessionKey, PaymentProvider payment) throws Exception {
        boolean send = true;
        if (payment == null) {
            throw new Exception("Empty payment!");
        }

        try {
            // The request is sent only when the form after the current one is null, meaning the
            // current form is the last one filled. Any Throwable from this lookup is ignored and
            // counts as no next form, so sending goes ahead.
            if (payment.getForm(payment.getCurrentForm() + 1) != null) {
                // When send stays false, the method returns without any network call or change to
                // payment.
                send = false;
            }
        } catch (Throwable e) {
        }

        if (send) {
            try {
                // Unlike processPayment, the body comes from buildXml for the current form index.
                String xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Payment.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header>" + "<soap:Body><ProcessPayment xmlns=\"Wallet.Payment.WebService\">" + payment.buildXml(payment.getCurrentForm()) + "</ProcessPayment></soap:Body></soap:Envelope>";
                InputStreamReader reader = ServiceTask.post(xmlBody, "Wallet.Payment.WebService/ProcessPayment", "/10/PaymentService.asmx");
                // The parser writes the step, state and next form into this same payment object,
                // so callers read the outcome from payment. The returned reference is only checked
                // for null.
                PaymentProvider parsed = parseProcessPaymentStep(reader, payment);
                // Null means a session fault; the session is refreshed and the same step resent
                // with the new key, once (TextUtil.checkSoapFault).
                if (parsed == null) {
                    AuthManager.refreshSession();
                    // The recursive call runs the next-form check again before resending with the
                    // refreshed key.
                    submitPayment(AuthManager.userAuth.sessionKey, payment);
                }

            } catch (Exception e) {
                // Nested failures get the prefix once for each level of recursion they pass
                // through.
                throw new Exception("Process payment error: " + e.getMessage());
            }
        }
    }

    /**
     * Fetches one payment by id; a SOAP fault triggers a session refresh and a repeat request,
     * whose result is returned.
     */
    public static Connection getPayment(String sessionKey, String paymentId) throws Exception {
        // The envelope is built before the try, so a failure while building it is not rewrapped
        // below.
        String xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Payment.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header>" + "<soap:Body><GetPayment xmlns=\"Wallet.Payment.WebService\"><PaymentId>" + paymentId + "</PaymentId>" + "</GetPayment></soap:Body></soap:Envelope>";

        try {
            InputStreamReader reader = ServiceTask.post(xmlBody, "Wallet.Payment.WebService/GetPayment", "/10/PaymentService.asmx");
            Connection res = parseGetPaymentResponse(reader);
            // A null result means a SOAP fault. The refresh-and-repeat result is returned as is,
            // so a second fault leads to another refresh and repeat.
            if (res == null) {
                AuthManager.refreshSession();
                res = getPayment(AuthManager.userAuth.sessionKey, paymentId);
            }

            return res;
        } catch (Exception e) {
            // Unlike the payment calls, this adds no prefix and keeps only the original message.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Maps GetPaymentResult into a new Connection. Ids, amounts and state come from attributes,
     * while provider title and commission figures come from element text. Returns null on a SOAP
     * fault so that getPayment can retry.
     */
    private static Connection parseGetPaymentResponse(InputStreamReader input) throws Exception {
        Connection payment = new Connection();
        XmlParser parser = null;

        // Only constructing the parser is guarded. Its failures become "XML exception: " with the
        // detail, or "Throwable: " with the message, while exceptions from parse() below pass
        // through unchanged.
        try {
            parser = new XmlParser(input);
        } catch (XmlParseException e) {
            throw new Exception("XML exception: " + e.getDetail());
        } catch (Throwable e) {
            throw new Exception("Throwable: " + e.getMessage());
        }

        XmlElement rootElement = parser.parse();
        XmlElement body = rootElement.getChild("soap:Body");
        if (TextUtil.checkSoapFault(body, "GetPaymentResponse")) {
            return null;
        } else {
            // This lookup sits outside the try, so a failure here does not get the "Payment parse
            // error" prefix.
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
                // The array is sized from the count of Params children and filled in Enumeration
                // order. index stays in step because each child fills exactly one slot.
                payment.params = new TextFields[resultElement.getChild("Params").getChildren().size()];
                int index = 0;
                Enumeration params = resultElement.getChild("Params").getChildren().elements();

                while (params.hasMoreElements()) {
                    XmlElement param = (XmlElement) params.nextElement();
                    payment.params[index] = new TextFields();
                    payment.params[index].fieldId = param.getAttribute("FieldId").getValue();
                    payment.params[index].fieldType = param.getAttribute("FieldType").getValue();
                    payment.params[index].title = param.getAttribute("FieldTitle").getValue();
                    // A Scalar field's value is its Value attribute. Every other FieldType shows
                    // ListItemTitle, the chosen item's title, instead.
                    if (payment.params[index].fieldType.equals("Scalar")) {
                        payment.params[index].value = param.getAttribute("Value").getValue();
                    } else {
                        payment.params[index].value = param.getAttribute("ListItemTitle").getValue();
                    }

                    ++index;
                }

                return payment;
            } catch (Throwable e) {
                // Any Throwable in the mapping, such as a missing attribute or child, ends the
                // whole parse with "Payment parse error " and the message. No partly filled
                // Connection is returned.
                throw new Exception("Payment parse error " + e.getMessage());
            }
        }
    }

    /**
     * Reads one step of a multi-step payment into the given PaymentProvider and returns that same
     * object. It returns null on a SOAP fault so that submitPayment can refresh the session and
     * resend.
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
                // PaymentId, Step and StepCount are read as ints, and State as text. All four go
                // to setPayment before anything else, so they are stored even for a Processing
                // answer.
                int paymentId = resultElement.getChild("PaymentId").getIntValue();
                int stepId = resultElement.getChild("Step").getIntValue();
                int stepCount = resultElement.getChild("StepCount").getIntValue();
                String state = resultElement.getChild("State").getText();
                payment.setPayment(paymentId, stepId, stepCount, state);
                // A Processing state carries no form to read, so the method returns before
                // prepareForms and leaves the forms untouched.
                if (payment.getState().equals("Processing")) {
                    return payment;
                }

                // Everything after this reaches the form through getForm(getCurrentForm()), so it
                // depends on addForm having made the new form the current one.
                payment.prepareForms();
                String formId = resultElement.getChild("Form").getAttribute("FormId").getValue();
                String formTitle = resultElement.getChild("Form").getChild("Title").getText();
                payment.addForm(formId, formTitle);
                // First of two passes: it counts ScalarField and ListField children so that
                // setScalarCount and setListCount can size storage before the second pass fills it
                // by index. Children with any other name are skipped in both passes.
                int scalarCount = 0;
                int listCount = 0;
                Enumeration fields = resultElement.getChild("Form").getChild("Fields").getChildren().elements();

                while (fields.hasMoreElements()) {
                    XmlElement field = (XmlElement) fields.nextElement();
                    if (field.getName().equals("ScalarField")) {
                        ++scalarCount;
                    }

                    if (field.getName().equals("ListField")) {
                        ++listCount;
                    }
                }

                payment.getForm(payment.getCurrentForm()).setScalarCount(scalarCount);
                payment.getForm(payment.getCurrentForm()).setListCount(listCount);
                int scalarIndex = 0;
                int listIndex = 0;
                // Second pass, in the same order. For fields S, L, S the counts are 2 and 1, and
                // this pass fills scalar slots 0 and 1 and list slot 0.
                fields = resultElement.getChild("Form").getChild("Fields").getChildren().elements();

                while (fields.hasMoreElements()) {
                    XmlElement field = (XmlElement) fields.nextElement();
                    if (field.getName().equals("ScalarField")) {
                        String fieldId = field.getAttribute("FieldId").getValue();
                        String title = field.getChild("Title").getText();
                        int maxLength = field.getChild("MaxLength").getIntValue();
                        int minLength = field.getChild("MinLength").getIntValue();
                        // Example and DefaultValue are optional. If a lookup fails, the value
                        // stays null; when present, it is trimmed.
                        String example = null;
                        String defaultValue = null;

                        try {
                            example = field.getChild("Example").getText().trim();
                        } catch (Throwable e) {
                        }

                        try {
                            defaultValue = field.getChild("DefaultValue").getText().trim();
                        } catch (Throwable e) {
                        }

                        payment.getForm(payment.getCurrentForm()).setScalarField(scalarIndex, example, fieldId, maxLength, minLength, title, defaultValue);
                        ++scalarIndex;
                    }

                    if (field.getName().equals("ListField")) {
                        String fieldId = field.getAttribute("FieldId").getValue();
                        String title = field.getChild("Title").getText();
                        payment.getForm(payment.getCurrentForm()).setListField(listIndex, title, fieldId);
                        // The item count is set before any setListItem call for this list, so
                        // storage for the items exists first.
                        payment.getForm(payment.getCurrentForm()).setListItemCount(listIndex, field.getChild("Items").getChildren().size());
                        int itemIndex = 0;
                        Enumeration items = field.getChild("Items").getChildren().elements();

                        while (items.hasMoreElements()) {
                            XmlElement item = (XmlElement) items.nextElement();
                            title = item.getChild("Title").getText();
                            // fieldId is reused to hold the item's Value text, which is passed to
                            // setListItem as the item's value.
                            fieldId = item.getChild("Value").getText();
                            payment.getForm(payment.getCurrentForm()).setListItem(listIndex, itemIndex, title, fieldId);
                            ++itemIndex;
                        }

                        ++listIndex;
                    }
                }

                return payment;
            } catch (Throwable e) {
                // Any Throwable, from a missing child to a non-numeric int, becomes "Payment parse
                // error " and the message. Fields already written to payment before the failure
                // stay there.
                throw new Exception("Payment parse error " + e.getMessage());
            }
        }
    }

    /**
     * Reads only the PaymentId of ProcessPaymentResult. Returns null on a SOAP fault so that
     * processPayment refreshes and retries.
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
                // The id is returned as raw text. parseProcessPaymentStep, by contrast, reads the
                // same element as an int.
                return resultElement.getChild("PaymentId").getText();
            } catch (Throwable e) {
                throw new Exception("Payment parse error " + e.getMessage());
            }
        }
    }
}
