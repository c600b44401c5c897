package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.PaymentStore;
import unnamed.PaymentWebService;

final class LoadDataTask implements InterruptibleAction {
    private final String type;
    private final W1Midlet midlet;

    LoadDataTask(W1Midlet midlet, String type) {
        this.midlet = midlet;
        this.type = type;
    }
    public void run() {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        PaymentStore maintenanceForm = W1Midlet.getInvoiceStore(midlet);
        String sessionKey = AuthManager.userAuth.sessionKey;
        maintenanceForm.connection = PaymentWebService.getPayment(sessionKey, type);
        W1Midlet.getWaitScreen(midlet).setProgress(80);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createStateForm( midlet));
    }
}
