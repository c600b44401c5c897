/*
 * Keeps an array of ProfileData records that callers size, fill, read and prune by messageId. Its
 * static methods send SOAP requests for call history, callbacks and call deletion. Each request
 * method builds an envelope with the session key in a SecurityHeader, posts it through
 * main.ServiceTask.post and hands the reply to a private parser. The parser checks
 * main.TextUtil.checkSoapFault, writes results into the CallHistory or PaymentRecord passed in,
 * and returns true when a fault was found. On true the caller runs AuthManager.refreshSession and
 * calls itself again with AuthManager.userAuth.sessionKey. A callback is split in two:
 * initiateCallback stores callId on the record, and performCallback sends that id back.
 */
package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds one page of SMS messages (ProfileData) in a fixed array, and builds, posts and parses the
 * SOAP calls to the VoIP web service.
 */
public class CallbackService {

    /**
     * Stays null after the no-argument constructor, so count, getMessage, setMessage and
     * removeMessage need the sized constructor first.
     */
    private ProfileData[] messages = null;

    /**
     * Returns the number of slots, not the number of filled ones. That is the size given at
     * construction, or the size left by the last removeMessage, and unfilled slots hold null.
     */
    public final int count() {
        return this.messages.length;
    }

    /**
     * The index must be below the size given to the constructor; setMessage never grows the array.
     */
    public final void setMessage(int index, String phoneNumber, String text, String createDate, String messageId, String sendDate, String messageState, String amount, String currencyId, String direction) {
        // Each call replaces the slot with a fresh ProfileData. An index at or past the array
        // length throws ArrayIndexOutOfBoundsException.
        this.messages[index] = new ProfileData(phoneNumber, text, createDate, messageId, sendDate, messageState, amount, currencyId, direction);
    }

    public final ProfileData getMessage(int index) {
        // Returns null for a slot that setMessage has not filled yet.
        return this.messages[index];
    }

    /**
     * Rebuilds the array without messages whose messageId equals the argument. Every entry
     * must be non-null, since each id is dereferenced.
     */
    public final void removeMessage(String messageId) {
        // The array is copied into a Vector so that entries can be dropped in place before a
        // shorter array is rebuilt.
        Vector kept = new Vector();
        for (int i = 0; i < this.messages.length; ++i) {
            kept.addElement(this.messages[i]);
        }
        // After a removal the element that slides into slot i is checked too.
        for (int i = 0; i < kept.size(); ++i) {
            if (!((ProfileData)kept.elementAt(i)).messageId.equals(messageId)) continue;
            // i-- cancels the loop's ++i, so the same index is read again. With ids A, B, B and
            // argument B, removing index 1 shifts the second B into index 1, and that one is
            // removed too, leaving only A.
            kept.removeElementAt(i--);
        }
        // The new array is exactly as long as what was kept, so count() drops by the number of
        // matches and stays the same when no id matched.
        this.messages = new ProfileData[kept.size()];
        for (int i = 0; i < this.messages.length; ++i) {
            this.messages[i] = (ProfileData)kept.elementAt(i);
        }
    }

    public CallbackService(int count) {
        // Always true in a constructor, because the field initialiser has just set messages to null.
        if (this.messages == null) {
            // A count of zero gives an empty array, and a negative count throws
            // NegativeArraySizeException.
            this.messages = new ProfileData[count];
        }
    }

    public CallbackService() {
    }

    /**
     * Fetches one page of call history into history. When the parser reports a SOAP fault, the
     * session is refreshed and the whole request repeats with the new key, once: a session fault
     * right after the refresh throws (TextUtil.checkSoapFault).
     */
    public static void fetchCallsPage(String sessionKey, CallHistory history, int pageSize) throws Exception {
        try {
            // The envelope is built by hand, so every caller-supplied value goes through escapeXml
            // before it is appended.
            StringBuffer request = new StringBuffer();
            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            request.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            request.append("<soap:Header><SecurityHeader xmlns=\"Wallet.VoIP.WebService\"><SessionKey>").append(escapeXml(sessionKey)).append("</SessionKey>");
            request.append("</SecurityHeader></soap:Header>");
            request.append("<soap:Body>");
            request.append("<GetCallsByPage xmlns=\"Wallet.VoIP.WebService\">");
            // pageIndex is sent one higher, so pageIndex 0 asks for PageNumber 1. The same
            // pageIndex later picks the page that parseCallsPage fills.
            request.append("<PageNumber>").append(history.pageIndex + 1).append("</PageNumber>");
            request.append("<ItemsPerPage>").append(pageSize).append("</ItemsPerPage>");
            request.append("</GetCallsByPage>");
            request.append("</soap:Body>");
            request.append("</soap:Envelope>");
            // Blocks until the service replies. Failures surface from the catch block below
            // as exceptions.
            InputStreamReader response = main.ServiceTask.post(request.toString(), "Wallet.VoIP.WebService/GetCallsByPage", "/11/VoipService.asmx");
            // refreshSession has to run before the recursive call, because the retry reads
            // AuthManager.userAuth.sessionKey instead of the sessionKey argument it was first
            // given.
            if (CallbackService.parseCallsPage(response, history, pageSize)) {
                AuthManager.refreshSession();
                CallbackService.fetchCallsPage(AuthManager.userAuth.sessionKey, history, pageSize);
            }
        } catch (Exception err) {
            // Every failure, including one from the parser or from the retry, is rethrown as a
            // plain Exception that keeps only the message. The original type and stack trace do
            // not reach the caller.
            throw new Exception(err.getMessage());
        }
    }

    /**
     * Asks the service to call back between call.callerPhone (PhoneNumber1) and call.calleePhone
     * (PhoneNumber2). It retries after a session refresh in the same way as fetchCallsPage.
     */
    public static void requestCallback(String sessionKey, PaymentRecord call, String cultureId) throws Exception {
        // A null culture, or one shorter than two characters such as "" or "e", becomes en-US. The
        // reassigned value is also what a retry receives.
        if (cultureId == null || cultureId.length() < 2) {
            cultureId = "en-US";
        }
        try {
            StringBuffer request = new StringBuffer();
            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            request.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            request.append("<soap:Header><SecurityHeader xmlns=\"Wallet.VoIP.WebService\"><SessionKey>").append(escapeXml(sessionKey)).append("</SessionKey>");
            request.append("</SecurityHeader>");
            request.append("<ParamsHeader xmlns=\"Wallet.VoIP.WebService\">");
            request.append("<Params><Param Name=\"CultureId\" Value=\"").append(escapeXml(cultureId)).append("\" /></Params>");
            request.append("</ParamsHeader>");
            request.append("</soap:Header>");
            request.append("<soap:Body>");
            // Both numbers go out as escaped attributes. IsAnonimous is appended from the boolean
            // literal, so its text is always false.
            request.append("<Callback PhoneNumber1=\"").append(escapeXml(call.callerPhone)).append("\" PhoneNumber2=\"").append(escapeXml(call.calleePhone)).append("\" IsAnonimous=\"").append(false).append("\" xmlns=\"Wallet.VoIP.WebService\" />");
            request.append("</soap:Body>");
            request.append("</soap:Envelope>");
            InputStreamReader response = main.ServiceTask.post(request.toString(), "Wallet.VoIP.WebService/Callback", "/11/VoipService.asmx");
            // Nothing from a successful reply is stored; the parser only reports whether a fault
            // occurred.
            if (CallbackService.parseCallbackResponse(response)) {
                AuthManager.refreshSession();
                CallbackService.requestCallback(AuthManager.userAuth.sessionKey, call, cultureId);
            }
        } catch (Exception err) {
            throw new Exception(err.getMessage());
        }
    }

    /**
     * Prepares a callback without placing it. On success the parser writes the call id,
     * directions, maximum duration and costs back into call.
     */
    public static void initiateCallback(String sessionKey, PaymentRecord call, String cultureId) throws Exception {
        if (cultureId == null || cultureId.length() < 2) {
            cultureId = "en-US";
        }
        try {
            StringBuffer request = new StringBuffer();
            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            request.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            request.append("<soap:Header><SecurityHeader xmlns=\"Wallet.VoIP.WebService\"><SessionKey>").append(escapeXml(sessionKey)).append("</SessionKey>");
            request.append("</SecurityHeader>");
            request.append("<ParamsHeader xmlns=\"Wallet.VoIP.WebService\">");
            request.append("<Params><Param Name=\"CultureId\" Value=\"").append(escapeXml(cultureId)).append("\" /></Params>");
            request.append("</ParamsHeader>");
            request.append("</soap:Header>");
            request.append("<soap:Body>");
            // Sends the same attributes as requestCallback but under the CallbackInitialize
            // element, and its reply carries the details parsed into call.
            request.append("<CallbackInitialize PhoneNumber1=\"").append(escapeXml(call.callerPhone)).append("\" PhoneNumber2=\"").append(escapeXml(call.calleePhone)).append("\" IsAnonimous=\"").append(false).append("\" xmlns=\"Wallet.VoIP.WebService\" />");
            request.append("</soap:Body>");
            request.append("</soap:Envelope>");
            InputStreamReader response = main.ServiceTask.post(request.toString(), "Wallet.VoIP.WebService/CallbackInitialize", "/11/VoipService.asmx");
            // call is passed so the parser can write into it. On a fault the parser returns before
            // writing anything, so the retry fills the same record.
            if (CallbackService.parseCallbackInitResponse(response, call)) {
                AuthManager.refreshSession();
                CallbackService.initiateCallback(AuthManager.userAuth.sessionKey, call, cultureId);
            }
        } catch (Exception err) {
            throw new Exception(err.getMessage());
        }
    }

    /**
     * Places the callback prepared by initiateCallback. It needs call.callId, which holds the
     * CallId filled in by parseCallbackInitResponse.
     */
    public static void performCallback(String sessionKey, PaymentRecord call, String cultureId) throws Exception {
        if (cultureId == null || cultureId.length() < 2) {
            cultureId = "en-US";
        }
        try {
            StringBuffer request = new StringBuffer();
            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            request.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            request.append("<soap:Header><SecurityHeader xmlns=\"Wallet.VoIP.WebService\"><SessionKey>").append(escapeXml(sessionKey)).append("</SessionKey>");
            request.append("</SecurityHeader>");
            request.append("<ParamsHeader xmlns=\"Wallet.VoIP.WebService\">");
            request.append("<Params><Param Name=\"CultureId\" Value=\"").append(escapeXml(cultureId)).append("\" /></Params>");
            request.append("</ParamsHeader>");
            request.append("</soap:Header>");
            request.append("<soap:Body>");
            // callId is the only value taken from call here, so it must hold the id from a
            // successful initiateCallback. A null callId stays null through escapeXml and is
            // appended as the text null.
            request.append("<CallbackPerform xmlns=\"Wallet.VoIP.WebService\"><CallId>").append(escapeXml(call.callId)).append("</CallId></CallbackPerform>");
            request.append("</soap:Body>");
            request.append("</soap:Envelope>");
            InputStreamReader response = main.ServiceTask.post(request.toString(), "Wallet.VoIP.WebService/CallbackPerform", "/11/VoipService.asmx");
            if (CallbackService.parseCallbackPerformResponse(response)) {
                AuthManager.refreshSession();
                CallbackService.performCallback(AuthManager.userAuth.sessionKey, call, cultureId);
            }
        } catch (Exception err) {
            throw new Exception(err.getMessage());
        }
    }

    /**
     * Deletes one call on the server and then removes it from the current page of history.
     */
    public static void deleteCall(String sessionKey, String callId, CallHistory history) throws Exception {
        try {
            StringBuffer request = new StringBuffer();
            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            request.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            request.append("<soap:Header><SecurityHeader xmlns=\"Wallet.VoIP.WebService\"><SessionKey>").append(escapeXml(sessionKey)).append("</SessionKey>");
            request.append("</SecurityHeader></soap:Header>");
            request.append("<soap:Body>");
            request.append("<DeleteCall xmlns=\"Wallet.VoIP.WebService\">");
            request.append("<CallId>").append(escapeXml(callId)).append("</CallId>");
            request.append("</DeleteCall>");
            request.append("</soap:Body>");
            request.append("</soap:Envelope>");
            InputStreamReader response = main.ServiceTask.post(request.toString(), "Wallet.VoIP.WebService/DeleteCall", "/11/VoipService.asmx");
            // The local page changes only inside the parser, and only after a reply without a
            // fault, so a server-side failure leaves history untouched.
            if (CallbackService.parseDeleteResponse(response, history, callId)) {
                AuthManager.refreshSession();
                CallbackService.deleteCall(AuthManager.userAuth.sessionKey, callId, history);
            }
        } catch (Exception err) {
            throw new Exception(err.getMessage());
        }
    }

    /**
     * Returns false once the reply has no fault and the id was removed from the current page, and
     * true on a SOAP fault. An error during the local removal is rethrown with a Group delete
     * error prefix.
     */
    private static boolean parseDeleteResponse(InputStreamReader stream, CallHistory history, String callId) throws Exception {
        XmlParser parser = null;
        XmlElement element = null;
        try {
            // Reader and XML syntax errors both become plain Exceptions. XmlParseException
            // contributes its detail text rather than its message.
            parser = new XmlParser(stream);
        } catch (XmlParseException e1) {
            throw new Exception(e1.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        // parse runs outside the try, so its exceptions propagate unchanged to the calling
        // method's catch.
        element = parser.parse();
        // checkSoapFault receives the body and the expected response element name, and a false
        // result is treated as success.
        if (!main.TextUtil.checkSoapFault(element.getChild("soap:Body"), "DeleteCallResponse")) {
            try {
                // Only the page at the current pageIndex is searched for the id.
                history.getPage(history.pageIndex).removeCall(callId);
            } catch (Throwable err) {
                throw new Exception("Group delete error " + err.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Copies the CallbackInitialize result onto call. Returns false on success and true on a
     * SOAP fault.
     */
    private static boolean parseCallbackInitResponse(InputStreamReader stream, PaymentRecord call) throws Exception {
        XmlParser parser = null;
        XmlElement element = null;
        try {
            parser = new XmlParser(stream);
        } catch (XmlParseException e1) {
            throw new Exception(e1.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        element = parser.parse();
        if (!main.TextUtil.checkSoapFault(element.getChild("soap:Body"), "CallbackInitializeResponse")) {
            // The attributes below are read without null checks, so a missing one throws. Any
            // fields already written to call before the failure stay there.
            XmlElement result = element.getChild("soap:Body").getChild("CallbackInitializeResponse").getChild("CallbackInitializeResult");
            call.callId = result.getAttribute("CallId").getValue();
            call.callingDirection = result.getAttribute("CallingDirection").getValue();
            call.calledDirection = result.getAttribute("CalledDirection").getValue();
            // The split below treats MaxDuration as seconds:
            // 150 gives "2.30", and 120 gives just "2".
            int maxDuration = result.getAttribute("MaxDuration").getIntValue();
            int minutes = maxDuration / 60;
            int seconds = maxDuration % 60;
            // Seconds are not zero-padded, so a MaxDuration of 125 gives 2.5 rather than 2.05.
            call.maxDuration = seconds == 0 ? String.valueOf(minutes) : String.valueOf(minutes) + "." + String.valueOf(seconds);
            String callingMinuteCost = result.getAttribute("CallingMinuteCost").getValue();
            // Drops the last two characters and then every dot, leaving a whole number of
            // hundredths: 1.2500 becomes 1.25 and then 125. A value shorter than two characters
            // makes substring throw.
            String callingMinuteCents = main.TextUtil.replaceAllOccurrences(callingMinuteCost.substring(0, callingMinuteCost.length() - 2), ".", "");
            String calledMinuteCost = result.getAttribute("CalledMinuteCost").getValue();
            String calledMinuteCents = main.TextUtil.replaceAllOccurrences(calledMinuteCost.substring(0, calledMinuteCost.length() - 2), ".", "");
            // Integer.parseInt throws NumberFormatException if anything non-numeric is left, such
            // as a comma, and that aborts the whole parse.
            int sum = Integer.parseInt(callingMinuteCents) + Integer.parseInt(calledMinuteCents);
            if (sum != 0) {
                call.minuteCost = String.valueOf(sum);
                // keep at least one digit before the decimal point
                while (call.minuteCost.length() < 3) {
                    call.minuteCost = "0" + call.minuteCost;
                }
                // Puts the point back before the last two digits. A sum of 5 is padded to 005 and
                // becomes 0.05, while 130 becomes 1.30.
                call.minuteCost = call.minuteCost.substring(0, call.minuteCost.length() - 2) + "." + call.minuteCost.substring(call.minuteCost.length() - 2, call.minuteCost.length());
            } else {
                call.minuteCost = "0.00";
            }
            String callingConnectCost = result.getAttribute("CallingConnectCost").getValue();
            String callingConnectCents = main.TextUtil.replaceAllOccurrences(callingConnectCost.substring(0, callingConnectCost.length() - 2), ".", "");
            String calledConnectCost = result.getAttribute("CalledConnectCost").getValue();
            String calledConnectCents = main.TextUtil.replaceAllOccurrences(calledConnectCost.substring(0, calledConnectCost.length() - 2), ".", "");
            sum = Integer.parseInt(callingConnectCents) + Integer.parseInt(calledConnectCents);
            // The minute cost tests sum != 0, but here a negative connect-cost sum also falls
            // through to 0.00.
            if (sum > 0) {
                call.connectCost = String.valueOf(sum);
                // keep at least one digit before the decimal point
                while (call.connectCost.length() < 3) {
                    call.connectCost = "0" + call.connectCost;
                }
                call.connectCost = call.connectCost.substring(0, call.connectCost.length() - 2) + "." + call.connectCost.substring(call.connectCost.length() - 2, call.connectCost.length());
            } else {
                call.connectCost = "0.00";
            }
            // false tells initiateCallback that call now holds the result and no retry is needed.
            return false;
        }
        return true;
    }

    /**
     * Reads nothing from a successful reply and only turns the fault check into the retry signal,
     * where true means fault.
     */
    private static boolean parseCallbackResponse(InputStreamReader stream) throws Exception {
        XmlParser parser = null;
        XmlElement element = null;
        try {
            parser = new XmlParser(stream);
        } catch (XmlParseException e1) {
            throw new Exception(e1.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        element = parser.parse();
        if (!main.TextUtil.checkSoapFault(element.getChild("soap:Body"), "CallbackResponse")) {
            return false;
        }
        return true;
    }

    /**
     * Same contract as parseCallbackResponse, checked against the CallbackPerformResponse element.
     */
    private static boolean parseCallbackPerformResponse(InputStreamReader stream) throws Exception {
        XmlParser parser = null;
        XmlElement element = null;
        try {
            parser = new XmlParser(stream);
        } catch (XmlParseException e1) {
            throw new Exception(e1.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        element = parser.parse();
        if (!main.TextUtil.checkSoapFault(element.getChild("soap:Body"), "CallbackPerformResponse")) {
            return false;
        }
        return true;
    }

    /**
     * Fills page pageIndex of history with the returned items. Returns true on a SOAP fault, which
     * triggers a retry.
     */
    private static boolean parseCallsPage(InputStreamReader stream, CallHistory history, int pageSize) throws Exception {
        XmlParser parser = null;
        XmlElement element = null;
        try {
            parser = new XmlParser(stream);
        } catch (XmlParseException e1) {
            throw new Exception(e1.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        element = parser.parse();
        if (!main.TextUtil.checkSoapFault(element.getChild("soap:Body"), "GetCallsByPageResponse")) {
            // If any child along this chain is absent, the chain throws outside the try below, so
            // that error lacks the call-history prefix.
            XmlElement result = element.getChild("soap:Body").getChild("GetCallsByPageResponse").getChild("GetCallsByPageResult");
            try {
                // totalCount is written first and stays set even if a later step throws.
                history.totalCount = result.getChild("TotalCount").getIntValue();
                // The call slots are allocated before the count is checked, so a total of zero
                // still leaves history allocated with no page filled.
                history.allocatePages(pageSize);
                int pageIdx = history.pageIndex;
                int resultsCount = 0;
                if (history.totalCount > 0) {
                    // The page is sized from the number of Items children in this reply, not from
                    // pageSize. resultsCount fills its slots from 0 upward, so every allocated
                    // slot gets a call.
                    history.allocatePage(pageIdx, result.getChild("Items").getChildren().size());
                    Vector items = result.getChild("Items").getChildren();
                    Enumeration enu = items.elements();
                    while (enu.hasMoreElements()) {
                        XmlElement item = (XmlElement)enu.nextElement();
                        String callId = item.getAttribute("CallId").getValue();
                        String callTypeId = item.getAttribute("CallTypeId").getValue();
                        String callStateId = item.getAttribute("CallStateId").getValue();
                        String amount = item.getAttribute("Amount").getValue();
                        String currencyId = item.getAttribute("CurrencyId").getValue();
                        String startTime = item.getAttribute("StartTime").getValue();
                        String endTime = item.getAttribute("EndTime").getValue();
                        String callingStationId = item.getAttribute("CallingStationId").getValue();
                        String callingDirection = item.getAttribute("CallingDirection").getValue();
                        String callingStatusId = item.getAttribute("CallingStatusId").getValue();
                        String calledStationId = item.getAttribute("CalledStationId").getValue();
                        String calledDirection = item.getAttribute("CalledDirection").getValue();
                        String calledStatusId = item.getAttribute("CalledStatusId").getValue();
                        // Each item is read attribute by attribute without null checks, so an item
                        // lacking any of them makes the loop throw, and the catch below reports it
                        // as a call-history parse error. The fourth argument passed to setCall is
                        // always false.
                        history.getPage(pageIdx).setCall(resultsCount, callId, callTypeId, callStateId, false, amount, currencyId, startTime, endTime, callingStationId, callingDirection, callingStatusId, calledStationId, calledDirection, calledStatusId);
                        ++resultsCount;
                    }
                }
            } catch (Throwable err) {
                throw new Exception("Error parsing  call history " + err.getMessage());
            }
            return false;
        }
        return true;
    }

    // Encodes the XML special characters of a value placed in element text or an attribute.
    private static String escapeXml(String value) {
        // A null value comes back as null, which StringBuffer.append then writes into the envelope
        // as the text null.
        if (value == null) {
            return null;
        }
        // The buffer starts at the input length and grows as entities add characters. For example,
        // a<b becomes a&lt;b.
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                // Quotes must be escaped because several values are placed inside double-quoted
                // attributes such as PhoneNumber1 and Value.
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
