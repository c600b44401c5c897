package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Localization;
import unnamed.Payment;
import unnamed.PaymentStore;
import unnamed.PaymentWebService;

/**
 * Copies the entered amount into every scalar parameter named "Amount". The match is exact and
 * case-sensitive. With no such parameter the payment is sent unchanged.
 */
final class CreatePayment implements InterruptibleAction {
    private final Payment item;
    private final W1Midlet midlet;

    CreatePayment(final W1Midlet midlet, final Payment item) {
        this.midlet = midlet;
        this.item = item;
    }

    @Override
    public final void run() {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        final Payment payment = this.item;
        final String amount = W1Midlet.getAmountField(this.midlet).getString();
        Payment localPayment = payment;
        for (int i = 0; i < localPayment.scalarParams.length; ++i) {
            if (localPayment.scalarParams[i].fieldId.equals("Amount")) {
                localPayment.scalarParams[i].value = amount;
            }
        }
        final PaymentStore invoiceStore = W1Midlet.getInvoiceStore(this.midlet);
        final String userId = AuthManager.userAuth.sessionKey;
        final Payment item = this.item;
        String userKey = userId;
        Payment paymentItem = item;
        // The service result is stored as lastError on the invoice store. The success alert below
        // is shown whatever that result is.
        invoiceStore.lastError = PaymentWebService.processPayment(userKey, paymentItem);
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createResultAlert(this.midlet, Localization.translate("PaymentCreate"), false));
        // Runs after finish, so it updates a screen that has already been handed over.
        W1Midlet.getWaitScreen(this.midlet).setProgress(80);
    }
}
