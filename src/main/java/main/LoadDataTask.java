/*
 * Fetches one payment by id into the payment store, then shows its state form built from what was
 * loaded.
 */
package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.PaymentStore;
import unnamed.PaymentWebService;

final class LoadDataTask implements InterruptibleAction {
    private final String paymentId;
    private final W1Midlet midlet;

    LoadDataTask(W1Midlet midlet, String paymentId) {
        this.midlet = midlet;
        this.paymentId = paymentId;
    }
    public void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        PaymentStore paymentStore = W1Midlet.getPaymentStore(midlet);
        String sessionKey = AuthManager.userAuth.sessionKey;
        // The fetched payment replaces whatever the store's connection field held, so
        // createStateForm below reads this payment.
        paymentStore.connection = PaymentWebService.getPayment(sessionKey, paymentId);
        W1Midlet.getWaitScreen(midlet).setProgress(80);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createStateForm( midlet));
    }
}
