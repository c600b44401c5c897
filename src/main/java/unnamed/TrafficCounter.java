/*
 * Keeps cumulative incoming and outgoing byte counts as decimal text in records 1 and 2 of the
 * W1_traffic record store, and caches megabyte strings of them in static fields. addTraffic adds
 * to the stored counts, creating both records on first use. refreshTraffic reads and converts both
 * counts and sums the two megabyte values. resetTraffic deletes the store and sets the three
 * fields back to "0".
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class TrafficCounter {
    /**
     * These display strings keep their last value whenever a refresh step fails.
     */
    public static String incomingTraffic = "0";

    public static String outgoingTraffic = "0";

    public static String totalTraffic = "0";

    public static void refreshTraffic() {
        try {
            // Each read has its own try, so one failing record leaves its field unchanged without
            // stopping the others.
            incomingTraffic = formatMegabytes(readTraffic(1));
        } catch (Exception exc) {
        }

        try {
            outgoingTraffic = formatMegabytes(readTraffic(2));
        } catch (Exception exc) {
        }

        try {
            // The total adds the already truncated megabyte strings, not the raw byte counts.
            totalTraffic = String.valueOf(main.DecimalNumber.parse(incomingTraffic, 10).add(main.DecimalNumber.parse(outgoingTraffic, 10)));
        } catch (Exception exc) {
        }
    }

    /**
     * Divides the byte text by 1048576 and keeps the text up to four characters past the decimal
     * point; a result too short for that cut throws StringIndexOutOfBoundsException, which
     * refreshTraffic catches.
     */
    private static String formatMegabytes(String bytes) {
        main.DecimalNumber result = main.DecimalNumber.parse(bytes, 10);
        main.DecimalNumber bytesPerMegabyte = new main.DecimalNumber(1048576L);
        result = result.divide(bytesPerMegabyte);
        String number = result.toString();
        int end = number.indexOf(".");
        end += 5;
        number = number.substring(0, end);
        return number;
    }

    public static void addTraffic(int incoming, int outgoing) throws Exception {
        RecordStore store = null;

        try {
            // Opened with create, so the first call can make the store.
            store = RecordStore.openRecordStore("W1_traffic", true);
        } catch (RecordStoreException exc) {
            throw new Exception("SetTraffic  " + exc.getMessage());
        }

        byte[] incomingBytes;
        byte[] outgoingBytes;
        try {
            // A fresh store has no records 1 and 2, so getRecordSize throws
            // InvalidRecordIDException and control moves to the branch that adds them.
            incomingBytes = new byte[store.getRecordSize(1)];
            outgoingBytes = new byte[store.getRecordSize(2)];
            store.getRecord(1, incomingBytes, 0);
            store.getRecord(2, outgoingBytes, 0);
            // Stored text that is not a number throws NumberFormatException, which none of these
            // catches handle, so it reaches the caller.
            incoming += Integer.parseInt(new String(incomingBytes));
            outgoing += Integer.parseInt(new String(outgoingBytes));
            incomingBytes = String.valueOf(incoming).getBytes();
            outgoingBytes = String.valueOf(outgoing).getBytes();

            try {
                store.setRecord(1, incomingBytes, 0, incomingBytes.length);
                store.setRecord(2, outgoingBytes, 0, outgoingBytes.length);
            } catch (RecordStoreException e) {
                throw new Exception("SetTraffic update error" + e.getMessage());
            }
        } catch (InvalidRecordIDException exc) {
            // On first use the amounts passed in become the starting totals.
            incomingBytes = String.valueOf(incoming).getBytes();
            outgoingBytes = String.valueOf(outgoing).getBytes();

            try {
                // Record ids in a new store start at 1, so these two adds create records 1 and 2
                // in the order the reads expect.
                store.addRecord(incomingBytes, 0, incomingBytes.length);
                store.addRecord(outgoingBytes, 0, outgoingBytes.length);
            } catch (RecordStoreFullException fullExc) {
                throw new Exception("The memory is full!");
            } catch (RecordStoreException insertExc) {
                throw new Exception("SetTraffic insert error" + insertExc.getMessage());
            }
        } catch (RecordStoreException exc) {
            throw new Exception("SetTraffic " + exc.getMessage());
        }

        store.closeRecordStore();
    }

    /**
     * Returns the stored decimal text for the given record id, or "0" when the store does not exist
     * yet; other failures are thrown to the caller.
     */
    private static String readTraffic(int recordId) throws Exception {
        RecordStore store = null;

        try {
            // Opened without create, so no store is made just to read it.
            store = RecordStore.openRecordStore("W1_traffic", false);
        } catch (RecordStoreException exc) {
            return "0";
        }

        byte[] data;
        String value;
        try {
            data = new byte[store.getRecordSize(recordId)];
            store.getRecord(recordId, data, 0);
            // The bytes are decoded with the platform default encoding, matching the getBytes
            // calls in addTraffic.
            value = new String(data);
        } catch (RecordStoreException exc) {
            throw new Exception("GetTraffic read error " + exc.getMessage());
        }

        store.closeRecordStore();
        return value;
    }

    public static void resetTraffic() {
        try {
            // Deleting the store drops both records, so the next addTraffic starts again from the
            // amounts it is given; if the delete throws, the cached strings stay unchanged.
            RecordStore.deleteRecordStore("W1_traffic");
            incomingTraffic = "0";
            outgoingTraffic = "0";
            totalTraffic = "0";
        } catch (Exception exc) {
        }
    }
}
