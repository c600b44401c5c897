package main;

import unnamed.InterruptibleAction;

/**
 * Loads the stored payments before building the saved payments list that shows them.
 */
final class ShowPayments implements InterruptibleAction {
    private final W1Midlet midlet;

    ShowPayments(final W1Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        W1Midlet.getPaymentStore(this.midlet).loadPayments();
        W1Midlet.getWaitScreen(this.midlet).setProgress(80);
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createSavedPaymentsList(this.midlet));
    }
}
