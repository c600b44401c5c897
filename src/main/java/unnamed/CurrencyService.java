/*
 * Sends SOAP requests to a processing web service to fetch the currency list, set the native
 * currency and read the user's balance, then parses the XML replies into RowTable or Account rows.
 * The currency list is downloaded only when the RMS store "W1_currency" is absent. Every load then
 * reads the list back from that store's first record. Each call treats a SOAP fault as a null
 * parse result, refreshes the session through AuthManager and calls itself again. The static calls
 * do not touch the instance fields, which only hold one form field's metadata.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import main.ServiceTask;
import main.TextUtil;

/**
 * The currency and balance calls of the processing service. An instance is one scalar field of a
 * payment form.
 */
public class CurrencyService
{
	public String sample;
	public String fieldId;
	public String title;
	public int maxLength;
	public int minLength;
	public String defaultValue;
	public String value;

	/**
	 * The empty-string default is overwritten by the argument, so a null defaultValue argument
	 * leaves the field null.
	 */
	public CurrencyService(String sample, String fieldId, int maxLength, int minLength, String title, String defaultValue)
	{
		this.defaultValue = "";
		this.sample = sample;
		this.fieldId = fieldId;
		this.maxLength = maxLength;
		this.minLength = minLength;
		this.title = title;
		this.defaultValue = defaultValue;
	}

	/**
	 * Leaves sample null and both lengths at zero, while defaultValue stays the empty string.
	 */
	public CurrencyService(String fieldId, String title, String value)
	{
		this.defaultValue = "";
		this.fieldId = fieldId;
		this.title = title;
		this.value = value;
	}

	/**
	 * Unlike the other constructors, this one leaves defaultValue null as well.
	 */
	public CurrencyService()
	{
	}

	/**
	 * Any failure to open counts as absent, not only a missing store.
	 */
	private static boolean hasCachedCurrencyList()
	{
		boolean present = true;
		// Opening with create=false throws when the store does not exist.
		try { RecordStore.openRecordStore("W1_currency", false).closeRecordStore(); } catch(Throwable t) { present = false; }
		return present;
	}

	/**
	 * Reads record id 1, which is the id RMS gives the first record added to a freshly created
	 * store. The returned reader wraps the byte array from getRecord, so the store can be closed
	 * before the reader is used.
	 */
	private static InputStreamReader openCurrencyReader() throws Exception
	{
		RecordStore rms;
		try
		{
			rms = RecordStore.openRecordStore("W1_currency", false);
		}
		catch(Throwable t)
		{
			throw new Exception("open currency rms " + t.getMessage());
		}

		byte[] bytesRead;
		InputStreamReader currencyReader = null;
		try
		{
			// Fails early when record 1 does not exist, and this is reported as "read currency
			// list" rather than as an open error.
			rms.getRecordSize(1);
			bytesRead = rms.getRecord(1);
			// Decodes with the platform default encoding, the same one getBytes uses when the
			// record is written.
			currencyReader = new InputStreamReader(new ByteArrayInputStream(bytesRead));
		}
		catch(Throwable t)
		{
			throw new Exception("read currency list " + t.getMessage());
		}
		rms.closeRecordStore();
		return currencyReader;
	}

	/**
	 * Fills the caller's rows, which must not be null; it returns nothing and reports every
	 * failure as a plain Exception.
	 */
	public static void loadCurrencyList(RowTable rows) throws Exception
	{
		// the currency list is downloaded once and cached in RMS
		if(!hasCachedCurrencyList())
		{
			// This request carries no session header, unlike the other two calls.
			InputStreamReader serviceReader = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
					"<soap:Body><GetCurrencyList xmlns=\"Wallet.Processing.WebService\"/>" +
					"</soap:Body></soap:Envelope>", "Wallet.Processing.WebService/GetCurrencyList", "/10/ProcessingService.asmx");
			StringBuffer responseText = new StringBuffer();

			try
			{
				// All three deletes share one try, so a failure on an earlier delete skips the
				// later ones.
				RecordStore.deleteRecordStore("RCurId");
				RecordStore.deleteRecordStore("RCurTitle");
				RecordStore.deleteRecordStore("RCurCode");
			}
			catch(Throwable t){}
			// Removing any leftover store makes the new record below receive id 1, which
			// openCurrencyReader expects.
			try {RecordStore.deleteRecordStore("W1_currency");}catch(Throwable t){}

			RecordStore rms;
			try
			{
				rms = RecordStore.openRecordStore("W1_currency", true);
			}
			catch(Throwable t)
			{
				throw new Exception("SaveCurrency " + t.getMessage());
			}
			try
			{
				int ch;
				// The whole response is buffered as characters before anything is stored; nothing
				// is parsed at this point.
				while((ch = serviceReader.read()) != -1)
				{
					responseText.append((char)ch);
				}
				byte[] currencyBytes = responseText.toString().getBytes();
				rms.addRecord(currencyBytes, 0, currencyBytes.length);
			}
			catch(RecordStoreFullException e)
			{
				// The store is dropped, so the next call downloads the list again.
				try {rms.closeRecordStore(); RecordStore.deleteRecordStore("W1_currency");}catch(Throwable t){}
				throw new Exception("The memory is full! [" + e.getMessage() + "]");
			}
			catch(Throwable t)
			{
				try {rms.closeRecordStore(); RecordStore.deleteRecordStore("W1_currency");}catch(Throwable t2){}
				throw new Exception("currency write error " + t.getMessage());
			}

			// The store is closed only after a successful write, since both failure paths close it
			// themselves.
			rms.closeRecordStore();
		}

		// This runs on every call, so the rows always come from the stored copy, even just after a
		// download. A stored copy that gives no rows, such as a fault, is dropped, so the retry
		// and later calls download the list again.
		RowTable parsedRows = null;
		try { parsedRows = parseCurrencyList(openCurrencyReader(), rows); }
		finally { if (parsedRows == null) try {RecordStore.deleteRecordStore("W1_currency");}catch(Throwable t){} }

		try
		{
			// on a SOAP fault, refresh the session and retry
			if (parsedRows == null)
			{
				// The same rows table is passed to the retry, which first checks for the store
				// again; that store was just deleted by the finally block.
				AuthManager.refreshSession();
				loadCurrencyList(rows);
			}
		}
		catch(Exception e)
		{
			// Only the message is kept, so the original exception type is lost to the caller.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * The currency id and session key are concatenated into the XML as given. A retry uses
	 * AuthManager.userAuth.sessionKey rather than the key passed in.
	 */
	public static Account setNativeCurrency(String sessionKey, String currencyId) throws Exception
	{
		InputStreamReader setNativeCurrencyReader = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<soap:Header><SecurityHeader xmlns=\"Wallet.Processing.WebService\"><SessionKey>" + sessionKey +
				"</SessionKey></SecurityHeader></soap:Header><soap:Body><SetNativeCurrency xmlns=\"Wallet.Processing.WebService\">" +
				"<CurrencyId>" + currencyId + "</CurrencyId></SetNativeCurrency></soap:Body>" + "</soap:Envelope>",
				"Wallet.Processing.WebService/SetNativeCurrency", "/11/ProcessingService.asmx");

		Account parsedBalance = parseSetNativeCurrency(setNativeCurrencyReader);

		try
		{
			if (parsedBalance == null)
			{
				AuthManager.refreshSession();
				parsedBalance = setNativeCurrency(AuthManager.userAuth.sessionKey, currencyId);
			}
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
		return parsedBalance;
	}

	/**
	 * Uses the same fault-and-retry pattern as setNativeCurrency, and the retry reads the
	 * refreshed key from AuthManager.userAuth.
	 */
	public static Account getUserBalance(String sessionKey) throws Exception
	{
		InputStreamReader userBalanceReader = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
				"<soap:Header><SecurityHeader xmlns=\"Wallet.Processing.WebService\"><SessionKey>" + sessionKey +
				"</SessionKey></SecurityHeader></soap:Header>" + "<soap:Body>" + "<GetUserBalance xmlns=\"Wallet.Processing.WebService\" /></soap:Body>" + "</soap:Envelope>",
				"Wallet.Processing.WebService/GetUserBalance", "/11/ProcessingService.asmx");
		Account parsedBalance = parseUserBalance(userBalanceReader);

		try
		{
			if (parsedBalance == null)
			{
				AuthManager.refreshSession();
				parsedBalance = getUserBalance(AuthManager.userAuth.sessionKey);
			}
		}
		catch(Exception e)
		{
			throw new Exception(e.getMessage());
		}
		return parsedBalance;
	}

	/**
	 * Returns null only on a SOAP fault. Otherwise each child of GetCurrencyListResult becomes row
	 * ii in document order. For example, three children give setRowCount(3) and rows 0 to 2, each
	 * filled with CurrencyId, Title and Code. A child missing any of those aborts the whole parse.
	 */
	private static RowTable parseCurrencyList(InputStreamReader reader, RowTable rows) throws Exception
	{
		XmlParser parser;
		try
		{
			parser = new XmlParser(reader);
		}
		catch(XmlParseException e)
		{
			throw new Exception(e.getDetail());
		}
		catch(Throwable t)
		{
			throw new Exception(t.getMessage());
		}
		XmlElement element = parser.parse();
		// The fault check comes before the element path is walked, so a fault reply never reaches
		// the getChild chain below.
		if(TextUtil.checkSoapFault(element.getChild("soap:Body"), "GetCurrencyListResponse")) return null;

		element = element.getChild("soap:Body");
		element = element.getChild("GetCurrencyListResponse");
		element = element.getChild("GetCurrencyListResult");

		try
		{
			rows.setRowCount(element.getChildren().size());
			int ii = 0;
			for (Enumeration e = element.getChildren().elements(); e.hasMoreElements(); ii++)
			{
				final XmlElement xe = (XmlElement) e.nextElement();
				rows.setRow(ii, xe.getChild("CurrencyId").getText(), xe.getChild("Title").getText(), xe.getChild("Code").getText());
			}
		}
		catch(Throwable e)
		{
			throw new Exception("Error parsing currency list " + e.getMessage());
		}
		return rows;
	}

	private static Account parseSetNativeCurrency(InputStreamReader reader) throws Exception
	{
		// This empty Account is handed to parseBalance, which fills it in place and returns it.
		Account accounts = new Account();

		XmlParser parser;
		try
		{
			parser = new XmlParser(reader);
		}
		catch(XmlParseException e)
		{
			throw new Exception(e.getDetail());
		}
		catch(Throwable t)
		{
			throw new Exception(t.getMessage());
		}
		XmlElement element = parser.parse();
		if(TextUtil.checkSoapFault(element.getChild("soap:Body"), "SetNativeCurrencyResponse")) return null;

		element = element.getChild("soap:Body");
		element = element.getChild("SetNativeCurrencyResponse");
		element = element.getChild("SetNativeCurrencyResult");

		accounts = parseBalance(element, accounts);
		return accounts;
	}

	/**
	 * If the result element is null or has no children, the error is swallowed, accountSize stays
	 * 0, and the Account comes back without setRowCount being called.
	 */
	private static Account parseBalance(XmlElement element, Account accounts) throws Exception
	{
		try
		{
			int accountSize = 0;
			try
			{
				if (!element.getChildren().isEmpty())
				{
					accountSize = element.getChildren().size();
				}
			}
			catch (Throwable t)
			{
			}

			if (accountSize > 0)
			{
				accounts.setRowCount(element.getChildren().size());
				int ii = 0;
				for (Enumeration e = element.getChildren().elements(); e.hasMoreElements(); ii++)
				{
					final XmlElement xe = (XmlElement) e.nextElement();
					boolean nativeFlag = false;
					try
					{
						// IsNative is optional: a missing element or any text other than exactly
						// "true" leaves the flag false.
						if (xe.getChild("IsNative").getText().equals("true")) nativeFlag = true;
					}
					catch(Throwable t){}

					// The server CurrencyId is mapped back to a key through Session.getCurrencies().
					// Every other field is required, and a missing one aborts the parse.
					accounts.setRow(ii, Session.getCurrencies().findKeyByValue(xe.getChild("CurrencyId").getText()),
							xe.getChild("Amount").getText(), xe.getChild("Overdraft").getText(), xe.getChild("HoldAmount").getText(),
							xe.getChild("SafeAmount").getText(), xe.getChild("VisibilityType").getText(), nativeFlag);
				}
			}
		}
		catch(Throwable t)
		{
			throw new Exception("Error parsing balance " + t.getMessage());
		}
		return accounts;
	}

	/**
	 * Walks the GetUserBalance response path and then shares parseBalance with the native-currency
	 * call.
	 */
	private static Account parseUserBalance(InputStreamReader reader) throws Exception
	{
		Account accounts = new Account();

		XmlParser parser;
		try
		{
			parser = new XmlParser(reader);
		}
		catch(XmlParseException e)
		{
			throw new Exception(e.getDetail());
		}
		catch(Throwable t)
		{
			throw new Exception(t.getMessage());
		}
		XmlElement element = parser.parse();
		if(TextUtil.checkSoapFault(element.getChild("soap:Body"), "GetUserBalanceResponse")) return null;

		element = element.getChild("soap:Body");
		element = element.getChild("GetUserBalanceResponse");
		element = element.getChild("GetUserBalanceResult");

		accounts = parseBalance(element, accounts);
		return accounts;
	}
}
