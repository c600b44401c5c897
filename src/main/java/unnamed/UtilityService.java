/*
 * Keeps a fixed array of CallEntry items for callers to size, fill and read. Its two static
 * requests bundle several service methods into one MultipleMethodCall on the utility service. Each
 * request builds the envelope with the session key, posts it through main.ServiceTask.post and
 * passes the reply to a parser that fills the object it was given. The parsers signal a SOAP fault
 * by returning null, and the caller then refreshes the session through AuthManager and calls
 * itself with AuthManager.userAuth.sessionKey. Results inside a reply are matched by child element
 * name, not by position.
 */
package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class UtilityService {

    /**
     * Stays null until the sized constructor runs, so count, setEntry and itemAt throw
     * NullPointerException on an instance built with the no-argument constructor.
     */
    private CallEntry[] entries = null;

    public final int count() {
        return this.entries.length;
    }

    public final void setEntry(int index, CallEntry entry) {
        // Stores the reference that was passed in. An index at or past the constructor's count
        // throws ArrayIndexOutOfBoundsException.
        this.entries[index] = entry;
    }

    public final CallEntry itemAt(int index) {
        // Returns null for a slot that setEntry has not filled.
        return this.entries[index];
    }

    public UtilityService(int count) {
        if (this.entries == null) {
            // A count of zero gives an empty array, and a negative count throws
            // NegativeArraySizeException.
            this.entries = new CallEntry[count];
        }
    }

    public UtilityService() {
    }

    /**
     * Sends the SMS and VoIP GetBonusParams calls in one batch. A null result from the parser
     * means a session fault: the session is refreshed and the request repeats, once.
     */
    public static TimeAllowance getBonusParams(String sessionKey) throws Exception {
        // The parser fills this object in place and returns it on success.
        TimeAllowance allowance = new TimeAllowance();
        try {
            StringBuffer post = new StringBuffer();
            post.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            post.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            post.append("<soap:Header><SecurityHeader xmlns=\"Wallet.Utility.WebService\"><SessionKey>").append(escapeXml(sessionKey)).append("</SessionKey>");
            post.append("</SecurityHeader></soap:Header>");
            post.append("<soap:Body>");
            post.append("<MultipleMethodCall xmlns=\"Wallet.Utility.WebService\">");
            // The two GetBonusParams results come back as separate children of the batch result,
            // and the parser merges them into one allowance.
            post.append("<MethodCall><GetBonusParams xmlns=\"Wallet.SMS.WebService\"/></MethodCall>");
            post.append("<MethodCall><GetBonusParams xmlns=\"Wallet.VoIP.WebService\"/></MethodCall>");
            post.append("</MultipleMethodCall>");
            post.append("</soap:Body>");
            post.append("</soap:Envelope>");
            InputStreamReader response = main.ServiceTask.post(post.toString(), "Wallet.Utility.WebService/MultipleMethodCall", "/10/UtilityService.asmx");
            // null is the fault signal. After a retry, the value returned is the new object built
            // by the recursive call, not the one created above.
            allowance = UtilityService.parseBonusResponse(response, allowance);
            if (allowance == null) {
                AuthManager.refreshSession();
                allowance = UtilityService.getBonusParams(AuthManager.userAuth.sessionKey);
            }
        } catch (Exception err) {
            // Failures from posting, parsing or the retry are all rethrown as plain Exceptions
            // that keep only the message.
            throw new Exception(err.getMessage());
        }
        return allowance;
    }

    /**
     * Fetches the new invoice and transfer counts and the user's Culture attribute in one batch.
     * It retries after a session refresh in the same way.
     */
    public static ImageInfo getUserCountsAndCulture(String sessionKey, String userId) throws Exception {
        ImageInfo counts = new ImageInfo();
        try {
            StringBuffer post = new StringBuffer();
            post.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            post.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            post.append("<soap:Header><SecurityHeader xmlns=\"Wallet.Utility.WebService\"><SessionKey>").append(escapeXml(sessionKey)).append("</SessionKey>");
            post.append("</SecurityHeader></soap:Header>");
            post.append("<soap:Body>");
            post.append("<MultipleMethodCall xmlns=\"Wallet.Utility.WebService\">");
            // GetInvoiceCount is requested before GetTransferCount. The parser still puts the
            // transfer count in newCounts[0] and the invoice count in newCounts[1], because it
            // matches results by name.
            post.append("<MethodCall><GetInvoiceCount xmlns=\"Wallet.Processing.WebService\" /></MethodCall>");
            post.append("<MethodCall><GetTransferCount xmlns=\"Wallet.Processing.WebService\" /></MethodCall>");
            // Only the Culture attribute of userId is requested, and the parser reads the first
            // UserAttribute it finds.
            post.append("<MethodCall><GetUserAttributes xmlns=\"Wallet.Interaction11.WebService\"><UserId>").append(escapeXml(userId)).append("</UserId><UserAttributeTypeId>Culture</UserAttributeTypeId></GetUserAttributes></MethodCall>");
            post.append("</MultipleMethodCall>");
            post.append("</soap:Body>");
            post.append("</soap:Envelope>");
            InputStreamReader response = main.ServiceTask.post(post.toString(), "Wallet.Utility.WebService/MultipleMethodCall", "/10/UtilityService.asmx");
            counts = UtilityService.parseCountsResponse(response, counts);
            if (counts == null) {
                AuthManager.refreshSession();
                counts = UtilityService.getUserCountsAndCulture(AuthManager.userAuth.sessionKey, userId);
            }
        } catch (Exception err) {
            throw new Exception(err.getMessage());
        }
        return counts;
    }

    /**
     * Returns the same allowance after filling whichever of smsLeft, dateString and minutes the
     * batch reports, or null on a SOAP fault. Any field the reply lacks keeps the value it had on
     * entry.
     */
    private static TimeAllowance parseBonusResponse(InputStreamReader stream, TimeAllowance allowance) throws Exception {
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
        if (!main.TextUtil.checkSoapFault(element.getChild("soap:Body"), "MultipleMethodCallResponse")) {
            XmlElement result = element.getChild("soap:Body").getChild("MultipleMethodCallResponse").getChild("MultipleMethodCallResult");
            try {
                Vector items = result.getChildren();
                Enumeration enu = items.elements();
                while (enu.hasMoreElements()) {
                    XmlElement item = (XmlElement)enu.nextElement();
                    // Every item must hold a GetBonusParamsResult child, since its own child is
                    // read without a check. If it is absent, the error is thrown outside the inner
                    // tries and the outer catch reports it as a Bonus parse error. When both
                    // results carry the same field, the later item wins.
                    if (item.getChild("GetBonusParamsResult").getChild("MessageCountLeft") != null) {
                        try {
                            allowance.smsLeft = item.getChild("GetBonusParamsResult").getChild("MessageCountLeft").getIntValue();
                        } catch (Throwable ignored) {
                            // a malformed value is skipped
                        }
                    }
                    if (item.getChild("GetBonusParamsResult").getChild("BonusExpireDate") != null) {
                        try {
                            // The expiry date is kept as raw text; no date parsing happens here.
                            allowance.dateString = item.getChild("GetBonusParamsResult").getChild("BonusExpireDate").getText();
                        } catch (Throwable ignored) {
                            // a malformed value is skipped
                        }
                    }
                    if (item.getChild("GetBonusParamsResult").getChild("BonusCallDuration") == null) continue;
                    try {
                        allowance.minutes = item.getChild("GetBonusParamsResult").getChild("BonusCallDuration").getIntValue();
                        continue;
                    } catch (Throwable ignored) {
                        // a malformed value is skipped
                    }
                }
            } catch (Throwable err) {
                throw new Exception("Bonus parse error " + err.getMessage());
            }
            return allowance;
        }
        return null;
    }

    /**
     * Fills counts.newCounts and the culture fields from the batch reply and returns counts, or
     * returns null on a SOAP fault.
     */
    private static ImageInfo parseCountsResponse(InputStreamReader stream, ImageInfo counts) throws Exception {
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
        if (!main.TextUtil.checkSoapFault(element.getChild("soap:Body"), "MultipleMethodCallResponse")) {
            XmlElement result = element.getChild("soap:Body").getChild("MultipleMethodCallResponse").getChild("MultipleMethodCallResult");
            // newCounts is replaced with a fresh two-slot array on each successful parse, so a
            // count missing from the reply reads as 0.
            counts.newCounts = new int[2];
            try {
                Vector items = result.getChildren();
                Enumeration enu = items.elements();
                while (enu.hasMoreElements()) {
                    XmlElement item = (XmlElement)enu.nextElement();
                    if (item.getChild("GetTransferCountResult") != null) {
                        try {
                            counts.newCounts[0] = item.getChild("GetTransferCountResult").getChild("New").getIntValue();
                        } catch (Throwable ignored) {
                            // a malformed value is skipped
                        }
                    }
                    if (item.getChild("GetInvoiceCountResult") != null) {
                        try {
                            counts.newCounts[1] = item.getChild("GetInvoiceCountResult").getChild("New").getIntValue();
                        } catch (Throwable ignored) {
                            // a malformed value is skipped
                        }
                    }
                    if (item.getChild("GetUserAttributesResult") == null) continue;
                    try {
                        // Only the first UserAttribute is read. If either attribute is
                        // missing, the loop moves on, but cultureAttributeId may already be set while culture
                        // is not.
                        counts.cultureAttributeId = item.getChild("GetUserAttributesResult").getChild("UserAttribute").getAttribute("UserAttributeId").getValue();
                        counts.culture = item.getChild("GetUserAttributesResult").getChild("UserAttribute").getAttribute("Value").getValue();
                        continue;
                    } catch (Throwable ignored) {
                        // a malformed value is skipped
                    }
                }
            } catch (Throwable err) {
                throw new Exception("New transfer/invoice parse error " + err.getMessage());
            }
            // counts is returned even if no result element matched, in which case both counts are
            // 0 and the culture fields keep their values from entry.
            return counts;
        }
        return null;
    }

    // Encodes the XML special characters of a value placed in element text or an attribute.
    private static String escapeXml(String value) {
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

}
