/*
 * Builds SOAP requests for the wallet's security and registration web services, posts them through
 * ServiceTask.post, and turns each XML reply into values on the caller's Descriptor or
 * UserPicture. Each public method assembles an envelope string and posts it with a SOAPAction and
 * a service path. It then hands the reply stream to a private parser, which checks the body with
 * TextUtil.checkSoapFault and copies fields out only when that call returns false. changePassword
 * relies on getSessionTicket having run first, because it reads the sessionKey and userId that
 * parseSessionTicket writes into the Descriptor.
 */
package unnamed;

import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

import main.ServiceTask;
import main.TextUtil;

public class WalletService {
	/**
	 * Plain holders for the values given to the second constructor; none of the static methods
	 * below read or write them.
	 */
	public String indent, name, scheme;
	public int mode;
	public Image info;
	public WalletService(){}
	/**
	 * Both strings are trimmed, so a null i_indent or i_name throws NullPointerException here
	 * instead of being stored.
	 */
	public WalletService(String i_indent, String i_name, int i_mode, Image i_info){
		indent = i_indent.trim();
		name = i_name.trim();
		mode = i_mode;
		info = i_info;
	}
	
	/**
	 * Rejects an empty password before any request is built, so an empty desc.password aborts
	 * getSessionTicket without network traffic.
	 */
	private static String encodePassword(String password) throws Exception{
		// A null password throws NullPointerException from equals rather than the empty-password
		// exception.
		if (!password.equals(""))
			return TextUtil.digest(password, "base64");
		else throw new Exception("Empty password!");
	}
	
	// Escapes markup characters of user input placed into a SOAP body
	private static String escapeXml(String value){
		// A null value is passed through as null rather than turned into an empty string.
		if (value == null)
			return null;
		StringBuffer escaped = new StringBuffer();
		// Each character is copied on its own, and only the four listed characters are replaced.
		// For example, a<b&c becomes a&lt;b&amp;c.
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			if (c == '&') escaped.append("&amp;");
			else if (c == '<') escaped.append("&lt;");
			else if (c == '>') escaped.append("&gt;");
			else if (c == '"') escaped.append("&quot;");
			else escaped.append(c);
		}
		return escaped.toString();
	}
	
	/**
	 * Changes the password in two steps: a local check against the password cached in
	 * sessionTicket, then a SetUserPassword call authenticated by sessionTicket.sessionKey in the
	 * SOAP header.
	 */
	public static void changePassword(final String currentPassword, final String newPassword, final Descriptor sessionTicket) throws Exception{
		// The comparison uses the plain-text password kept in the Descriptor, so a mismatch is
		// rejected before any request is sent. That exception is thrown outside the try and keeps
		// its own message.
		if (sessionTicket.password.equals(currentPassword)){
			// The new password is salted with sessionTicket.userId, which parseSessionTicket fills
			// with the SessionUserId. The result is digest(userId + raw digest of the new password)
			// in base64, while the old password goes through encodePassword as a plain base64
			// digest, so the two fields use different formats.
			String newPasswordHash = TextUtil.digest(
			    sessionTicket.userId + TextUtil.digest(newPassword, "bin"),
			    "base64"
			);

			// Any failure inside, whether from building, posting or parsing, is rethrown as a
			// plain Exception that carries only the original message.
			try{
    			if (isSetUserPasswordResponse(
    				ServiceTask.post(
        				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
        	        		"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
        	        			"<soap:Header>"+
        	        				"<SecurityHeader xmlns=\"Wallet.Security.WebService\">"+
        	        					"<SessionKey>"+sessionTicket.sessionKey+"</SessionKey>"+
        	        				"</SecurityHeader>"+
        	        			"</soap:Header>"+
        	        			"<soap:Body>"+
        	        				"<SetUserPassword xmlns=\"Wallet.Security.WebService\">"+
        	        					"<OldPassword>"+encodePassword(currentPassword)+"</OldPassword>"+
        	        					"<NewPassword>"+newPasswordHash+"</NewPassword>"+
        	        				"</SetUserPassword>"+
        	        			"</soap:Body>"+
        	        		"</soap:Envelope>",
        	        	    "Wallet.Security.WebService/SetUserPassword",
        	        	    "/10/SecurityService.asmx"
    				)
    			)) {
    				// refresh the session and retry the request
    				AuthManager.refreshSession();
    				// The retry reuses the same arguments and the same sessionTicket object. The
    				// cached password is replaced with newPassword only on the branch where
    				// checkSoapFault returned false.
    				changePassword(currentPassword, newPassword, sessionTicket);
    			}
    			else sessionTicket.password = newPassword;
			}
        	catch (Exception e) { throw new Exception(e.getMessage()); }
		} else throw new Exception("Wrong current password!");
	}
	
	/**
	 * Sends a RemindPassword request with the login and the captcha pair obtained from getCaptcha.
	 * It needs no session key in the header. A null login throws NullPointerException from equals.
	 */
	public static void remindPassword(final String login, final String captchaId, final String captchaCode) throws Exception{
		if (!login.equals(""))
		{
    		try{
    			if (isRemindPasswordResponse(
    				ServiceTask.post(
    					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
							"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
								"<soap:Body>"+
									"<RemindPassword xmlns=\"Wallet.Security.WebService\">"+
										"<Login>"+escapeXml(login)+"</Login>"+
										"<CaptchaId>"+escapeXml(captchaId)+"</CaptchaId>"+
										"<CaptchaCode>"+escapeXml(captchaCode)+"</CaptchaCode>"+
									"</RemindPassword>"+
								"</soap:Body>"+
							"</soap:Envelope>",
							"Wallet.Security.WebService/RemindPassword",
							"/10/SecurityService.asmx"
    				)
    			)) {
    				// When checkSoapFault returns true, the session is refreshed and the whole
    				// request is repeated. Otherwise the method returns with nothing stored.
    				AuthManager.refreshSession();
    				remindPassword(login, captchaId, captchaCode);
    			}
    		}
        	catch (Exception e){ throw new Exception(e.getMessage()); }
		} else throw new Exception("Empty login!");
	}
	
	/**
	 * Logs in with desc.login and desc.password and fills desc from the reply. It returns desc
	 * itself, or null when parseSessionTicket finds a fault.
	 */
	public static Descriptor getSessionTicket(final Descriptor desc) throws Exception{
		DeviceInfo device = new DeviceInfo();
		// The client id and the device parameters below are fixed parts of the login request, read
		// from a new DeviceInfo on each call.
		final String clientId = "w1_java";
		String clientParams = "<Params>"+
				"<Param Name=\"ClientIMEI\"  Value=\""+device.imei+"\"/>"+
				"<Param Name=\"ClientPlatform\"  Value=\""+device.platform+"\"/>"+
				"<Param Name=\"ClientResolutionX\" Value =\""+device.resolutionX+"\"/>"+
				"<Param Name=\"ClientResolutionY\" Value =\""+device.resolutionY+"\"/>"+						  
				"</Params>";
        return parseSessionTicket(desc,
            ServiceTask.post(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
        	        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"+ 
        	        	"<soap:Body>"+
        	        		"<GetSessionTicket xmlns=\"Wallet.Security.WebService\">"+
        	        			"<Login>"+escapeXml(desc.login)+"</Login>"+
        	        			"<LoginType>Auto</LoginType>"+
        	        			"<Password>"+encodePassword(desc.password)+"</Password>"+
        	        			"<ClientId>"+clientId+"</ClientId>"+
        	        			clientParams+
        	        		"</GetSessionTicket>"+
        	        	"</soap:Body>"+
        	        "</soap:Envelope>",
        	    "Wallet.Security.WebService/GetSessionTicket",
        	    "/10/SecurityService.asmx"
            )
        );
	}
	
	/**
	 * Registers a user whose messages are delivered by SMS to target. The captcha pair must come
	 * from an earlier getCaptcha call.
	 */
	public static Descriptor registerUser(final String target, final String captchaId, final String captchaCode, final Descriptor desc) throws Exception{
		if (!target.equals("")){
			// parseRegisterUser writes into desc and returns that same object on success.
			Descriptor registered = parseRegisterUser(
			    ServiceTask.post(
    				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
    					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"+ 
    						"<soap:Body>"+
    							"<RegisterUser xmlns=\"Wallet.Registration.WebService\">"+
    								"<RegistratorId>w1</RegistratorId>"+
    								"<MessageDeliveryMethod>SMS</MessageDeliveryMethod>"+
    								"<MessageTarget>"+escapeXml(target)+"</MessageTarget>"+
    								"<CaptchaId>"+escapeXml(captchaId)+"</CaptchaId>"+
    								"<CaptchaCode>"+escapeXml(captchaCode)+"</CaptchaCode>"+
    							"</RegisterUser>"+
    						"</soap:Body>"+
    					"</soap:Envelope>",
    				"Wallet.Registration.WebService/RegisterUser",
    				"/10/RegistrationService.asmx"
			    ),
    			desc
			);
			// The login is set only after a successful parse. desc.userId then holds the
			// RegisterUserResult text.
			registered.login = target;
			return registered;
		}
		else throw new Exception("Emtpy registration field!");
	}
	
	/**
	 * Fills userPicture with a new captcha id and image. Two requests are made: the SOAP call for
	 * the id and URL, then ServiceTask.fetchImage for the picture.
	 */
	public static UserPicture getCaptcha(final UserPicture userPicture) throws Exception{
		// The requested size follows the screen. Width is the full resolutionX, and height is a
		// third of resolutionY by integer division, so 320 becomes 106.
		DeviceInfo device = new DeviceInfo();
		// The parse result is discarded. On a fault userPicture keeps whatever captchaId and
		// imageUrl it already had, and the image is fetched from that imageUrl.
		parseCaptcha(
            ServiceTask.post(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"+
						"<soap:Body>"+
							"<GetCaptcha xmlns=\"Wallet.Security.WebService\">"+
								"<Width>"+device.resolutionX+"</Width>"+
								"<Height>"+(device.resolutionY/3)+"</Height>"+
							"</GetCaptcha>"+
						"</soap:Body>"+
					"</soap:Envelope>",
				"Wallet.Security.WebService/GetCaptcha",
				"/10/SecurityService.asmx"
				),
				userPicture
			);
		// userPicture.imageUrl holds the ImageUrl from the reply, so the image is loaded in a second
		// request.
		userPicture.image = ServiceTask.fetchImage(userPicture.imageUrl);
		return userPicture;
	}
	
	/**
	 * Stores the RegisterUserResult text in desc.userId, or returns null when checkSoapFault
	 * returns true.
	 */
	private static Descriptor parseRegisterUser(InputStreamReader stream, Descriptor desc)
	throws Exception{
        XmlParser parser;
		// Only creating the parser is wrapped. An XmlParseException is reported through its
		// getDetail text and any other Throwable through its message, while errors from parse()
		// below propagate unchanged. The other four parsers share this pattern.
		try { parser = new XmlParser(stream); }
		catch (XmlParseException e){ throw new Exception(e.getDetail()); }
		catch (Throwable e) { throw new Exception(e.getMessage()); }
		
		XmlElement envelope = parser.parse();
		if(!TextUtil.checkSoapFault(
				envelope.getChild("soap:Body"), "RegisterUserResponse"))
			desc.userId = envelope.getChild("soap:Body").getChild("RegisterUserResponse").getChild("RegisterUserResult").getText();
        else return null;
		return desc;
	}
	
	/**
	 * Copies CaptchaId and ImageUrl from GetCaptchaResult into userPicture and returns it, or
	 * returns null without touching userPicture on a fault.
	 */
	private static UserPicture parseCaptcha(InputStreamReader stream, UserPicture userPicture)
	throws Exception{
        XmlParser parser;
		try { parser = new XmlParser(stream); }
		catch (XmlParseException e){ throw new Exception(e.getDetail()); }
		catch (Throwable e) { throw new Exception(e.getMessage()); }
		
		XmlElement envelope = parser.parse();
		if (!TextUtil.checkSoapFault(
				envelope.getChild("soap:Body"), "GetCaptchaResponse"))
		{
			// captchaId receives the CaptchaId, which is later sent back with the code the user types.
			userPicture.captchaId = envelope.getChild("soap:Body").getChild("GetCaptchaResponse").getChild("GetCaptchaResult").getChild("CaptchaId").getText();
			userPicture.imageUrl = envelope.getChild("soap:Body").getChild("GetCaptchaResponse").getChild("GetCaptchaResult").getChild("ImageUrl").getText();
		}
		else return null;
		return userPicture;
	}
	
	/**
	 * Returns the result of TextUtil.checkSoapFault unchanged. remindPassword treats true as the
	 * case that needs a session refresh and a retry.
	 */
	private static boolean isRemindPasswordResponse(InputStreamReader stream)
	throws Exception{
        XmlParser parser;
		try { parser = new XmlParser(stream); }
		catch (XmlParseException e){ throw new Exception(e.getDetail()); }
		catch (Throwable e) { throw new Exception(e.getMessage()); }
		
		XmlElement envelope = parser.parse();
		return TextUtil.checkSoapFault(
			envelope.getChild("soap:Body"),
			"RemindPasswordResponse"
		);
	}

	/**
	 * Same check as isRemindPasswordResponse for the SetUserPasswordResponse element. Its true
	 * result drives the retry in changePassword.
	 */
	private static boolean isSetUserPasswordResponse(InputStreamReader stream)
	throws Exception{
        XmlParser parser;
		try { parser = new XmlParser(stream); }
		catch (XmlParseException e){ throw new Exception(e.getDetail()); }
		catch (Throwable e) { throw new Exception(e.getMessage()); }
		
		XmlElement envelope = parser.parse();
		return TextUtil.checkSoapFault(
			envelope.getChild("soap:Body"),
			"SetUserPasswordResponse"
		);
	}
	
	/**
	 * Reads GetSessionTicketResult into desc. desc.info must already be set, because the three
	 * version fields are assigned into it, and a null info throws NullPointerException.
	 */
	private static Descriptor parseSessionTicket(Descriptor desc, InputStreamReader stream)
	throws Exception{
        XmlParser parser;
		try { parser = new XmlParser(stream); }
		catch (XmlParseException e){ throw new Exception(e.getDetail()); }
		catch (Throwable e) { throw new Exception(e.getMessage()); }
		
		XmlElement envelope = parser.parse();
		// On a fault nothing in desc is changed and null is returned, so getSessionTicket callers
		// must check for null.
		if (!TextUtil.checkSoapFault(envelope.getChild("soap:Body"), "GetSessionTicketResponse"))
		{
			// userId becomes the SessionUserId, which changePassword later uses as a salt.
			desc.userId = envelope.getChild("soap:Body").getChild("GetSessionTicketResponse").getChild("GetSessionTicketResult").getChild("SessionUserId").getText();
			// The three ClientApplicationInfo values are copied as text, and no comparison with
			// the running version is made here.
			desc.info.currentVersion	= envelope.getChild("soap:Body").getChild("GetSessionTicketResponse").getChild("GetSessionTicketResult").getChild("ClientApplicationInfo").getChild("CurrentVersion").getText();
			desc.info.possibleVersion	= envelope.getChild("soap:Body").getChild("GetSessionTicketResponse").getChild("GetSessionTicketResult").getChild("ClientApplicationInfo").getChild("PossibleVersion").getText();
			desc.info.updateUrl			= envelope.getChild("soap:Body").getChild("GetSessionTicketResponse").getChild("GetSessionTicketResult").getChild("ClientApplicationInfo").getChild("UpdateUrl").getText();
			// sessionKey becomes the SessionKey that authenticated calls place in the SecurityHeader.
			desc.sessionKey = envelope.getChild("soap:Body").getChild("GetSessionTicketResponse").getChild("GetSessionTicketResult").getChild("SessionKey").getText();
		}
		else return null;
		return desc;
	}
}
