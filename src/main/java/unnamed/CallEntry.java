/*
 * Holds the fields of one transfer and provides static helpers that look up locations over SOAP.
 * Each public lookup builds an envelope with the session key in the header and escaped arguments
 * in the body, then sends it through ServiceTask.post. The matching parse method turns the XML
 * reply into a Product or ProductList. A parse result of null marks a SOAP fault; the caller then
 * calls AuthManager.refreshSession and repeats itself with AuthManager.userAuth.sessionKey instead
 * of the key it was given.
 */
package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;
import main.ServiceTask;
import main.TextUtil;

/**
 * A transfer as TransferService reads it, plus static helpers that build the FindLocation,
 * GetLocations and GetLocation SOAP requests and parse their responses.
 */
public class CallEntry {
    public String transferId;
    public String fromUserId;
    public String fromUserTitle;
    public String stateId;
    public String toUserId;
    public String toUserTitle;
    public String toUserType;
    public String amount;
    public String currencyId;
    public String orderId;
    public String description;
    public String createDate;    
    public String updateDate;
    public String expireDate;
    public String fromUserType;
    public boolean hasUnlockCode; 
    public String note;

    /**
     * The parameter order differs from the field order (stateId and toUserType come after
     * fromUserType), so callers must follow this signature rather than the field list; extra is
     * accepted but not stored.
     */
    public CallEntry(String transferId, String fromUserId, String fromUserTitle, String toUserId, String toUserTitle, String amount, String currencyId, String orderId, String description, String createDate, String updateDate, String expireDate, String fromUserType, String stateId, String toUserType, boolean hasUnlockCode, String note, String extra) {
        this.amount = amount;
        this.createDate = createDate;
        this.currencyId = currencyId;
        this.orderId = orderId;
        this.expireDate = expireDate;
        this.fromUserId = fromUserId;
        this.fromUserTitle = fromUserTitle;
        this.transferId = transferId;
        this.fromUserType = fromUserType;
        this.description = description;
        this.toUserId = toUserId;
        this.toUserTitle = toUserTitle;
        this.updateDate = updateDate;
        this.toUserType = toUserType;
        this.stateId = stateId;
        this.hasUnlockCode = hasUnlockCode;
        this.note = note;
    }

    /**
     * Only the amount and the recipient's id are set. Every other string stays null and
     * hasUnlockCode stays false.
     */
    public CallEntry(String amount, String toUserId) {
        this.amount = amount;
        this.toUserId = toUserId;
    }

    /**
     * Must be assigned before findParam is called, since findParam reads its length directly.
     */
    public AuthInfo[] params;

    // Returns the last param whose name matches, or null.
    public final AuthInfo findParam(String name) {
        AuthInfo found = null;

        // The loop never stops early, so with duplicate names the later param wins. A null name
        // matches nothing, and a null param or null name field throws.
        for (int index = 0; index < this.params.length; ++index) {
            if (this.params[index].name.equals(name)) {
                found = this.params[index];
            }
        }

        return found;
    }

    /**
     * Leaves every field at its default, including params, which stays null until assigned.
     */
    public CallEntry() {}

    /**
     * Only the retry sits inside the try block, so exceptions from the first post or parse reach
     * the caller unchanged. Exceptions from the retry are rethrown as a plain Exception that
     * carries only the message, so the original type and stack trace are lost.
     */
    public static ProductList searchLocations(String sessionKey, String searchString, String cultureId) throws Exception {
        System.out.println("cultureId = " + cultureId);
        // Every argument goes through escapeXml before being spliced into the envelope, so a
        // search string containing & or < cannot break the XML. The second and third arguments to
        // post are the SOAPAction and the service path.
        ProductList result = parseFindLocations(ServiceTask.post("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + escapeXml(sessionKey) + "</SessionKey></SecurityHeader></soap:Header><soap:Body><FindLocation xmlns=\"Wallet.Interaction11.WebService\"><SearchString>" + escapeXml(searchString) + "</SearchString><CultureId>" + escapeXml(cultureId) + "</CultureId></FindLocation></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/FindLocation", "/11/InteractionService.asmx"));

        try {
            if (result == null) {
                // A null result means the request failed: refresh the session and retry.
                AuthManager.refreshSession();
           
                result = searchLocations(AuthManager.userAuth.sessionKey, searchString, cultureId);
            }

            return result;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Follows the same post, parse and refresh-then-retry sequence as searchLocations, listing the
     * children of parentLocationId.
     */
    public static ProductList getLocations(String sessionKey, String parentLocationId, String cultureId) throws Exception {
        ProductList result = parseGetLocations(ServiceTask.post("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + escapeXml(sessionKey) + "</SessionKey></SecurityHeader></soap:Header><soap:Body><GetLocations xmlns=\"Wallet.Interaction11.WebService\"><ParentLocationId>" + escapeXml(parentLocationId) + "</ParentLocationId><CultureId>" + escapeXml(cultureId) + "</CultureId></GetLocations></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/GetLocations", "/11/InteractionService.asmx"));

        try {
            if (result == null) {
                AuthManager.refreshSession();
                result = getLocations(AuthManager.userAuth.sessionKey, parentLocationId, cultureId);
            }

            return result;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * The argument order is (sessionKey, cultureId, locationId), while the envelope writes
     * LocationId before CultureId, so callers must pass the culture second.
     */
    public static Product getLocation(String sessionKey, String cultureId, String locationId) throws Exception {
        Product result = parseLocation(ServiceTask.post("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + escapeXml(sessionKey) + "</SessionKey></SecurityHeader></soap:Header><soap:Body><GetLocation xmlns=\"Wallet.Interaction11.WebService\"><LocationId>" + escapeXml(locationId) + "</LocationId><CultureId>" + escapeXml(cultureId) + "</CultureId></GetLocation></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/GetLocation", "/11/InteractionService.asmx"));

        try {
            if (result == null) {
                AuthManager.refreshSession();
                result = getLocation(AuthManager.userAuth.sessionKey, cultureId, locationId);
            }

            return result;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Parser construction errors become a plain Exception: an XmlParseException contributes its
     * detail and any other Throwable its message.
     */
    private static Product parseLocation(InputStreamReader reader) throws Exception {
        XmlParser parser = null;

        try {
            parser = new XmlParser(reader);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }

        XmlElement root = parser.parse();
        // When checkSoapFault reports true for the body, null is returned, and getLocation treats
        // that as a cue to refresh the session and retry.
        if (TextUtil.checkSoapFault(root.getChild("soap:Body"), "GetLocationResponse")) {
            return null;
        } else {
            XmlElement location = root.getChild("soap:Body");
            location = location.getChild("GetLocationResponse");
            location = location.getChild("GetLocationResult");

            try {
                // All six attributes are required here, IsoCodeAlpha2 included, unlike
                // addLocation. Any failure reading them, including a ChildCount that is not an
                // integer, is rethrown as "Location parsing error".
                return new Product(location.getAttribute("LocationId").getValue(), location.getAttribute("NestingLevel").getValue(), location.getAttribute("IsoCodeAlpha2").getValue(), location.getAttribute("Title").getValue(), location.getAttribute("PathString").getValue(), location.getAttribute("ChildCount").getIntValue());
            } catch (Throwable e) {
                throw new Exception("Location parsing error " + e.getMessage());
            }    
        }
    }

    private static ProductList parseFindLocations(InputStreamReader reader) throws Exception {
        XmlParser parser = null;

        try {
            parser = new XmlParser(reader);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }

        XmlElement element = parser.parse();
        if (TextUtil.checkSoapFault(element.getChild("soap:Body"), "FindLocationResponse")) {
            return null;
        } else {
            element = element.getChild("soap:Body");
            element = element.getChild("FindLocationResponse");
            element = element.getChild("FindLocationResult");

            try {
                // A result without children yields an empty list.
                try {
                    // The result of isEmpty is discarded. The call only tests whether getChildren
                    // throws, and if it does an empty list is returned instead of an error.
                    element.getChildren().isEmpty();
                } catch (Throwable e) {
                    return new ProductList(0);
                }

                // The list starts with zero items and addLocation grows it by one per child, in
                // document order.
                ProductList list = new ProductList(0);
                Enumeration children = element.getChildren().elements();

                while (children.hasMoreElements()) {
                    XmlElement child = (XmlElement)children.nextElement();
                    addLocation(child, list);
                }

                return list;
            } catch (Throwable e) {
                // A failure on any single child discards the whole list and reports only this
                // message.
                throw new Exception("Find location error " + e.getMessage());
            }
        }
    }

    private static ProductList parseGetLocations(InputStreamReader reader) throws Exception {
        XmlParser parser = null;

        try {
            parser = new XmlParser(reader);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }

        XmlElement element = parser.parse();
        if (TextUtil.checkSoapFault(element.getChild("soap:Body"), "GetLocationsResponse")) {
            return null;
        } else {
            element = element.getChild("soap:Body");
            element = element.getChild("GetLocationsResponse");
            element = element.getChild("GetLocationsResult");

            try {
                try {
                    // The same probe as in parseFindLocations: a throwing getChildren yields an
                    // empty list.
                    element.getChildren().isEmpty();
                } catch (Throwable e) {
                    return new ProductList(0);
                }

                ProductList list = new ProductList(0);
                Enumeration children = element.getChildren().elements();

                while (children.hasMoreElements()) {
                    XmlElement child = (XmlElement)children.nextElement();
                    addLocation(child, list);
                }

                return list;
            } catch (Throwable e) {
                // A failure in addLocation on any child aborts the entire response.
                throw new Exception("Parsing location error " + e.getMessage());
            }
        }
    }

    private static void addLocation(XmlElement element, ProductList list) {
        // LocationId, NestingLevel, Title, PathString and ChildCount are required, and a missing
        // one throws to the calling parse method.
        String locationId = element.getAttribute("LocationId").getValue();
        String nestingLevel = element.getAttribute("NestingLevel").getValue();
        // IsoCodeAlpha2 is optional: any failure reading it leaves the value null.
        String isoCodeAlpha2 = null;

        try {
            isoCodeAlpha2 = element.getAttribute("IsoCodeAlpha2").getValue();
        } catch (Throwable e) {
        }

        String title = element.getAttribute("Title").getValue();
        String pathString = element.getAttribute("PathString").getValue();
        int childCount = element.getAttribute("ChildCount").getIntValue();
        Product product = new Product(locationId, nestingLevel, isoCodeAlpha2, title, pathString, childCount);
        // The array is replaced by a copy one slot longer, so list.items must be non-null. For
        // example, a list holding 2 products gets a new 3-slot array with the new product at index
        // 2.
        Product[] items = new Product[list.items.length + 1];
        System.arraycopy(list.items, 0, items, 0, list.items.length);
        items[items.length - 1] = product;
        list.items = items;
    }

    // Escapes text for use as XML element content; null stays "null" as in plain concatenation.
    private static String escapeXml(String value) {
        if (value == null) {
            return "null";
        }

        StringBuffer out = new StringBuffer();
        // Escaping both quote kinds keeps the result valid inside attribute values too. For
        // example, "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;".
        for (int index = 0; index < value.length(); ++index) {
            char ch = value.charAt(index);
            switch (ch) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(ch);
            }
        }

        return out.toString();
    }
}
