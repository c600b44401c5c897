/*
 * Keeps the signed-in user's descriptor and the current captcha in static fields that the methods
 * share. The user id, password and login are stored as records 1, 2 and 3 of the "W1_auth" record
 * store. login and refreshSession replace userAuth with what WalletService.getSessionTicket
 * returns. Registration, password change and the reminder check their input and then hand off to
 * WalletService. expireSessionKey posts a SOAP request to the security service and ignores any
 * failure.
 */
package unnamed;

import java.io.OutputStreamWriter;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class AuthManager
{
	/**
	 * Starts null, and saveUserData and expireSessionKey read its fields, so loadUserData, login
	 * or register must set it before they run.
	 */
	public static Descriptor userAuth = null;
	public static UserPicture captcha = new UserPicture();
	/** Set by refreshSession until the next reply is checked: a session fault then is final. */
	public static boolean refreshed = false;
	
	public static void
	saveUserData() throws Exception
	{
		RecordStore store;
		try
		{
			store = RecordStore.openRecordStore("W1_auth", true);
		}
		catch (Exception e1)
		{
			throw new Exception("saveUserData " + e1.getMessage());
		}
		// If any of records 1 to 3 is missing, getRecordSize throws InvalidRecordIDException and
		// all three values are appended instead. In a new store the addRecord calls receive ids 1,
		// 2 and 3 in call order, which is the order loadUserData reads them in.
		try
		{
			// probing the records: a missing one means they have to be added
			store.getRecordSize(1);
			store.getRecordSize(2);
			store.getRecordSize(3);
			
			byte[] userIdBytes = userAuth.userId.getBytes();
			byte[] passwordBytes = userAuth.password.getBytes();
			byte[] loginBytes = userAuth.login.getBytes();
			
			// An error here is caught again by the outer catch below, so its message comes out
			// doubly prefixed, e.g. "SetUserData SetUserData update error ...".
			try
			{
				store.setRecord(1, userIdBytes, 0, userIdBytes.length);
				store.setRecord(2, passwordBytes, 0, passwordBytes.length);
				store.setRecord(3, loginBytes, 0, loginBytes.length);
			}
			catch (Exception e2)
			{
				throw new Exception("SetUserData update error " + e2.getMessage());
			}
		}
		catch (InvalidRecordIDException e)
		{
			byte[] userIdBytes = userAuth.userId.getBytes();
			byte[] passwordBytes = userAuth.password.getBytes();
			byte[] loginBytes = userAuth.login.getBytes();
			
			// Exceptions thrown from this catch block are not wrapped by the sibling catch below,
			// so "Memory is full!" reaches the caller as it is.
			try
			{
				store.addRecord(userIdBytes, 0, userIdBytes.length);
				store.addRecord(passwordBytes, 0, passwordBytes.length);
				store.addRecord(loginBytes, 0, loginBytes.length);
			}
			catch (RecordStoreFullException e2)
			{
				throw new Exception("Memory is full! " + e2.getMessage());
			}
			catch (Exception e2)
			{
				throw new Exception("SetUserData insert error " + e2.getMessage());
			}
		}
		catch (Exception e)
		{
			throw new Exception("SetUserData " + e.getMessage());
		}
		finally
		{
			store.closeRecordStore();
		}
	}
	
	public static boolean
	loadUserData()
	{
		boolean exist;
		RecordStore store = null;
		Descriptor result = new Descriptor();
		try
		{
			// Opened without creating it, so a missing store yields false instead of an empty
			// store.
			store = RecordStore.openRecordStore("W1_auth", false);
			exist = true;
		}
		catch (Throwable e1)
		{
			exist = false;
		}
		if (exist)
		{
			try
			{
				byte[] userIdBytes = new byte[store.getRecordSize(1)];
				byte[] passwordBytes = new byte[store.getRecordSize(2)];
				byte[] loginBytes = new byte[store.getRecordSize(3)];
				
				store.getRecord(1, userIdBytes, 0);
				store.getRecord(2, passwordBytes, 0);
				store.getRecord(3, loginBytes, 0);
				
				result.userId = new String(userIdBytes);
				result.password = new String(passwordBytes);
				result.login = new String(loginBytes);
			}
			catch (Throwable e2)
			{
				// A failed read still reaches the assignment below, leaving userAuth with whatever
				// fields were set before the failure.
				exist = false;
			}
			try
			{
				store.closeRecordStore();
			}
			catch (Throwable e3)
			{
			}
		}
		// Replaced even when false is returned, so after a failed load userAuth is a non-null,
		// empty descriptor.
		userAuth = result;
		
		return exist;
	}
	
	public static void
	login(final String login, final String password) throws Exception
	{
		if (login.length() == 0)
		{
			throw new Exception(Localization.translate("error_NotValidLogin"));
		}
			
		if (password.length() == 0)
		{
			throw new Exception(Localization.translate("error_NotValidPassword"));
		}
		userAuth = new Descriptor(login, password);
		// If getSessionTicket throws, userAuth keeps the descriptor built from the input, which
		// has no ticket.
		userAuth = WalletService.getSessionTicket(userAuth);
	}
	
    public static void
    refreshSession() throws Exception
    {
		userAuth = WalletService.getSessionTicket(userAuth);
		// Set only after getSessionTicket returns, so a failed refresh leaves the flag unchanged.
		refreshed = true;
    }
	
    public static void
    refreshCaptcha() throws Exception
    {
		captcha = WalletService.getCaptcha(captcha);
    }
	
	public static void
	register(String phone, String captchaId, String captchaCode) throws Exception
	{
		if (captchaCode.length() == 0)
		{
			throw new Exception(Localization.translate("error_Captcha"));
		}
        // Any earlier descriptor is dropped before registerUser runs, even if registration then
        // fails.
        userAuth = new Descriptor();
		WalletService.registerUser(phone, captchaId, captchaCode, userAuth);
	}
	
	public static void
	changePassword(String currentPassword, String newPassword) throws Exception
	{
		WalletService.changePassword(currentPassword, newPassword, userAuth);
	}
	
	public static void
	remindPassword(String login, String captchaId, String captchaCode) throws Exception
	{
		if (login.length() == 0)
		{
			throw new Exception(Localization.translate("error_NotValidLogin"));
		}
		if (captchaCode.length() == 0)
		{
			throw new Exception(Localization.translate("error_Captcha"));
		}
		WalletService.remindPassword(login, captchaId, captchaCode);
	}
	
	public static void
	expireSessionKey()
	{
		// With no session key there is nothing to expire, so no request is sent.
		if (userAuth.sessionKey == null)
		{
			return;
		}
		// tells the security service that the current session key is no longer valid
		final String service = "SetSessionKeyExpired";
		final String uri = "Wallet.Security.WebService";
		final String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope " +
		"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
		"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + service + " xmlns=\"" + uri + "\">" +
		"<SessionKey>" + userAuth.sessionKey + "</SessionKey></" + service + "></soap:Body></soap:Envelope>";
		final String path = "/10/SecurityService.asmx";
		final String method = uri + "/" + service;
		// Failures in connecting, writing or reading the reply are swallowed, so the caller cannot
		// tell whether the key was expired.
		try
		{
			// The base address comes from the "wallet.url" system property when set, otherwise
			// from the default, and the service path is appended to it.
			final String url = System.getProperty("wallet.url", "https://services.payments.example") + path;
			final HttpConnection http = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			http.setRequestMethod(HttpConnection.POST);
			http.setRequestProperty("Content-Type", "text/xml; charset=utf-8 ");
			http.setRequestProperty("SOAPAction", method);
			final OutputStreamWriter outputstreamwriter = new OutputStreamWriter(http.openOutputStream(), "UTF-8");
			outputstreamwriter.write(request);
			outputstreamwriter.flush();
			outputstreamwriter.close();
			// the request goes out when its reply is asked for
			http.getResponseCode();
			http.close();
		}
		catch (Exception e)
		{
		}
	}
}
