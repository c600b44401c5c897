/*
 * Creates an outgoing invoice on the server from form input, then refreshes the cached invoice
 * lists and chooses where the user lands afterwards. run first checks that the amount and
 * recipient are not empty. It then builds an XML parameter fragment and hands it to
 * XmlWriter.createInvoice with the current session key. The new invoice is added to the outgoing
 * history, which is then reloaded. The wait screen finishes with a success alert, and the back
 * target is set to the invoice menu or to a rebuilt outgoing list.
 */
package main;

import unnamed.AuthManager;
import unnamed.Invoice;
import unnamed.InterruptibleAction;
import unnamed.XmlWriter;
import unnamed.Localization;
import unnamed.MessageHistory;

final class CreateInvoiceTask implements InterruptibleAction {
    private final String recipient;
    private final String amount;
    private final String currency;
    private final String orderId;
    private final String description;
    private final String expireDate;
    private final W1Midlet midlet;

    CreateInvoiceTask(W1Midlet midlet, String recipient,String amount, String currency, String orderId, String description,  String expireDate) {
        this.midlet  = midlet;
        this.recipient = recipient;
        this.amount = amount;
        this.currency = currency;
        this.orderId = orderId;
        this.description = description;
        this.expireDate = expireDate;
    }


    public void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        MessageHistory invoices = W1Midlet.getInvoices(midlet);
        String sessionKey = AuthManager.userAuth.sessionKey;
        // Empty amount or recipient aborts before any request is sent; the thrown message is
        // already translated, so it can be shown to the user as is.
        if (amount.length() == 0) {
            throw new Exception(Localization.translate("error_NoAmount"));
        }
        if (recipient.length() == 0) {
            throw new Exception(Localization.translate("error_NoRecepient"));
        }
        // Only user text (recipient, order id, description) goes through escapeText; amount,
        // currency and expiry date are inserted verbatim. The optional elements test for null
        // only, so an empty order id still yields an empty <OrderId></OrderId> element.
        String parameters = "";
        parameters = parameters + "<ToUserId>" + XmlWriter.escapeText(recipient) + "</ToUserId>";
        parameters = parameters + "<Amount>" + amount + "</Amount>";
        parameters = parameters + "<CurrencyId>" + currency + "</CurrencyId>";
        if (orderId != null) {
            parameters = parameters + "<OrderId>" + XmlWriter.escapeText(orderId) + "</OrderId>";
        }
        if (description != null) {
            parameters = parameters + "<Description>" + XmlWriter.escapeText(description) + "</Description>";
        }
        if( expireDate != null){
            parameters = parameters + "<ExpireDate>" + expireDate + "</ExpireDate>";
        }
        Invoice invoice = XmlWriter.createInvoice(sessionKey, parameters);

        // Inserted with the page size still in effect before it is reset from the config on the
        // next line.
        invoices.outgoing.addElement(invoice, invoices.pageSize);
        // a list that holds no page yet is read from the back end, the new invoice with it
        invoices.pageSize = Integer.parseInt(W1Midlet.getConfig(midlet).pageSize);
        invoices.refresh(sessionKey, "outgoing", AuthManager.userAuth.userId);
        // If the user started from the invoice menu, back returns there; from anywhere else the
        // outgoing list is rebuilt from the refreshed history and becomes the back target.
        if (W1Midlet.getCurrentScreen(midlet)  == W1Midlet.getInvoiceMenu(midlet)) {
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getInvoiceMenu(midlet));
        } else {
            W1Midlet.setPreviousScreen(midlet, W1Midlet.buildInvoiceList(midlet, invoices.outgoing, "outgoing"));
        }
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet,Localization.translate("Invoice_SuccesfullCreate")));

        W1Midlet.getWaitScreen(midlet).setProgress(80);
    }
}
