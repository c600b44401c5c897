package main;

import unnamed.InterruptibleAction;
import unnamed.Localization;

/**
 * Saves the payment under the name typed, then clears the current payment with a null provider.
 */
final class CompletePayment implements InterruptibleAction {
    private final String paymentName;
    private final W1Midlet midlet;

    CompletePayment(final W1Midlet midlet, final String paymentName) {
        this.midlet = midlet;
        this.paymentName = paymentName;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        W1Midlet.getPaymentStore(this.midlet).savePayment(this.paymentName);
        W1Midlet.getWaitScreen(this.midlet).setProgress(50);
        W1Midlet.getPaymentStore(this.midlet).clearPayment(null);
        W1Midlet.getWaitScreen(this.midlet).setProgress(80);
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("PaymentSuccesfullCreate")));
        // Set after finish, so the saved payments list is only the screen to return to once the alert is
        // dismissed.
        W1Midlet.setPreviousScreen(this.midlet, W1Midlet.createSavedPaymentsList(this.midlet));
    }
}
