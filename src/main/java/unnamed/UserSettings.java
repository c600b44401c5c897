/*
 * Keeps the user's display and notification preferences and stores them in the RMS record store
 * "W1_settings", one record per setting, each holding decimal text. save writes all fourteen
 * records: it overwrites them in place when ids 1 to 14 all exist, and otherwise recreates the
 * store and appends them in order. load reads them back into this object; records 1 to 3 are
 * required, and each later record falls back to a default. Both methods open the store themselves
 * and close it in finally, so no store handle is kept between calls.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class UserSettings
{
	/**
	 * The initializers and the constructor give a fresh object its values; load then replaces each
	 * field, either from the store or with its fallback.
	 */
	public boolean byDate = false;
	/**
	 * secondary and pin have no accessor in this class; they only move between the store and these
	 * fields.
	 */
	private boolean secondary = false;
	/**
	 * Kept as text: load copies record 2 unparsed, and save writes it back unchanged.
	 */
	public String pageSize = "10";
	private String pin = "0";
	/**
	 * -1 is also the value load uses when record 6 is missing or is not a number.
	 */
	public int languageIndex = -1;
	public boolean saveProviders;
	public boolean autoRefresh;
	public boolean hiddenStatus;
	public boolean ascending;
	public boolean notifyIncoming;
	public boolean notifyOutgoing;
	public boolean notifyChanges;
	public boolean newOnly;
	public boolean filterOn;

	public UserSettings()
	{
		this.ascending = true;
		this.notifyIncoming = false;
		this.notifyOutgoing = false;
		this.notifyChanges = false;
		this.newOnly = true;
		this.filterOn = false;

		this.saveProviders = true;
		this.autoRefresh = true;
		this.hiddenStatus = false;
	}

	/**
	 * Record ids and their order are fixed by the add order below; save and load must keep the
	 * same mapping: 1 byDate, 2 pageSize, 3 ascending, 4 secondary, 5 pin, 6 languageIndex, 7
	 * saveProviders, 8 autoRefresh, 9 hiddenStatus, 10 notifyIncoming, 11 notifyOutgoing, 12
	 * notifyChanges, 13 newOnly, 14 filterOn.
	 */
	public final void save() throws Exception
	{
		RecordStore rs = null;

		try
		{
			// The store is created if absent, so the first save makes it; if opening fails, the
			// error is rethrown with a "SetUserSettings " prefix before anything is written.
			rs = RecordStore.openRecordStore("W1_settings", true);
		}
		catch (Exception e)
		{
			throw new Exception("SetUserSettings " + e.getMessage());
		}

		// Each boolean is stored as the text of 0 or 1; for example, true becomes "1", a single
		// byte.
		int byDateFlag = 0;
        int secondaryFlag = 0;
        int saveProvidersFlag = 0;
        int autoRefreshFlag = 0;
        int hiddenStatusFlag = 0;
        int notifyIncomingFlag = 0;
        int ascendingFlag = 0;
        int notifyOutgoingFlag = 0;
        int notifyChangesFlag = 0;
        int newOnlyFlag = 0;
        int filterOnFlag = 0;
        
        if (secondary)
        {
            secondaryFlag = 1;        
        }
        
        if (byDate)
        {
            byDateFlag = 1;        
        }
        
        if(saveProviders)
        {
            saveProvidersFlag = 1;    
        }
        
        if(autoRefresh)
        {
            autoRefreshFlag = 1;    
        }
        if (hiddenStatus)
        {
            hiddenStatusFlag = 1;    
        }
        
		if (notifyIncoming) {
			notifyIncomingFlag = 1;
		}

		if (ascending) {
			ascendingFlag = 1;
		}

		if (notifyOutgoing) {
			notifyOutgoingFlag = 1;
		}

		if (notifyChanges) {
			notifyChangesFlag = 1;
		}

		if (newOnly) {
			newOnlyFlag = 1;
		}

		if (filterOn) {
			filterOnFlag = 1;
		}

        try
        {
			// These calls serve only as existence probes: the first absent id throws
			// InvalidRecordIDException, which sends control to the rebuild branch. For example, a
			// store holding ids 1 to 9 fails at id 10, and nothing is overwritten.
			rs.getRecordSize(1);
			rs.getRecordSize(2);
			rs.getRecordSize(3);
			rs.getRecordSize(4);
			rs.getRecordSize(5);
			rs.getRecordSize(6);
			rs.getRecordSize(7);
			rs.getRecordSize(8);
			rs.getRecordSize(9);
			rs.getRecordSize(10);
			rs.getRecordSize(11);
			rs.getRecordSize(12);
			rs.getRecordSize(13);
			rs.getRecordSize(14);

			byte[] byDateBytes = String.valueOf(byDateFlag).getBytes();
			// String.valueOf passes pageSize and pin through unchanged, except that null becomes
			// the text "null"; getBytes uses the default encoding, which is also the one load's
			// new String(byte[]) decodes with.
			byte[] pageSizeBytes = String.valueOf(pageSize).getBytes();
			byte[] secondaryBytes = String.valueOf(secondaryFlag).getBytes();

			byte[] pinBytes = String.valueOf(pin).getBytes();
			byte[] languageIndexBytes = String.valueOf(languageIndex).getBytes();
			byte[] autoRefreshBytes = String.valueOf(autoRefreshFlag).getBytes();
			byte[] saveProvidersBytes = String.valueOf(saveProvidersFlag).getBytes();
			byte[] hiddenStatusBytes = String.valueOf(hiddenStatusFlag).getBytes();
			byte[] ascendingBytes = String.valueOf(ascendingFlag).getBytes();
			byte[] notifyIncomingBytes = String.valueOf(notifyIncomingFlag).getBytes();
			byte[] notifyOutgoingBytes = String.valueOf(notifyOutgoingFlag).getBytes();
			byte[] notifyChangesBytes = String.valueOf(notifyChangesFlag).getBytes();
			byte[] newOnlyBytes = String.valueOf(newOnlyFlag).getBytes();
			byte[] filterOnBytes = String.valueOf(filterOnFlag).getBytes();

			try {
				// The bytes written for each id must match the list above, so ids 3 and 4 take
				// ascendingBytes and secondaryBytes, not the order the arrays were built in.
				rs.setRecord(1, byDateBytes, 0, byDateBytes.length);
				rs.setRecord(2, pageSizeBytes, 0, pageSizeBytes.length);
				rs.setRecord(3, ascendingBytes, 0, ascendingBytes.length);
				rs.setRecord(4, secondaryBytes, 0, secondaryBytes.length);
				rs.setRecord(5, pinBytes, 0, pinBytes.length);
				rs.setRecord(6, languageIndexBytes, 0, languageIndexBytes.length);
				rs.setRecord(7, saveProvidersBytes, 0, saveProvidersBytes.length);
				rs.setRecord(8, autoRefreshBytes, 0, autoRefreshBytes.length);
				rs.setRecord(9, hiddenStatusBytes, 0, hiddenStatusBytes.length);
				rs.setRecord(10, notifyIncomingBytes, 0, notifyIncomingBytes.length);
				rs.setRecord(11, notifyOutgoingBytes, 0, notifyOutgoingBytes.length);
				rs.setRecord(12, notifyChangesBytes, 0, notifyChangesBytes.length);
				rs.setRecord(13, newOnlyBytes, 0, newOnlyBytes.length);
				rs.setRecord(14, filterOnBytes, 0, filterOnBytes.length);

			} catch (Exception ex) {
				// This throw is still inside the outer try, so the Throwable catch below wraps it
				// again, and the message starts "SetUserSettings SetUserSettings update error".
				throw new Exception(
						"SetUserSettings update error" + ex.getMessage());
			}
        }
        catch (InvalidRecordIDException e1)
        {
			// The arrays are built again because the ones above are local to the try block.
			byte[] byDateBytes = String.valueOf(byDateFlag).getBytes();
			byte[] pageSizeBytes = String.valueOf(pageSize).getBytes();
			byte[] ascendingBytes = String.valueOf(ascendingFlag).getBytes();

			byte[] secondaryBytes = String.valueOf(secondaryFlag).getBytes();
			byte[] pinBytes = String.valueOf(pin).getBytes();
			byte[] languageIndexBytes = String.valueOf(languageIndex).getBytes();
			byte[] autoRefreshBytes = String.valueOf(autoRefreshFlag).getBytes();
			byte[] saveProvidersBytes = String.valueOf(saveProvidersFlag).getBytes();
			byte[] hiddenStatusBytes = String.valueOf(hiddenStatusFlag).getBytes();
			byte[] notifyIncomingBytes = String.valueOf(notifyIncomingFlag).getBytes();
			byte[] notifyOutgoingBytes = String.valueOf(notifyOutgoingFlag).getBytes();
			byte[] notifyChangesBytes = String.valueOf(notifyChangesFlag).getBytes();
			byte[] newOnlyBytes = String.valueOf(newOnlyFlag).getBytes();
			byte[] filterOnBytes = String.valueOf(filterOnFlag).getBytes();

			try {
				// A store that holds only some records (an older version's) is made anew, so these
				// appends take ids 1 to 14.
				rs.closeRecordStore();
				// The store is closed first because RMS will not delete an open store; after this,
				// rs points at the new, empty store.
				RecordStore.deleteRecordStore("W1_settings");
				rs = RecordStore.openRecordStore("W1_settings", true);
				rs.addRecord(byDateBytes, 0, byDateBytes.length);
				rs.addRecord(pageSizeBytes, 0, pageSizeBytes.length);
				rs.addRecord(ascendingBytes, 0, ascendingBytes.length);

				rs.addRecord(secondaryBytes, 0, secondaryBytes.length);
				rs.addRecord(pinBytes, 0, pinBytes.length);
				rs.addRecord(languageIndexBytes, 0, languageIndexBytes.length);
				rs.addRecord(saveProvidersBytes, 0, saveProvidersBytes.length);
				rs.addRecord(autoRefreshBytes, 0, autoRefreshBytes.length);
				rs.addRecord(hiddenStatusBytes, 0, hiddenStatusBytes.length);
				rs.addRecord(notifyIncomingBytes, 0, notifyIncomingBytes.length);
				rs.addRecord(notifyOutgoingBytes, 0, notifyOutgoingBytes.length);
				rs.addRecord(notifyChangesBytes, 0, notifyChangesBytes.length);
				rs.addRecord(newOnlyBytes, 0, newOnlyBytes.length);
				rs.addRecord(filterOnBytes, 0, filterOnBytes.length);

			} catch (RecordStoreFullException ex2) {
				// RecordStoreFullException is caught ahead of the general case; exceptions thrown
				// from this catch branch skip the Throwable catch below and reach the caller as
				// they are.
				throw new Exception("The memory is full! [" + ex2.getMessage() + "]");
			} catch (Exception ex2) {
				throw new Exception("SetUserSettings insert error ["
						+ ex2.getMessage() + "]");
			}
		} catch (Throwable e1) {
			// Catches any other failure of the probes, including RecordStoreExceptions that are
			// not about a missing id, as well as the update error rethrown above.
			throw new Exception("SetUserSettings " + e1.getMessage());
		} finally {
			// Closes whichever store rs holds at this point, which after a rebuild is the
			// recreated one.
			rs.closeRecordStore();
		}
	}

	/**
	 * Opens the store without creating it, so before the first save this throws "Error RMS
	 * GetUserSettings" with the not-found message; it returns this, so the call can be chained
	 * onto construction.
	 */
	public final UserSettings load() throws Exception
    {
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("W1_settings", false);
		} 
        catch (RecordStoreException e)
		{
			throw new Exception("Error RMS GetUserSettings " + e.getMessage());
		} 
        catch (Exception e)
		{
			throw new Exception("Error " + e.getMessage());
		}

		try {
			// Records 1 to 3 have no fallback: a missing id is a RecordStoreException reported as
			// "GetUserSettings read error", and text that is not an integer reaches the Throwable
			// catch. In either case load throws, and any fields already assigned keep their new
			// values.
			byte[] byDateData = new byte[rs.getRecordSize(1)];
			byte[] pageSizeData = new byte[rs.getRecordSize(2)];
			byte[] ascendingData = new byte[rs.getRecordSize(3)];

			rs.getRecord(1, byDateData, 0);
			rs.getRecord(2, pageSizeData, 0);
			rs.getRecord(3, ascendingData, 0);

			// "1" gives true; "0" or any other integer gives false.
			if (Integer.parseInt(new String(byDateData)) == 1) {
				this.byDate = true;
			} else {
				this.byDate = false;
			}

			if (Integer.parseInt(new String(ascendingData)) == 1) {
				this.ascending = true;
			} else {
				this.ascending = false;
			}

			// pageSize is not checked as a number here.
			this.pageSize = new String(pageSizeData);

			// Records 4 and 5 share one try, so a missing or unparseable pin also resets secondary
			// to false, even when record 4 was read correctly.
			try
			{
				byte[] secondaryData = new byte[rs.getRecordSize(4)];
				byte[] pinData = new byte[rs.getRecordSize(5)];
				rs.getRecord(4, secondaryData, 0);
				rs.getRecord(5, pinData, 0);

				if (Integer.parseInt(new String(secondaryData)) == 1) {
					this.secondary = true;
				} else {
					this.secondary = false;
				}

				this.pin = new String(pinData);
			} catch (Exception ex) {
				this.secondary = false;
				this.pin = "0";
			}

			try {
				// From record 6 on, each setting has its own try, so a missing or unparseable
				// record falls back for that setting alone and does not stop the later reads.
				byte[] languageIndexData = new byte[rs.getRecordSize(6)];
				rs.getRecord(6, languageIndexData, 0);
				this.languageIndex = Integer.parseInt(new String(languageIndexData));
			} catch (Exception e1) {
				this.languageIndex = -1;
			}

			try {
				byte[] saveProvidersData = new byte[rs.getRecordSize(7)];
				rs.getRecord(7, saveProvidersData, 0);

				if (Integer.parseInt(new String(saveProvidersData)) == 1)
					this.saveProviders = true;
				else
					this.saveProviders = false;
			} catch (Exception e1) {
				this.saveProviders = true;
			}

			try {
				byte[] autoRefreshData = new byte[rs.getRecordSize(8)];
				rs.getRecord(8, autoRefreshData, 0);

				if (Integer.parseInt(new String(autoRefreshData)) == 1)
					this.autoRefresh = true;
				else
					this.autoRefresh = false;
			} catch (Exception e1) {
				this.autoRefresh = true;
			}

			try {
				byte[] hiddenStatusData = new byte[rs.getRecordSize(9)];
				rs.getRecord(9, hiddenStatusData, 0);

				if (Integer.parseInt(new String(hiddenStatusData)) == 1)
					this.hiddenStatus = true;
				else
					this.hiddenStatus = false;
			} catch (Exception e1) {
				// The fallback for hiddenStatus is true, though the constructor default is false.
				this.hiddenStatus = true;
			}

			try {
				byte[] notifyIncomingData = new byte[rs.getRecordSize(10)];
				rs.getRecord(10, notifyIncomingData, 0);

				if (Integer.parseInt(new String(notifyIncomingData)) == 1)
					this.notifyIncoming = true;
				else
					this.notifyIncoming = false;
			} catch (Exception e1) {
				this.notifyIncoming = false;
			}

			try {
				byte[] notifyOutgoingData = new byte[rs.getRecordSize(11)];
				rs.getRecord(11, notifyOutgoingData, 0);

				if (Integer.parseInt(new String(notifyOutgoingData)) == 1)
					this.notifyOutgoing = true;
				else
					this.notifyOutgoing = false;
			} catch (Exception e1) {
				this.notifyOutgoing = false;
			}

			try {
				byte[] notifyChangesData = new byte[rs.getRecordSize(12)];
				rs.getRecord(12, notifyChangesData, 0);

				if (Integer.parseInt(new String(notifyChangesData)) == 1)
					this.notifyChanges = true;
				else
					this.notifyChanges = false;
			} catch (Exception e1) {
				this.notifyChanges = false;
			}

			try {
				byte[] newOnlyData = new byte[rs.getRecordSize(13)];
				rs.getRecord(13, newOnlyData, 0);

				if (Integer.parseInt(new String(newOnlyData)) == 1)
					this.newOnly = true;
				else
					this.newOnly = false;
			} catch (Exception e1) {
				// The fallback for newOnly is false, though the constructor default is true.
				this.newOnly = false;
			}

			try {
				byte[] filterOnData = new byte[rs.getRecordSize(14)];
				rs.getRecord(14, filterOnData, 0);

				if (Integer.parseInt(new String(filterOnData)) == 1) {
					this.filterOn = true;
				} else {
					this.filterOn = false;
				}
			} catch (Exception e) {
				this.filterOn = false;
			}

		}
        catch (RecordStoreException e2)
		{
			throw new Exception("GetUserSettings read error " + e2.getMessage());
		} 
        catch (Throwable e2)
		{
			throw new Exception("Error " + e2.getMessage());
		}
		finally
		{
			// Runs on every exit after the store was opened, whether load succeeds or fails.
			rs.closeRecordStore();
		}
		return this;
	}
}
