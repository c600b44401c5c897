/*
 * Opens or advances a payment through the payment store and then shows whatever that step
 * produced. run asks the store to build the payment menu for the given request and index, passing
 * along the four commands. It then reads the payment's state to decide the outcome. If the payment
 * is not yet "Processing", the current form is shown at its depth; once it is processing, the
 * payment id is recorded and a result alert is shown.
 */
package main;

import javax.microedition.lcdui.Command;

import unnamed.AuthManager;
import unnamed.CallEntry;
import unnamed.Localization;
import unnamed.InterruptibleAction;

final class CreatePaymentTask implements InterruptibleAction{
    private final CallEntry request;
    private final int index;
    private final Command backCommand;
    private final Command okCommand;
    private final Command nextCommand;
    private final Command sendCommand;
    private final W1Midlet midlet;

    CreatePaymentTask(W1Midlet midlet, CallEntry request, int index,
                      Command backCommand, Command okCommand, Command nextCommand, Command sendCommand) {
        this.midlet  = midlet;
        this.request = request;
        this.index = index;
        this.backCommand = backCommand;
        this.okCommand = okCommand;
        this.nextCommand = nextCommand;
        this.sendCommand = sendCommand;
    }

    public void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        W1Midlet.getPaymentStore(midlet).showPaymentMenu(AuthManager.userAuth.sessionKey, request, index,
                    backCommand, okCommand, nextCommand, sendCommand);
            // getState must be non-null here, since equals is called on it; any state other than
            // exactly "Processing" keeps the user in the form flow.
            if (!W1Midlet.getPaymentStore(midlet).getPayment().getState().equals("Processing")){
                // The depth comes from the form whose key is the payment's current form, so the
                // screen reflects how far into a multi-step form the user is.
                W1Midlet.getWaitScreen(midlet).finish( W1Midlet.getPaymentFormScreen(midlet,
                        W1Midlet.getPaymentStore(midlet).getPayment().getCurrentForm(),
                        W1Midlet.getPaymentStore(midlet).getPayment().getForm(W1Midlet.getPaymentStore(midlet).getPayment().getCurrentForm()).depth));

            } else {
                // lastError is reused to carry the new payment's id as a string, which the result
                // alert can then refer to.
                W1Midlet.getPaymentStore(midlet).lastError = String.valueOf(W1Midlet.getPaymentStore(midlet).getPayment().getPaymentId());
                W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createResultAlert(midlet, Localization.translate("PaymentCreate"), true));


            }
            W1Midlet.getWaitScreen(midlet).setProgress(80);
        }

}
