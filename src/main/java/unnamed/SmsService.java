/*
 * Holds key/value rows for one named field, and sends requests to the SMS web service as SOAP. The
 * instance methods need allocateRows first, then setRow for each slot. Each static request builds
 * an envelope with the session key in a security header, posts it with ServiceTask.post, and
 * passes the reply to a matching parse helper. A helper that meets a SOAP fault returns a marker
 * (true, null or -10). The caller then calls AuthManager.refreshSession() and repeats itself with
 * AuthManager.userAuth.sessionKey. Every string value placed into the XML goes through escapeXml.
 */
package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;

import main.ServiceTask;
import main.TextUtil;

public class SmsService
{
    public String name;
    public String fieldId;
    public String selectedValue;
    /**
     * Sized by allocateRows. Slots stay null until setRow fills them, and findKeyByValue reads
     * every slot.
     */
    private KeyValue[] rows;
    public KeyValue current;

    public SmsService(String name, String fieldId, int index)
    {
        selectedValue = null;
        rows = null;
        current = null;

        this.fieldId = fieldId;
        this.name = name;
    }

    /**
     * Replaces any existing rows with size empty slots. getRowCount and findKeyByValue dereference
     * rows, so they need this call first.
     */
    public final void allocateRows(int size)
    {
        rows = new KeyValue[size];
    }

    /**
     * index must be below the allocated size; a slot that is already set is overwritten.
     */
    public final void setRow(int index, String key, String value)
    {
        rows[index] = new KeyValue(key, value);
    }

    public final KeyValue getRow(int index)
    {
        return rows[index];
    }

    /**
     * Scans all rows without stopping, so with duplicate values the key of the last match wins,
     * and null is returned when none match. Every slot must have been set, since each row's value
     * is read.
     */
    public final String findKeyByValue(String value)
    {
        String key = null;

        for (int i = 0; i < rows.length; i++)
        {
            if (rows[i].value.equals(value))
            {
                key = rows[i].key;
            }
        }
        return key;
    }

    public final int getRowCount()
    {
        return rows.length;
    }

    public SmsService()
    {
    }

    /**
     * Requests the page at messages.offset, sending offset + 1 because page numbers go out
     * one-based: offset 0 asks for page 1. On success parseHistoryResult has filled that page. On
     * a fault the session is refreshed and the same page is requested again.
     */
    public static void fetchMessagesPage(String sessionKey, MessagePager messages, int itemsPerPage) throws Exception
    {
        try {
        	if (parseHistoryResult(ServiceTask.post(
                                         "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                                         "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                                         "<soap:Header><SecurityHeader xmlns=\"Wallet.SMS.WebService\"><SessionKey>" +
                                         escapeXml(sessionKey) + "</SessionKey></SecurityHeader></soap:Header><soap:Body>" +
                                         "<GetMessagesByPage xmlns=\"Wallet.SMS.WebService\"><PageNumber>" +
                                         (messages.offset + 1) +
                                         "</PageNumber><ItemsPerPage>" +
                                         itemsPerPage + "</ItemsPerPage></GetMessagesByPage></soap:Body></soap:Envelope>",
                                         "Wallet.SMS.WebService/GetMessagesByPage",
                                         "/11/Smsservice.asmx"), messages, itemsPerPage)) {
            	AuthManager.refreshSession();
                fetchMessagesPage(AuthManager.userAuth.sessionKey, messages, itemsPerPage);
            }
        }
        catch (Exception e) {
            // Any failure, including one from the retry, is rethrown as a plain Exception that
            // carries only the message.
            throw new Exception(e.getMessage());
        }
    }

    public static ProfileData createMessage(String sessionKey, String phoneNumber, String text, String cultureId) throws Exception
    {
    	// Line breaks become spaces before sending, and a missing or one-character cultureId
    	// defaults to "en-US".
    	text = TextUtil.replaceAllOccurrences(text, "\n", " ");
    	if (cultureId == null || cultureId.length() < 2) cultureId = "en-US";
            
        ProfileData message = parseCreateResult(ServiceTask.post(
                                             "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                                             "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                                             "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader " +
                                             "xmlns=\"Wallet.SMS.WebService\"><SessionKey>" +
                                             escapeXml(sessionKey) + "</SessionKey></SecurityHeader>" +
                                             "<ParamsHeader><Params><Param Name=\"CultureId\" Value=\"" +
                                             escapeXml(cultureId) + "\" /></Params></ParamsHeader></soap:Header><soap:Body>" +
                                             "<CreateMessage xmlns=\"Wallet.SMS.WebService\"><PhoneNumber>" + escapeXml(phoneNumber) + "</PhoneNumber>" +
                                             "<Text>" + escapeXml(text) + "</Text></CreateMessage></soap:Body> </soap:Envelope>",
                                             "Wallet.SMS.WebService/CreateMessage",
                                             "/11/Smsservice.asmx"));
    	// The post and parse above sit outside this try, so their exceptions propagate unchanged.
    	// Only the retry after a null result, which marks a fault, is rewrapped.
    	try {
            if (message == null) {
					AuthManager.refreshSession();
					message = createMessage(AuthManager.userAuth.sessionKey, phoneNumber, text, cultureId);
			}
    	    return message;
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Returns SendMessageResult as an int; the text goes out as given, line breaks included. -10
     * is the value parseSendResult uses for a fault, and it triggers a session refresh and a
     * resend.
     */
    public static int sendMessage(String sessionKey, String phoneNumber, String text, String cultureId) throws Exception
    {
    	if (cultureId == null || cultureId.length() < 2) cultureId = "en-US";
    	int result = parseSendResult(ServiceTask.post(
                                         "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                                         "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                                         "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader " +
                                         "xmlns=\"Wallet.SMS.WebService\"><SessionKey>" +
                                         escapeXml(sessionKey) + "</SessionKey></SecurityHeader>" +
                                         "<ParamsHeader><Params><Param Name=\"CultureId\" Value=\"" +
                                         escapeXml(cultureId) + "\" /></Params></ParamsHeader></soap:Header><soap:Body>" +
                                         "<SendMessage  xmlns=\"Wallet.SMS.WebService\"><PhoneNumber>" + escapeXml(phoneNumber) + "</PhoneNumber>" +
                                         "<Text>" + escapeXml(text) + "</Text></SendMessage></soap:Body> </soap:Envelope>",
                                         "Wallet.SMS.WebService/SendMessage",
                                         "/11/Smsservice.asmx"));
    	try {
			if (result == -10) {
				AuthManager.refreshSession();
				result = sendMessage(AuthManager.userAuth.sessionKey, phoneNumber, text, cultureId);
			}
        	return result;
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Same pattern as sendMessage, for an existing message id: the service result is returned, and
     * -10 from parsePerformResult leads to a refresh and a repeat of the call.
     */
    public static int performMessage(String sessionKey, String messageId, String cultureId) throws Exception
    {
    	if (cultureId == null || cultureId.length() < 2) cultureId = "en-US";
    	int result = parsePerformResult(ServiceTask.post(
                                             "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                                             "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                                             "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header>" +
                                             "<SecurityHeader xmlns=\"Wallet.SMS.WebService\"><SessionKey>" +
                                             escapeXml(sessionKey) + "</SessionKey></SecurityHeader>" +
                                             "<ParamsHeader><Params><Param Name=\"CultureId\" Value=\"" +
                                             escapeXml(cultureId) + "\" /></Params></ParamsHeader></soap:Header><soap:Body>" +
                                             "<PerformMessage xmlns=\"Wallet.SMS.WebService\"><MessageId>" + escapeXml(messageId) + "</MessageId>" +
                                             "</PerformMessage></soap:Body></soap:Envelope>",
                                             "Wallet.SMS.WebService/PerformMessage",
                                             "/11/Smsservice.asmx"));
    	try {
			if (result == -10) {
				AuthManager.refreshSession();
				result = performMessage(AuthManager.userAuth.sessionKey, messageId, cultureId);
			}
		return result;
		}
		catch (Exception e) {
            throw new Exception(e.getMessage());
        }
	}
    
    /**
     * Posts the delete. On success parseDeleteResult removes the id from the pager's current page;
     * a true result refreshes the session and repeats the delete.
     */
    public static void deleteMessage(String sessionKey, String messageId, MessagePager pager) throws Exception
    {
        try {
        	if (parseDeleteResult(ServiceTask.post(
                                             "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                                             "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                                             "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader " +
                                             "xmlns=\"Wallet.SMS.WebService\"><SessionKey>" +
                                             escapeXml(sessionKey) + "</SessionKey></SecurityHeader></soap:Header><soap:Body>" +
                                             "<DeleteMessage xmlns=\"Wallet.SMS.WebService\"><MessageId>" + escapeXml(messageId) + "</MessageId>" +
                                             "</DeleteMessage></soap:Body></soap:Envelope>",
                                             "Wallet.SMS.WebService/DeleteMessage",
                                             "/11/Smsservice.asmx"), pager, messageId)) {
        		AuthManager.refreshSession();
        		
                deleteMessage(AuthManager.userAuth.sessionKey, messageId, pager);
        	}
        }
        catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Parses the reply. When TextUtil.checkSoapFault returns false for the body, it reads
     * PerformMessageResponse/PerformMessageResult as an int; otherwise it returns -10.
     */
    private static int parsePerformResult(InputStreamReader input) throws Exception
    {
        XmlElement dom;
        XmlElement body;
        XmlElement response;
        XmlParser parser;

        try
        {
            parser = new XmlParser(input);
        }
        catch (XmlParseException xpe)
        {
            // Errors while setting up the parser become plain Exceptions, using the detail text
            // for an XmlParseException and the message for anything else.
            throw new Exception(xpe.getDetail());
        }
        catch (Throwable e)
        {
            throw new Exception(e.getMessage());
        }
        // Errors from parse() itself are not caught here and reach the caller as thrown.
        dom = parser.parse();

        // Only a false result from checkSoapFault, given the body and the expected response name,
        // is read as success.
        if (!TextUtil.checkSoapFault(dom.getChild("soap:Body"), "PerformMessageResponse")) {
        	body = dom.getChild("soap:Body");
        	response = body.getChild("PerformMessageResponse");
        	return response.getChild("PerformMessageResult").getIntValue();
        }
        
        return -10;
    }

    /**
     * Mirrors parsePerformResult for SendMessageResponse/SendMessageResult, returning -10 on a
     * fault.
     */
    private static int parseSendResult(InputStreamReader input) throws Exception
    {
        XmlElement dom;
        XmlElement body;
        XmlElement response;
        XmlParser parser;

        try
        {
            parser = new XmlParser(input);
        }
        catch (XmlParseException xpe)
        {
            throw new Exception(xpe.getDetail());
        }
        catch (Throwable e)
        {
            throw new Exception(e.getMessage());
        }
        dom = parser.parse();

        if (!TextUtil.checkSoapFault(dom.getChild("soap:Body"), "SendMessageResponse")) {
        	body = dom.getChild("soap:Body");
        	response = body.getChild("SendMessageResponse");
        	return response.getChild("SendMessageResult").getIntValue();
        }
        
        return -10;
    }

    /**
     * Returns true only on a SOAP fault, which the caller treats as a signal to retry. The message
     * is then removed from the loaded page; any failure there becomes a "Delete sms error" exception.
     */
    private static boolean parseDeleteResult(InputStreamReader input, MessagePager pager, String messageId) throws Exception
    {
        XmlElement dom;
        XmlParser parser;

        try
        {
            parser = new XmlParser(input);
        }
        catch (XmlParseException xpe)
        {
            throw new Exception(xpe.getDetail());
        }
        catch (Throwable e)
        {
            throw new Exception(e.getMessage());
        }
        dom = parser.parse();

        if (!TextUtil.checkSoapFault(dom.getChild("soap:Body"), "DeleteMessageResponse")) {
        	try {
	        	// Only the page at the pager's current offset is updated, and the local removal
	        	// happens only after the reply showed no fault.
	        	pager.getPage(pager.offset).removeMessage(messageId);
	        	return false;
        	} catch (Throwable e) {
        		throw new Exception("Delete sms error " + e.getMessage());
        	}
        }
        
        return true;
    }

    /**
     * Returns null on a SOAP fault, which the caller treats as a session failure. The text of
     * each child fills the ProfileData field of the same meaning.
     */
    private static ProfileData parseCreateResult(InputStreamReader input) throws Exception
    {
        XmlElement dom;
        XmlElement body;
        XmlElement response;
        XmlParser parser;

        try
        {
            parser = new XmlParser(input);
        }
        catch (XmlParseException xpe)
        {
            throw new Exception(xpe.getDetail());
        }
        catch (Throwable e)
        {
            throw new Exception(e.getMessage());
        }
        dom = parser.parse();

        if (!TextUtil.checkSoapFault(dom.getChild("soap:Body"), "CreateMessageResponse")) {
        	body = dom.getChild("soap:Body");
        	response = body.getChild("CreateMessageResponse");
        	XmlElement result = response.getChild("CreateMessageResult");
			ProfileData message = new ProfileData();
			// Amount, dates and the other fields are kept as the raw text of the matching child,
			// with no conversion.
			message.amount = result.getChild("Amount").getText();
			message.createDate = result.getChild("CreateDate").getText();
			message.currencyId = result.getChild("CurrencyId").getText();
			message.direction = result.getChild("Direction").getText();
			message.messageId = result.getChild("MessageId").getText();
			message.state = result.getChild("MessageState").getText();
			message.text = result.getChild("Text").getText();
			message.phoneNumber = result.getChild("PhoneNumber").getText();
			message.sendDate = result.getChild("SendDate").getText();
			return message;
        }
        
        return null;
    }
    
    /**
     * Fills the page at messages.offset from a GetMessagesByPage reply and returns false, or
     * returns true on a fault so the caller retries.
     */
    private static boolean parseHistoryResult(InputStreamReader input, MessagePager messages, int itemsPerPage) throws Exception
    {
        XmlElement dom;
        XmlElement body;
        XmlElement response;
        XmlParser parser;

        try
        {
            parser = new XmlParser(input);
        }
        catch (XmlParseException xpe)
        {
            throw new Exception(xpe.getDetail());
        }
        catch (Throwable e)
        {
            throw new Exception(e.getMessage());
        }
        dom = parser.parse();

        if (!TextUtil.checkSoapFault(dom.getChild("soap:Body"), "GetMessagesByPageResponse")) {
				XmlElement result;
			   	body = dom.getChild("soap:Body");
				response = body.getChild("GetMessagesByPageResponse");
				result = response.getChild("GetMessagesByPageResult");
        	try {
					// TotalCount goes to messages.size and itemsPerPage becomes the pager's page
					// size; the page's own length comes from the number of Items children.
					messages.size = result.getChild("TotalCount").getIntValue();
					messages.setPageSize(itemsPerPage);
					int index, page = messages.offset;
						
					// With a total of zero the page at offset is neither created nor filled; only
					// size and page size change.
					if (messages.size > 0) {
						// The page is sized to the number of items returned, and the slot index
						// follows document order.
						messages.ensurePage(page, result.getChild("Items").getChildren().size());
						index = 0;
						for (Enumeration items = result.getChild("Items").getChildren().elements(); items.hasMoreElements();) {
							XmlElement item = (XmlElement) items.nextElement();
							String messageId, text, phoneNumber, createDate, sendDate, messageState, amount, currencyId, direction;
							messageId = item.getChild("MessageId").getText();
							text = item.getChild("Text").getText();
							phoneNumber = item.getChild("PhoneNumber").getText();
							createDate = item.getChild("CreateDate").getText();
							sendDate = item.getChild("SendDate").getText();
							messageState = item.getChild("MessageState").getText();
							amount = item.getChild("Amount").getText();
							currencyId = item.getChild("CurrencyId").getText();
							direction = item.getChild("Direction").getText();
							messages.getPage(page)
									.setMessage(index, phoneNumber, text, createDate, messageId, sendDate, messageState, amount, currencyId, direction);
							++index;
						}
					}
	        	} catch (Throwable e) {
	        		// Any Throwable while reading the counts or the items is rewrapped with the
	        		// "Sms history parse error" prefix.
	        		throw new Exception("Sms history parse error " + e.getMessage());
	        	}
	        	return false;
        	}
        
        return true;
    }

    /**
     * Replaces the five XML special characters with entities, so values stay plain text in element
     * content and attribute values. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeXml(String value)
    {
        // Null is passed through, and string concatenation in the callers then writes the four
        // letters null into the envelope.
        if (value == null)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            switch (ch)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
