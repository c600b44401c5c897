/*
 * Holds the payment being built and stores payments as UTF-8 XML records in the W1_payments record
 * store. setPaymentInfo or createPayment must run before showPaymentMenu or savePayment, which use
 * the payment directly. showPaymentMenu submits the payment with a session key and builds its
 * current form's screens unless the state is Processing. loadPayments reads the stored records
 * into paymentRecords, and deletePayment removes one by its record id.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class PaymentStore {
    /**
     * Null until setPaymentInfo or createPayment; each of them replaces any earlier payment.
     */
    private PaymentProvider payment = null;

    public Connection connection = null;

    public String lastError = null;

    public Payment[] paymentRecords = null;

    public PaymentStore() {
    }

    public final void setPaymentInfo(PaymentInfo paymentInfo) {
        this.payment = new PaymentProvider(paymentInfo);
    }

    public final void createPayment(String name, String value) {
        this.payment = new PaymentProvider(name, value);
    }

    public final PaymentProvider getPayment() {
        return this.payment;
    }

    /**
     * Drops the current payment whatever provider is passed.
     */
    public final void clearPayment(PaymentProvider provider) {
        this.payment = null;
    }

    public final void showPaymentMenu(String sessionKey, CallEntry entry, int index, Command backCommand, Command okCommand, Command nextCommand, Command sendCommand) throws Exception {
        // The state checked next is read after the submit, so it reflects the server's reply to
        // this payment.
        PaymentWebService.submitPayment(sessionKey, this.payment);

        // A payment still in Processing builds no screens; otherwise the current form's screens
        // get the given entry, index and commands.
        if (!this.payment.getState().equals("Processing")) {
            this.payment.getForm(this.payment.getCurrentForm()).buildScreens(entry, index, backCommand, okCommand, nextCommand, sendCommand);
        }

    }

    /**
     * Saves the current payment under the given name as a new record; throws when there is no
     * payment.
     */
    public final void savePayment(String name) throws Exception {
        if (this.payment == null) {
            throw new Exception("Empty payment!");
        }

        RecordStore store = null;

        try {
            // Opens the store, creating it when missing; an open failure is swallowed, leaving
            // store null, so the write below ends in the generic write-error exception.
            store = RecordStore.openRecordStore("W1_payments", true);
        } catch (RecordStoreException exc) {
        }

        try {
            Payment record = new Payment(this.payment, name);
            String xml = record.toXml();
            ByteArrayOutputStream buffer;
            // flush is needed so the writer's buffered characters reach the byte buffer before
            // toByteArray reads it.
            OutputStreamWriter writer = new OutputStreamWriter(buffer = new ByteArrayOutputStream(), "UTF-8");
            writer.write(xml, 0, xml.length());
            writer.flush();
            byte[] data = buffer.toByteArray();
            // Always adds a new record, so saving twice under one name keeps two records.
            store.addRecord(data, 0, data.length);
            return;
        } catch (RecordStoreFullException exc) {
            // A full store is reported separately; any other failure, including encoding, becomes
            // a template write error.
            throw new Exception("Memory is full " + exc.getMessage());
        } catch (Exception exc) {
            throw new Exception("template write error " + exc.getMessage());
        } finally {
            try {
                // Close errors are swallowed so they cannot replace the save's result or
                // exception.
                store.closeRecordStore();
            } catch (Throwable closeExc) {
            }
        }
    }

    public final void loadPayments() throws Exception {
        RecordStore store = null;
        RecordEnumeration records = null;

        try {
            // Opened without create: when nothing was ever saved it returns at once, leaving
            // paymentRecords as it was, null before any load.
            store = RecordStore.openRecordStore("W1_payments", false);
        } catch (RecordStoreException exc) {
            return;
        }

        try {
            // No filter or comparator, so records come in the store's own enumeration order and
            // the enumeration is not kept updated.
            records = store.enumerateRecords(null, null, false);
            // The array is sized from numRecords and filled in enumeration order, with count as
            // the next slot.
            this.paymentRecords = new Payment[records.numRecords()];
            int count = 0;

            while (records.hasNextElement()) {
                int recordId = records.nextRecordId();
                store.getRecordSize(recordId);
                byte[] data = store.getRecord(recordId);
                InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(data), "UTF-8");
                // Each Payment parses its XML from the reader and keeps its record id, which
                // deletePayment takes later.
                this.paymentRecords[count] = new Payment(recordId, reader);
                ++count;
            }
        } finally {
            // Destroy and close run even when a record fails to parse; that exception still
            // reaches the caller.
            records.destroy();
            store.closeRecordStore();
        }
    }

    /**
     * Returns the id it was given whether or not a record was removed; open, delete and close
     * failures are all swallowed.
     */
    public static int deletePayment(int recordId) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("W1_payments", false);
        } catch (RecordStoreException exc) {
        }

        try {
            store.deleteRecord(recordId);
        } catch (RecordStoreException exc) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable closeExc) {
            }
        }

        return recordId;
    }
}
