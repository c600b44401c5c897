package unnamed;

import java.io.OutputStreamWriter;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class AuthManager
{
	public static Descriptor userAuth = null;
	public static UserPicture settings = new UserPicture();
	/** Set by refreshSession until the next reply is checked: a session fault then is final. */
	public static boolean refreshed = false;
	
	public static void
	saveUserData()
	{
		try
		{
			RecordStore store;
			try
			{
				store = RecordStore.openRecordStore("W1_auth", true);
			}
			catch (Exception e1)
			{
				throw new Exception(new StringBuffer().append("saveUserData ").append(
						e1.getMessage()).toString());
			}
			try
			{
				// probing the records: a missing one means they have to be added
				store.getRecordSize(1);
				store.getRecordSize(2);
				store.getRecordSize(3);
				
				byte[] data1 = userAuth.userId.getBytes();
				byte[] data2 = userAuth.password.getBytes();
				byte[] data3 = userAuth.login.getBytes();
				
				try
				{
					store.setRecord(1, data1, 0, data1.length);
					store.setRecord(2, data2, 0, data2.length);
					store.setRecord(3, data3, 0, data3.length);
				}
				catch (Exception e2)
				{
					throw new Exception(new StringBuffer().append("SetUserData update error ").append(
							e2.getMessage()).toString());
				}
			}
			catch (InvalidRecordIDException e)
			{
				byte[] data1 = userAuth.userId.getBytes();
				byte[] data2 = userAuth.password.getBytes();
				byte[] data3 = userAuth.login.getBytes();
				
				try
				{
					store.addRecord(data1, 0, data1.length);
					store.addRecord(data2, 0, data2.length);
					store.addRecord(data3, 0, data3.length);
				}
				catch (RecordStoreFullException e2)
				{
					throw new Exception(new StringBuffer().append("Memory is full! ").append(
							e2.getMessage()).toString());
				}
				catch (Exception e2)
				{
					throw new Exception(new StringBuffer().append("SetUserData insert error ").append(
							e2.getMessage()).toString());
				}
			}
			catch (Exception e)
			{
				throw new Exception(new StringBuffer().append("SetUserData ").append(e.getMessage()).toString());
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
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
				byte[] data1 = new byte[store.getRecordSize(1)];
				byte[] data2 = new byte[store.getRecordSize(2)];
				byte[] data3 = new byte[store.getRecordSize(3)];
				
				store.getRecord(1, data1, 0);
				store.getRecord(2, data2, 0);
				store.getRecord(3, data3, 0);
				
				result.userId = new String(data1);
				result.password = new String(data2);
				result.login = new String(data3);
			}
			catch (Throwable e2)
			{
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
		userAuth = result;
		
		return exist;
	}
	
	public static void
	login(final String login, final String phonepassword)
	{
		try
		{
			if (login.length() == 0)
			{
				throw new Exception(Localization.translate("error_NotValidLogin"));
			}
			
			if (phonepassword.length() == 0)
			{
				throw new Exception(Localization.translate("error_NotValidPassword"));
			}
			userAuth = new Descriptor(login, phonepassword);
			userAuth = WalletService.getSessionTicket(userAuth);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
    public static void
    refreshSession()
    {
		try
		{
			userAuth = WalletService.getSessionTicket(userAuth);
			refreshed = true;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
    }
	
    public static void
    refreshSettings()
    {
		try
		{
			settings = WalletService.getCaptcha(settings);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
    }
	
	public static void
	register(String phonepassword, String password, String captcha)
	{
		try
		{
			if (captcha.length() == 0)
			{
				throw new Exception(Localization.translate("error_Captcha"));
			}
            userAuth = new Descriptor();
			WalletService.registerUser(phonepassword, password, captcha, userAuth);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
	public static void
	fillCredentials(String phone, String password)
	{
		Descriptor user = userAuth;
		try
		{
			WalletService.changePassword(phone, password, user);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
	public static void
	loginWithCaptcha(String phone, String password, String captcha)
	{
		try
		{
			if (phone.length() == 0)
			{
				throw new Exception(Localization.translate("error_NotValidLogin"));
			}
			if (captcha.length() == 0)
			{
				throw new Exception(Localization.translate("error_Captcha"));
			}
			WalletService.remindPassword(phone, password, captcha);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
	public static void
	expireSessionKey()
	{
		if (userAuth.sessionKey == null)
		{
			return;
		}
		// tells the security service that the current session key is no longer valid
		Descriptor auth = userAuth;
		final String service = "SetSessionKeyExpired";
		final String uri = "Wallet.Security.WebService";
		final String request = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope " +
		"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
		"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + service + " xmlns=\"" + uri + "\">" +
		"<SessionKey>").append(auth.sessionKey).append("</SessionKey></" + service + "></soap:Body></soap:Envelope>").toString();
		final String path = "/10/SecurityService.asmx";
		final String method = uri + "/" + service;
		String postData = request;
		try
		{
			final String url = new StringBuffer().append(System.getProperty("wallet.url", "https://services.payments.example")).append(path).toString();
			final HttpConnection http = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			http.setRequestMethod(HttpConnection.POST);
			http.setRequestProperty("Content-Type", "text/xml; charset=utf-8 ");
			http.setRequestProperty("SOAPAction", method);
			final OutputStreamWriter outputstreamwriter = new OutputStreamWriter(http.openOutputStream(), "UTF-8");
			outputstreamwriter.write(postData);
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
	
	// rethrows any throwable without having to declare checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException
	sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
