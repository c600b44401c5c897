package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Settings stored as fourteen records in "W1_settings", each the decimal text of one value.
 * Booleans are written as 1 or 0, and any other text reads as false.
 */
public final class UserSettings
{
	public boolean enabled = false;
	private boolean secondary = false;
	public String fontSize = "10";
	private String pin = "0";
	public int sortMode = -1;
	public boolean confirm;
	public boolean sound;
	public boolean hidden;
	public boolean showHeaders;
	public boolean notify;
	public boolean compact;
	public boolean wrap;
	public boolean autoOpen;
	public boolean verbose;

	public UserSettings()
	{
		this.showHeaders = true;
		this.notify = false;
		this.compact = false;
		this.wrap = false;
		this.autoOpen = true;
		this.verbose = false;

		this.confirm = true;
		this.sound = true;
		this.hidden = false;
	}

	/**
	 * Record ids and their order are fixed by the add order below; save and load must keep the
	 * same mapping: 1 enabled, 2 fontSize, 3 showHeaders, 4 secondary, 5 pin, 6 sortMode, 7
	 * confirm, 8 sound, 9 hidden, 10 notify, 11 compact, 12 wrap, 13 autoOpen, 14 verbose.
	 */
	public final void save() throws Exception
	{
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore("W1_settings", true);
		}
		catch (Exception e)
		{
			throw new Exception("SetUserSettings " + e.getMessage());
		}

		int x = 0;
        int s = 0;
        int c = 0;
        int o = 0;
        int d = 0;
        int i = 0;
        int n = 0;
        int attach = 0;
        int w = 0;
        int also = 0;
        int ve = 0;
        
        if (secondary)
        {
            s = 1;        
        }
        
        if (enabled)
        {
            x = 1;        
        }
        
        if(confirm)
        {
            c = 1;    
        }
        
        if(sound)
        {
            o = 1;    
        }
        if (hidden)
        {
            d = 1;    
        }
        
		if (notify) {
			i = 1;
		}

		if (showHeaders) {
			n = 1;
		}

		if (compact) {
			attach = 1;
		}

		if (wrap) {
			w = 1;
		}

		if (autoOpen) {
			also = 1;
		}

		if (verbose) {
			ve = 1;
		}

        // Probing all fourteen ids decides update versus first insert; a missing id throws
        // InvalidRecordIDException and sends control to the add branch.
        try
        {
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

			byte[] savex = String.valueOf(x).getBytes();
			byte[] savefs = String.valueOf(fontSize).getBytes();
			byte[] saves = String.valueOf(s).getBytes();

			byte[] savep = String.valueOf(pin).getBytes();
			byte[] sorts = String.valueOf(sortMode).getBytes();
			byte[] saveo = String.valueOf(o).getBytes();
			byte[] savec = String.valueOf(c).getBytes();
			byte[] saved = String.valueOf(d).getBytes();
			byte[] savein = String.valueOf(n).getBytes();
			byte[] saveinn = String.valueOf(i).getBytes();
			byte[] savefc = String.valueOf(attach).getBytes();
			byte[] savefw = String.valueOf(w).getBytes();
			byte[] saveau = String.valueOf(also).getBytes();
			byte[] savev = String.valueOf(ve).getBytes();

			try {
				// The bytes written for each id must match the list above, so ids 3 and 4 take
				// savein and saves, not the order the arrays were built in.
				rs.setRecord(1, savex, 0, savex.length);
				rs.setRecord(2, savefs, 0, savefs.length);
				rs.setRecord(3, savein, 0, savein.length);
				rs.setRecord(4, saves, 0, saves.length);
				rs.setRecord(5, savep, 0, savep.length);
				rs.setRecord(6, sorts, 0, sorts.length);
				rs.setRecord(7, savec, 0, savec.length);
				rs.setRecord(8, saveo, 0, saveo.length);
				rs.setRecord(9, saved, 0, saved.length);
				rs.setRecord(10, saveinn, 0, saveinn.length);
				rs.setRecord(11, savefc, 0, savefc.length);
				rs.setRecord(12, savefw, 0, savefw.length);
				rs.setRecord(13, saveau, 0, saveau.length);
				rs.setRecord(14, savev, 0, savev.length);

			} catch (Exception ex) {
				throw new Exception(
						"SetUserSettings update error" + ex.getMessage());
			}
        }
        catch (InvalidRecordIDException e1)
        {
			byte[] savex1 = String.valueOf(x).getBytes();
			byte[] savefs1 = String.valueOf(fontSize).getBytes();
			byte[] savein1 = String.valueOf(n).getBytes();

			byte[] saves1 = String.valueOf(s).getBytes();
			byte[] savep1 = String.valueOf(pin).getBytes();
			byte[] sorts1 = String.valueOf(sortMode).getBytes();
			byte[] saveo1 = String.valueOf(o).getBytes();
			byte[] savec1 = String.valueOf(c).getBytes();
			byte[] saved1 = String.valueOf(d).getBytes();
			byte[] saveinn1 = String.valueOf(i).getBytes();
			byte[] savefc1 = String.valueOf(attach).getBytes();
			byte[] savefw1 = String.valueOf(w).getBytes();
			byte[] saveau1 = String.valueOf(also).getBytes();
			byte[] savev1 = String.valueOf(ve).getBytes();

			try {
				// A store that holds only some records (an older version's) is made anew, so these
				// appends take ids 1 to 14.
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("W1_settings");
				rs = RecordStore.openRecordStore("W1_settings", true);
				rs.addRecord(savex1, 0, savex1.length);
				rs.addRecord(savefs1, 0, savefs1.length);
				rs.addRecord(savein1, 0, savein1.length);

				rs.addRecord(saves1, 0, saves1.length);
				rs.addRecord(savep1, 0, savep1.length);
				rs.addRecord(sorts1, 0, sorts1.length);
				rs.addRecord(savec1, 0, savec1.length);
				rs.addRecord(saveo1, 0, saveo1.length);
				rs.addRecord(saved1, 0, saved1.length);
				rs.addRecord(saveinn1, 0, saveinn1.length);
				rs.addRecord(savefc1, 0, savefc1.length);
				rs.addRecord(savefw1, 0, savefw1.length);
				rs.addRecord(saveau1, 0, saveau1.length);
				rs.addRecord(savev1, 0, savev1.length);

			} catch (RecordStoreFullException ex2) {
				throw new Exception("The memory is full! [" + ex2.getMessage() + "]");
			} catch (Exception ex2) {
				throw new Exception("SetUserSettings insert error ["
						+ ex2.getMessage() + "]");
			}
		} catch (Throwable e1) {
			throw new Exception("SetUserSettings " + e1.getMessage());
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Fills this object from the store and returns it. The store must already exist. Records 1 to
	 * 3 are required; later ones fall back to defaults one by one.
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
			byte[] recData = new byte[rs.getRecordSize(1)];
			byte[] fontData = new byte[rs.getRecordSize(2)];
			byte[] headerData = new byte[rs.getRecordSize(3)];

			rs.getRecord(1, recData, 0);
			rs.getRecord(2, fontData, 0);
			rs.getRecord(3, headerData, 0);

			if (Integer.parseInt(new String(recData)) == 1) {
				this.enabled = true;
			} else {
				this.enabled = false;
			}

			if (Integer.parseInt(new String(headerData)) == 1) {
				this.showHeaders = true;
			} else {
				this.showHeaders = false;
			}

			this.fontSize = new String(fontData);

			try
			{
				byte[] recData1 = new byte[rs.getRecordSize(4)];
				byte[] keyData = new byte[rs.getRecordSize(5)];
				rs.getRecord(4, recData1, 0);
				rs.getRecord(5, keyData, 0);

				if (Integer.parseInt(new String(recData1)) == 1) {
					this.secondary = true;
				} else {
					this.secondary = false;
				}

				this.pin = new String(keyData);
			} catch (Exception ex) {
				this.secondary = false;
				this.pin = "0";
			}

			try {
				byte[] sortData = new byte[rs.getRecordSize(6)];
				rs.getRecord(6, sortData, 0);
				this.sortMode = Integer.parseInt(new String(sortData));
			} catch (Exception e1) {
				this.sortMode = -1;
			}

			try {
				byte[] confirmData = new byte[rs.getRecordSize(7)];
				rs.getRecord(7, confirmData, 0);

				if (Integer.parseInt(new String(confirmData)) == 1)
					this.confirm = true;
				else
					this.confirm = false;
			} catch (Exception e1) {
				this.confirm = true;
			}

			try {
				byte[] soundData = new byte[rs.getRecordSize(8)];
				rs.getRecord(8, soundData, 0);

				if (Integer.parseInt(new String(soundData)) == 1)
					this.sound = true;
				else
					this.sound = false;
			} catch (Exception e1) {
				this.sound = true;
			}

			try {
				byte[] hiddenData = new byte[rs.getRecordSize(9)];
				rs.getRecord(9, hiddenData, 0);

				if (Integer.parseInt(new String(hiddenData)) == 1)
					this.hidden = true;
				else
					this.hidden = false;
			} catch (Exception e1) {
				// The fallback for hidden is true, though the constructor default is false.
				this.hidden = true;
			}

			try {
				byte[] notifyData = new byte[rs.getRecordSize(10)];
				rs.getRecord(10, notifyData, 0);

				if (Integer.parseInt(new String(notifyData)) == 1)
					this.notify = true;
				else
					this.notify = false;
			} catch (Exception e1) {
				this.notify = false;
			}

			try {
				byte[] compactData = new byte[rs.getRecordSize(11)];
				rs.getRecord(11, compactData, 0);

				if (Integer.parseInt(new String(compactData)) == 1)
					this.compact = true;
				else
					this.compact = false;
			} catch (Exception e1) {
				this.compact = false;
			}

			try {
				byte[] wrapData = new byte[rs.getRecordSize(12)];
				rs.getRecord(12, wrapData, 0);

				if (Integer.parseInt(new String(wrapData)) == 1)
					this.wrap = true;
				else
					this.wrap = false;
			} catch (Exception e1) {
				this.wrap = false;
			}

			try {
				byte[] openData = new byte[rs.getRecordSize(13)];
				rs.getRecord(13, openData, 0);

				if (Integer.parseInt(new String(openData)) == 1)
					this.autoOpen = true;
				else
					this.autoOpen = false;
			} catch (Exception e1) {
				// The fallback for autoOpen is false, though the constructor default is true.
				this.autoOpen = false;
			}

			try {
				byte[] verboseData = new byte[rs.getRecordSize(14)];
				rs.getRecord(14, verboseData, 0);

				if (Integer.parseInt(new String(verboseData)) == 1) {
					this.verbose = true;
				} else {
					this.verbose = false;
				}
			} catch (Exception e) {
				this.verbose = false;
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
			rs.closeRecordStore();
		}
		return this;
	}
}
