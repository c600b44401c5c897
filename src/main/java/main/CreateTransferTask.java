/*
 * Creates an outgoing money transfer from form input, then reloads the outgoing transfers and
 * returns the user to that list. run follows the same order as invoice creation. It validates the
 * amount and recipient, assembles an XML parameter fragment and calls
 * TransferService.createTransfer. It then adds the result to the transfer store's outgoing set and
 * reloads that set, honouring the config's newOnly filter. Unlike invoices, it carries an optional
 * unlock code.
 */
package main;

import unnamed.AuthManager;
import unnamed.CallEntry;
import unnamed.Localization;
import unnamed.InterruptibleAction;
import unnamed.MessageSession;
import unnamed.TransferService;
import unnamed.XmlWriter;

final class CreateTransferTask implements InterruptibleAction{
    private final String recipient;
    private final String amount;
    private final String currency;
    private final String orderId;
    private final String description;
    private final String expireDate;
    private final String unlockCode;

    private final W1Midlet midlet;

    CreateTransferTask(W1Midlet midlet, String recipient, String amount, String currency,
                       String orderId, String description, String expireDate, String unlockCode) {
        this.midlet = midlet;
        this.recipient = recipient;
        this.amount = amount;
        this.currency = currency;
        this.orderId = orderId;
        this.description = description;
        this.expireDate = expireDate;
        this.unlockCode = unlockCode;
    }

    public void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        MessageSession transfers = W1Midlet.getTransferStore(midlet);
        String sessionKey = AuthManager.userAuth.sessionKey;
        // Amount and recipient are required; either being empty throws a translated message before
        // anything reaches the server.
        if (amount.length() == 0) {
            throw new Exception(Localization.translate("error_NoAmount"));
        }

        if (recipient.length() == 0) {
            throw new Exception(Localization.translate("error_NoRecepient"));
        }

        String parameters = "";
        parameters = parameters + "<ToUserId>" + XmlWriter.escapeText(recipient) + "</ToUserId>";
        parameters = parameters + "<Amount>" + amount + "</Amount>";
        parameters = parameters + "<CurrencyId>" + currency + "</CurrencyId>";

        // Each optional element is skipped when null or empty, so a blank field adds nothing to
        // the request. Order id, description and unlock code are escaped as user text; the expiry
        // date is inserted as given.
        if (orderId != null && orderId.length() > 0) {
            parameters = parameters + "<OrderId>" + XmlWriter.escapeText(orderId) + "</OrderId>";
        }

        if (description != null && description.length() > 0) {
            parameters = parameters + "<Description>" + XmlWriter.escapeText(description) + "</Description>";
        }

        if (expireDate != null && expireDate.length() > 0) {
            parameters = parameters + "<ExpireDate>" + expireDate + "</ExpireDate>";
        }
        if (unlockCode != null && unlockCode.length() > 0) {
            parameters = parameters + "<UnlockCode>" + XmlWriter.escapeText(unlockCode) + "</UnlockCode>";
        }

        CallEntry transfer = TransferService.createTransfer(sessionKey, parameters);
        // Added with the previous page size, before the config value replaces it on the next line.
        transfers.outgoingSet.addTransfer(transfer, transfers.pageSize);
        // a list that holds no page yet is read from the back end, the new transfer with it
        transfers.pageSize = Integer.parseInt(W1Midlet.getConfig(midlet).pageSize);
        // newOnly from the config is forwarded, so the reload may fetch only new transfers rather
        // than the full outgoing history.
        transfers.loadTransfers(sessionKey, "outgoing", AuthManager.userAuth.userId, W1Midlet.getConfig(midlet).newOnly);

        // The back target is always the outgoing transfers screen, regardless of which screen
        // started the transfer.
        W1Midlet.setPreviousScreen(midlet, W1Midlet.getOutgoingTransfersScreen(midlet));


        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet,Localization.translate("Transfer_SuccesfullCreate")));
        W1Midlet.getWaitScreen(midlet).setProgress(80);
    }
}
