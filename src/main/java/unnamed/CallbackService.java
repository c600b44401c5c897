package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds a fixed array of ProfileData and builds, posts and parses the SOAP calls to the VoIP web
 * service.
 */
public class CallbackService {

    /**
     * Stays null after the no-argument constructor, so count, getCall, setCall and removeCall need
     * the sized constructor first.
     */
    private ProfileData[] calls = null;

    public final int count() {
        return this.calls.length;
    }

    /**
     * The index must be below the size given to the constructor; setCall never grows the array.
     */
    public final void setCall(int index, String title, String fieldId, String value, String defaultValue, String itemValue, String minLength, String maxLength, String example, String rawData) {
        this.calls[index] = new ProfileData(title, fieldId, value, defaultValue, itemValue, minLength, maxLength, example, rawData);
    }

    public final ProfileData getCall(int index) {
        return this.calls[index];
    }

    /**
     * Rebuilds the array without entries whose fieldId equals the argument. Every entry must be
     * non-null, since each fieldId is dereferenced.
     */
    public final void removeCall(String fieldId) {
        Vector tmp = new Vector();
        for (int i = 0; i < this.calls.length; ++i) {
            tmp.addElement(this.calls[i]);
        }
        // After a removal the element that slides into slot i is checked too.
        for (int i = 0; i < tmp.size(); ++i) {
            if (!((ProfileData)tmp.elementAt(i)).middleName.equals(fieldId)) continue;
            tmp.removeElementAt(i--);
        }
        // A fresh array is always allocated, even when nothing matched, so references to the old
        // array stop reflecting this object.
        this.calls = new ProfileData[tmp.size()];
        for (int i = 0; i < this.calls.length; ++i) {
            this.calls[i] = (ProfileData)tmp.elementAt(i);
        }
    }

    public CallbackService(int count) {
        // Always true in a constructor, because the field initialiser has just set calls to null.
        if (this.calls == null) {
            this.calls = new ProfileData[count];
        }
    }

    public CallbackService() {
    }

    /**
     * Fetches one page of call history into orders. When the parser reports a SOAP fault, the
     * session is refreshed and the whole request repeats with the new key, once: a session fault
     * right after the refresh throws (TextUtil.checkSoapFault).
     */
    public static void fetchCallsPage(String sessionKey, CallHistory orders, int pageSize) {
        try {
            try {
                StringBuffer get = new StringBuffer();
                get.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                get.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                get.append("<soap:Header><SecurityHeader xmlns=\"Wallet.VoIP.WebService\"><SessionKey>").append(escapeXml(sessionKey)).append("</SessionKey>");
                get.append("</SecurityHeader></soap:Header>");
                get.append("<soap:Body>");
                get.append("<GetCallsByPage xmlns=\"Wallet.VoIP.WebService\">");
                // pageIndex counts from zero but the service counts pages from one, so index 0
                // requests page 1.
                get.append("<PageNumber>").append(orders.pageIndex + 1).append("</PageNumber>");
                get.append("<ItemsPerPage>").append(pageSize).append("</ItemsPerPage>");
                get.append("</GetCallsByPage>");
                get.append("</soap:Body>");
                get.append("</soap:Envelope>");
                // Blocks until the service replies. Failures surface from the catch blocks below
                // as exceptions.
                InputStreamReader response = main.ServiceTask.post(get.toString(), "Wallet.VoIP.WebService/GetCallsByPage", "/11/VoipService.asmx");
                // A true result means the response was a SOAP fault, not success.
                if (CallbackService.parseCallsPage(response, orders, pageSize)) {
                    AuthManager.refreshSession();
                    CallbackService.fetchCallsPage(AuthManager.userAuth.sessionKey, orders, pageSize);
                }
            } catch (Exception err) {
                // Only the message survives this rewrap. The original exception type and stack
                // trace are lost.
                throw new Exception(err.getMessage());
            }
        } catch (Throwable view) {
            // Passes the throwable on unchanged without declaring it, so this method needs no
            // throws clause.
            throw rethrow(view);
        }
    }

    /**
     * Asks the service to call back between invoice.fieldId (PhoneNumber1) and invoice.title
     * (PhoneNumber2). It retries after a session refresh in the same way as fetchCallsPage.
     */
    public static void requestCallback(String sessionKey, PaymentRecord invoice, String cultureId) {
        try {
            // A culture id that is null or shorter than two characters falls back to en-US. The
            // fallback is carried into the retry.
            if (cultureId == null || cultureId.length() < 2) {
                cultureId = "en-US";
            }
            try {
                StringBuffer callback = new StringBuffer();
                callback.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                callback.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                callback.append("<soap:Header><SecurityHeader xmlns=\"Wallet.VoIP.WebService\"><SessionKey>").append(escapeXml(sessionKey)).append("</SessionKey>");
                callback.append("</SecurityHeader>");
                callback.append("<ParamsHeader xmlns=\"Wallet.VoIP.WebService\">");
                callback.append("<Params><Param Name=\"CultureId\" Value=\"").append(escapeXml(cultureId)).append("\" /></Params>");
                callback.append("</ParamsHeader>");
                callback.append("</soap:Header>");
                callback.append("<soap:Body>");
                // Attribute values go through escapeXml so that quotes or ampersands in the
                // numbers cannot break the envelope.
                callback.append("<Callback PhoneNumber1=\"").append(escapeXml(invoice.fieldId)).append("\" PhoneNumber2=\"").append(escapeXml(invoice.title)).append("\" IsAnonimous=\"").append(false).append("\" xmlns=\"Wallet.VoIP.WebService\" />");
                callback.append("</soap:Body>");
                callback.append("</soap:Envelope>");
                InputStreamReader response = main.ServiceTask.post(callback.toString(), "Wallet.VoIP.WebService/Callback", "/11/VoipService.asmx");
                if (CallbackService.parseCallbackResponse(response)) {
                    AuthManager.refreshSession();
                    CallbackService.requestCallback(AuthManager.userAuth.sessionKey, invoice, cultureId);
                }
            } catch (Exception err) {
                throw new Exception(err.getMessage());
            }
        } catch (Throwable view) {
            throw rethrow(view);
        }
    }

    /**
     * Prepares a callback without placing it. On success the parser writes the call id,
     * directions, maximum duration and costs back into invoice.
     */
    public static void initiateCallback(String sessionKey, PaymentRecord invoice, String cultureId) {
        try {
            if (cultureId == null || cultureId.length() < 2) {
                cultureId = "en-US";
            }
            try {
                StringBuffer paypal = new StringBuffer();
                paypal.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                paypal.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                paypal.append("<soap:Header><SecurityHeader xmlns=\"Wallet.VoIP.WebService\"><SessionKey>").append(escapeXml(sessionKey)).append("</SessionKey>");
                paypal.append("</SecurityHeader>");
                paypal.append("<ParamsHeader xmlns=\"Wallet.VoIP.WebService\">");
                paypal.append("<Params><Param Name=\"CultureId\" Value=\"").append(escapeXml(cultureId)).append("\" /></Params>");
                paypal.append("</ParamsHeader>");
                paypal.append("</soap:Header>");
                paypal.append("<soap:Body>");
                paypal.append("<CallbackInitialize PhoneNumber1=\"").append(escapeXml(invoice.fieldId)).append("\" PhoneNumber2=\"").append(escapeXml(invoice.title)).append("\" IsAnonimous=\"").append(false).append("\" xmlns=\"Wallet.VoIP.WebService\" />");
                paypal.append("</soap:Body>");
                paypal.append("</soap:Envelope>");
                InputStreamReader response = main.ServiceTask.post(paypal.toString(), "Wallet.VoIP.WebService/CallbackInitialize", "/11/VoipService.asmx");
                if (CallbackService.parseCallbackInitResponse(response, invoice)) {
                    AuthManager.refreshSession();
                    CallbackService.initiateCallback(AuthManager.userAuth.sessionKey, invoice, cultureId);
                }
            } catch (Exception err) {
                throw new Exception(err.getMessage());
            }
        } catch (Throwable view) {
            throw rethrow(view);
        }
    }

    /**
     * Places the callback prepared by initiateCallback. It needs invoice.value, which holds the
     * CallId filled in by parseCallbackInitResponse.
     */
    public static void performCallback(String sessionKey, PaymentRecord invoice, String cultureId) {
        try {
            if (cultureId == null || cultureId.length() < 2) {
                cultureId = "en-US";
            }
            try {
                StringBuffer paypal = new StringBuffer();
                paypal.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                paypal.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                paypal.append("<soap:Header><SecurityHeader xmlns=\"Wallet.VoIP.WebService\"><SessionKey>").append(escapeXml(sessionKey)).append("</SessionKey>");
                paypal.append("</SecurityHeader>");
                paypal.append("<ParamsHeader xmlns=\"Wallet.VoIP.WebService\">");
                paypal.append("<Params><Param Name=\"CultureId\" Value=\"").append(escapeXml(cultureId)).append("\" /></Params>");
                paypal.append("</ParamsHeader>");
                paypal.append("</soap:Header>");
                paypal.append("<soap:Body>");
                paypal.append("<CallbackPerform xmlns=\"Wallet.VoIP.WebService\"><CallId>").append(escapeXml(invoice.value)).append("</CallId></CallbackPerform>");
                paypal.append("</soap:Body>");
                paypal.append("</soap:Envelope>");
                InputStreamReader response = main.ServiceTask.post(paypal.toString(), "Wallet.VoIP.WebService/CallbackPerform", "/11/VoipService.asmx");
                if (CallbackService.parseCallbackPerformResponse(response)) {
                    AuthManager.refreshSession();
                    CallbackService.performCallback(AuthManager.userAuth.sessionKey, invoice, cultureId);
                }
            } catch (Exception err) {
                throw new Exception(err.getMessage());
            }
        } catch (Throwable view) {
            throw rethrow(view);
        }
    }

    /**
     * Deletes one call on the server and then removes it from the current page of orders.
     */
    public static void deleteCall(String sessionKey, String callId, CallHistory orders) {
        try {
            try {
                StringBuffer delete = new StringBuffer();
                delete.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                delete.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                delete.append("<soap:Header><SecurityHeader xmlns=\"Wallet.VoIP.WebService\"><SessionKey>").append(escapeXml(sessionKey)).append("</SessionKey>");
                delete.append("</SecurityHeader></soap:Header>");
                delete.append("<soap:Body>");
                delete.append("<DeleteCall xmlns=\"Wallet.VoIP.WebService\">");
                delete.append("<CallId>").append(escapeXml(callId)).append("</CallId>");
                delete.append("</DeleteCall>");
                delete.append("</soap:Body>");
                delete.append("</soap:Envelope>");
                InputStreamReader response = main.ServiceTask.post(delete.toString(), "Wallet.VoIP.WebService/DeleteCall", "/11/VoipService.asmx");
                if (CallbackService.parseDeleteResponse(response, orders, callId)) {
                    AuthManager.refreshSession();
                    CallbackService.deleteCall(AuthManager.userAuth.sessionKey, callId, orders);
                }
            } catch (Exception err) {
                throw new Exception(err.getMessage());
            }
        } catch (Throwable view) {
            throw rethrow(view);
        }
    }

    /**
     * Returns true on a SOAP fault, which tells the caller to refresh the session and retry. It
     * returns false after a successful delete has been recorded.
     */
    private static boolean parseDeleteResponse(InputStreamReader stream, CallHistory orders, String callId) {
        try {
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
            if (!main.TextUtil.checkSoapFault(element.getChild("soap:Body"), "DeleteCallResponse")) {
                try {
                    // Runs only after the server confirms the delete. A failure here is reported
                    // as a group delete error.
                    orders.getEntry(orders.pageIndex).removeAd(callId);
                } catch (Throwable err) {
                    throw new Exception("Group delete error " + err.getMessage());
                }
                return false;
            }
            return true;
        } catch (Throwable view) {
            throw rethrow(view);
        }
    }

    /**
     * Copies the CallbackInitialize result onto invoice. Returns false on success and true on a
     * SOAP fault.
     */
    private static boolean parseCallbackInitResponse(InputStreamReader stream, PaymentRecord invoice) {
        try {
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
                XmlElement result = element.getChild("soap:Body").getChild("CallbackInitializeResponse").getChild("CallbackInitializeResult");
                invoice.value = result.getAttribute("CallId").getValue();
                invoice.maxLength = result.getAttribute("CallingDirection").getValue();
                invoice.itemValue = result.getAttribute("CalledDirection").getValue();
                // The variable name says minutes, but the split below treats the value as seconds:
                // 150 gives "2.30", and 120 gives just "2".
                int mins = result.getAttribute("MaxDuration").getIntValue();
                int ll = mins / 60;
                int secs = mins % 60;
                // The seconds are not zero-padded, so 65 becomes "1.5" rather than "1.05".
                invoice.example = secs == 0 ? String.valueOf(ll) : String.valueOf(ll) + "." + String.valueOf(secs);
                String tmp_cm = result.getAttribute("CallingMinuteCost").getValue();
                // Drops the last two characters and then every dot, turning a decimal string into
                // an integer in hundredths. For example, "0.1500" becomes "0.15" and then "015",
                // which is 15. This assumes four decimal places; a value shorter than two
                // characters throws.
                String clm = main.TextUtil.replaceAllOccurrences(tmp_cm.substring(0, tmp_cm.length() - 2), ".", "");
                String tmp_clm = result.getAttribute("CalledMinuteCost").getValue();
                String clcm = main.TextUtil.replaceAllOccurrences(tmp_clm.substring(0, tmp_clm.length() - 2), ".", "");
                // The calling and called per-minute costs are added together in hundredths. For
                // example, 15 + 20 gives 35.
                int z = Integer.parseInt(clm) + Integer.parseInt(clcm);
                // A zero sum is written directly as "0.00". A negative sum takes the formatting
                // branch.
                if (z != 0) {
                    invoice.defaultValue = String.valueOf(z);
                    // keep at least one digit before the decimal point
                    while (invoice.defaultValue.length() < 3) {
                        invoice.defaultValue = "0" + invoice.defaultValue;
                    }
                    // Puts the point before the last two digits, so 35, padded to "035", becomes
                    // "0.35", and 1234 becomes "12.34".
                    invoice.defaultValue = invoice.defaultValue.substring(0, invoice.defaultValue.length() - 2) + "." + invoice.defaultValue.substring(invoice.defaultValue.length() - 2, invoice.defaultValue.length());
                } else {
                    invoice.defaultValue = "0.00";
                }
                String fee = result.getAttribute("CallingConnectCost").getValue();
                // The connect costs use the same two-character trim and dot removal as the minute
                // costs above.
                String cfee = main.TextUtil.replaceAllOccurrences(fee.substring(0, fee.length() - 2), ".", "");
                String clfee = result.getAttribute("CalledConnectCost").getValue();
                String cclfee = main.TextUtil.replaceAllOccurrences(clfee.substring(0, clfee.length() - 2), ".", "");
                z = Integer.parseInt(cfee) + Integer.parseInt(cclfee);
                // Unlike the minute cost, only a positive connect-cost sum is formatted. Zero or
                // below becomes "0.00".
                if (z > 0) {
                    invoice.minLength = String.valueOf(z);
                    // keep at least one digit before the decimal point
                    while (invoice.minLength.length() < 3) {
                        invoice.minLength = "0" + invoice.minLength;
                    }
                    invoice.minLength = invoice.minLength.substring(0, invoice.minLength.length() - 2) + "." + invoice.minLength.substring(invoice.minLength.length() - 2, invoice.minLength.length());
                } else {
                    invoice.minLength = "0.00";
                }
                return false;
            }
            return true;
        } catch (Throwable view) {
            throw rethrow(view);
        }
    }

    /**
     * Returns true only when the Callback response is a SOAP fault. No fields are read from a
     * successful response.
     */
    private static boolean parseCallbackResponse(InputStreamReader stream) {
        try {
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
        } catch (Throwable view) {
            throw rethrow(view);
        }
    }

    /**
     * Returns true only when the CallbackPerform response is a SOAP fault.
     */
    private static boolean parseCallbackPerformResponse(InputStreamReader stream) {
        try {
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
        } catch (Throwable view) {
            throw rethrow(view);
        }
    }

    /**
     * Fills page pageIndex of orders with the returned items. Returns true on a SOAP fault, which
     * triggers a retry.
     */
    private static boolean parseCallsPage(InputStreamReader stream, CallHistory orders, int pageSize) {
        try {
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
                XmlElement result = element.getChild("soap:Body").getChild("GetCallsByPageResponse").getChild("GetCallsByPageResult");
                try {
                    orders.totalCount = result.getChild("TotalCount").getIntValue();
                    // The call slots are allocated before the count is checked, so a total of zero
                    // still leaves orders allocated with no page filled.
                    orders.allocateCalls(pageSize);
                    int pageIdx = orders.pageIndex;
                    int resultsCount = 0;
                    if (orders.totalCount > 0) {
                        // The page is sized to the items actually returned, which can be fewer
                        // than pageSize on the last page.
                        orders.allocatePage(pageIdx, result.getChild("Items").getChildren().size());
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
                            // Items are stored in the order they arrive, starting at slot 0. A
                            // missing attribute throws and aborts the whole page.
                            orders.getEntry(pageIdx).setAd(resultsCount, callId, callTypeId, callStateId, false, amount, currencyId, startTime, endTime, callingStationId, callingDirection, callingStatusId, calledStationId, calledDirection, calledStatusId);
                            ++resultsCount;
                        }
                    }
                } catch (Throwable err) {
                    // Any per-item failure is reported as a call-history parse error and aborts
                    // the page.
                    throw new Exception("Error parsing  call history " + err.getMessage());
                }
                return false;
            }
            return true;
        } catch (Throwable view) {
            throw rethrow(view);
        }
    }

    // Encodes the XML special characters of a value placed in element text or an attribute.
    private static String escapeXml(String value) {
        // A null value comes back as null, which StringBuffer.append writes as the text "null".
        if (value == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception pass through without a throws clause. The
        // declared return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }

}
