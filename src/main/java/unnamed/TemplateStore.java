package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Keeps short text templates in the "W1_templates" record store, one UTF string per record.
 */
public final class TemplateStore {
    public NameCount[] templates;
    public MessagePager history;
    public ProfileData selected;
    public int pageSize;
    public ProfileData draft;

    public TemplateStore() {
        this.draft = null;
        this.history = new MessagePager();
    }

    /**
     * Appends the text as a new record. Empty text is rejected before the store is opened.
     */
    public static void saveTemplate(final String text) throws Exception {
        if (text.length() == 0) {
            throw new Exception("Empty message!");
        }
        RecordStore store = null;
        try {
            // A failed open is swallowed, so store stays null and the write below fails with a
            // "template write error" message.
            store = RecordStore.openRecordStore("W1_templates", true);
        } catch (RecordStoreException ex) {}
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            new DataOutputStream(os).writeUTF(text);
            // The record holds the writeUTF form: a two-byte length followed by modified
            // UTF-8, which loadTemplates reads back with readUTF.
            store.addRecord(os.toByteArray(), 0, os.size());
        } catch (RecordStoreFullException ex2) {
            throw new Exception("Memory is full! " + ex2.getMessage());
        } catch (Exception ex3) {
            throw new Exception("template write error " + ex3.getMessage());
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
    }

    /**
     * Deletes a record by its id and always returns recordId, even when the store or record is
     * missing.
     */
    public static int deleteTemplate(final int recordId) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("W1_templates", false);
        } catch (RecordStoreException ex) {}
        try {
            // A missing record is ignored. A missing store leaves store null, and the resulting
            // NullPointerException is not caught here.
            store.deleteRecord(recordId);
        } catch (RecordStoreException ex3) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable t) {}
        }
        return recordId;
    }

    /**
     * Returns null when the store does not exist. Otherwise each entry holds a label cut to 20
     * characters plus "...", the full text and the record id.
     */
    public final NameCount[] loadTemplates() {
        try {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("W1_templates", false);
            } catch (RecordStoreException ex) {
                return null;
            }
            RecordEnumeration records = null;
            try {
                records = store.enumerateRecords(null, null, false);
                // The array is sized before reading, so it assumes no record is added or removed
                // during the loop.
                this.templates = new NameCount[records.numRecords()];
                int n = 0;
                while (records.hasNextElement()) {
                    final int recordId = records.nextRecordId();
                    store.getRecordSize(recordId);
                    final String text = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId))).readUTF();
                    // Example: 25 characters give the first 20 plus "...", a 23-character label.
                    // 20 or fewer are used as they stand.
                    if (text.length() > 20) {
                        this.templates[n] = new NameCount(text.substring(0, 20) + "...", text, recordId);
                    } else {
                        this.templates[n] = new NameCount(text, text, recordId);
                    }
                    ++n;
                }
            } finally {
                // If enumerateRecords throws, records is null here and this line throws
                // in place of the first error.
                records.destroy();
                store.closeRecordStore();
            }
            return this.templates;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
