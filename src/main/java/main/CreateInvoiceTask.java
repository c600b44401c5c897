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
        MessageHistory validator = W1Midlet.getValidator(midlet);
        String sessionKey = AuthManager.userAuth.sessionKey;
        if (amount.length() == 0) {
            throw new Exception(Localization.translate("error_NoAmount"));
        }
        if (recipient.length() == 0) {
            throw new Exception(Localization.translate("error_NoRecepient"));
        }
        String parameters = new String();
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

        validator.outgoing.addElement(invoice, validator.pageNumber);
        // a list that holds no page yet is read from the back end, the new invoice with it
        validator.pageNumber = Integer.parseInt(W1Midlet.getConfig(midlet).fontSize);
        validator.refresh(sessionKey, "outgoing", AuthManager.userAuth.userId);
        if (W1Midlet.getCurrentScreen(midlet)  == W1Midlet.getBookmarkList(midlet)) {
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getBookmarkList(midlet));
        } else {
            W1Midlet.setPreviousScreen(midlet, W1Midlet.buildList(midlet, validator.outgoing, "outgoing"));
        }
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet,Localization.translate("Invoice_SuccesfullCreate")));

        W1Midlet.getWaitScreen(midlet).setProgress(80);
    }
}
