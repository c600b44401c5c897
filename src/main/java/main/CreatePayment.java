/*
 * Fills the chosen payment's Amount parameter from the amount field, sends the payment to the
 * payment service, and then hands the wait screen a result alert.
 */
package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Localization;
import unnamed.Payment;
import unnamed.PaymentStore;
import unnamed.PaymentWebService;

final class CreatePayment implements InterruptibleAction {
    private final Payment payment;
    private final W1Midlet midlet;

    CreatePayment(final W1Midlet midlet, final Payment payment) {
        this.midlet = midlet;
        this.payment = payment;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        final String amount = W1Midlet.getAmountField(this.midlet).getString();
        // Every scalar parameter whose fieldId is exactly "Amount" gets the typed text, even when
        // it is empty. If no parameter matches, the payment is sent with its amounts unchanged.
        for (int i = 0; i < this.payment.scalarParams.length; ++i) {
            if (this.payment.scalarParams[i].fieldId.equals("Amount")) {
                this.payment.scalarParams[i].value = amount;
            }
        }
        final PaymentStore paymentStore = W1Midlet.getPaymentStore(this.midlet);
        final String sessionKey = AuthManager.userAuth.sessionKey;
        // The service result is stored as lastError on the payment store. The success alert below
        // is shown whatever that result is.
        paymentStore.lastError = PaymentWebService.processPayment(sessionKey, this.payment);
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createResultAlert(this.midlet, Localization.translate("PaymentCreate"), false));
        W1Midlet.getWaitScreen(this.midlet).setProgress(80);
    }
}
