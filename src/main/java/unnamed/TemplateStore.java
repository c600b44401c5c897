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
    public MessagePager cache;
    public ProfileData selected;
    public int count;
    public ProfileData current;

    public TemplateStore() {
        this.current = null;
        this.cache = null;
        this.cache = new MessagePager();
    }

    /**
     * Appends the text as a new record. Empty text is rejected before the store is opened.
     */
    public static void saveTemplate(final String text) {
        try {
            if (text.length() == 0) {
                throw new Exception("Empty message!");
            }
            RecordStore open = null;
            try {
                // A failed open is swallowed, so open stays null and the write below fails with a
                // "template write error" message.
                open = RecordStore.openRecordStore("W1_templates", true);
            } catch (RecordStoreException ex) {}
            try {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                new DataOutputStream(os).writeUTF(text);
                // The record holds the writeUTF form: a two-byte length followed by modified
                // UTF-8, which loadTemplates reads back with readUTF.
                open.addRecord(os.toByteArray(), 0, os.size());
            } catch (RecordStoreFullException ex2) {
                throw new Exception("Memory is full! " + ex2.getMessage());
            } catch (Exception ex3) {
                throw new Exception("template write error " + ex3.getMessage());
            } finally {
                try {
                    open.closeRecordStore();
                } catch (Throwable t) {}
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Deletes a record by its id and always returns n, even when the store or record is missing.
     */
    public static int deleteTemplate(final int n) {
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore("W1_templates", false);
        } catch (RecordStoreException ex) {}
        try {
            // A missing record is ignored. A missing store leaves open null, and the resulting
            // NullPointerException is not caught here.
            open.deleteRecord(n);
        } catch (RecordStoreException ex3) {
        } finally {
            try {
                open.closeRecordStore();
            } catch (Throwable t) {}
        }
        return n;
    }

    /**
     * Returns null when the store does not exist. Otherwise each entry holds a label cut to 20
     * characters plus "...", the full text and the record id.
     */
    public final NameCount[] loadTemplates() {
        try {
            RecordStore open;
            try {
                open = RecordStore.openRecordStore("W1_templates", false);
            } catch (RecordStoreException ex) {
                return null;
            }
            RecordEnumeration enumerateRecords = null;
            try {
                enumerateRecords = open.enumerateRecords(null, null, false);
                // The array is sized before reading, so it assumes no record is added or removed
                // during the loop.
                this.templates = new NameCount[enumerateRecords.numRecords()];
                int n = 0;
                while (enumerateRecords.hasNextElement()) {
                    final int nextRecordId = enumerateRecords.nextRecordId();
                    open.getRecordSize(nextRecordId);
                    final String utf = new DataInputStream(new ByteArrayInputStream(open.getRecord(nextRecordId))).readUTF();
                    // Example: 25 characters give the first 20 plus "...", a 23-character label.
                    // 20 or fewer are used as they stand.
                    if (utf.length() > 20) {
                        this.templates[n] = new NameCount(String.valueOf(utf.substring(0, 20)) + "...", utf, nextRecordId);
                    } else {
                        this.templates[n] = new NameCount(utf, utf, nextRecordId);
                    }
                    ++n;
                }
            } finally {
                // If enumerateRecords throws, enumerateRecords is null here and this line throws
                // in place of the first error.
                enumerateRecords.destroy();
                open.closeRecordStore();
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
