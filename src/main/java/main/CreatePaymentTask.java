package main;

import javax.microedition.lcdui.Command;

import unnamed.AuthManager;
import unnamed.CallEntry;
import unnamed.Localization;
import unnamed.InterruptibleAction;

final class CreatePaymentTask implements InterruptibleAction{
    private final CallEntry request;
    private final int index;
    private final Command firstCommand;
    private final Command secondCommand;
    private final Command thirdCommand;
    private final Command fourthCommand;
    private final W1Midlet midlet;

    CreatePaymentTask(W1Midlet midlet, CallEntry request, int index,
                      Command firstCommand, Command secondCommand, Command thirdCommand, Command fourthCommand) {
        this.midlet  = midlet;
        this.request = request;
        this.index = index;
        this.firstCommand = firstCommand;
        this.secondCommand = secondCommand;
        this.thirdCommand = thirdCommand;
        this.fourthCommand = fourthCommand;
    }

    public void run() {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        W1Midlet.getInvoiceStore(midlet).showPaymentMenu(AuthManager.userAuth.sessionKey, request, index,
                    firstCommand, secondCommand, thirdCommand, fourthCommand);
            if (!W1Midlet.getInvoiceStore(midlet).getPayment().getPaymentRef().equals("Processing")){
                W1Midlet.getWaitScreen(midlet).finish( W1Midlet.createForm(midlet,
                        W1Midlet.getInvoiceStore(midlet).getPayment().getCurrentForm(),
                        W1Midlet.getInvoiceStore(midlet).getPayment().getForm(W1Midlet.getInvoiceStore(midlet).getPayment().getCurrentForm()).depth));

            } else {
                W1Midlet.getInvoiceStore(midlet).lastError = String.valueOf(W1Midlet.getInvoiceStore(midlet).getPayment().getPaymentId());
                W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createResultAlert(midlet, Localization.translate("PaymentCreate"), true));


            }
            W1Midlet.getWaitScreen(midlet).setProgress(80);
        }

}
