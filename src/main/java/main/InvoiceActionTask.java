package main;

import unnamed.AuthManager;
import unnamed.Localization;
import unnamed.MessageHistory;
import unnamed.InterruptibleAction;
import unnamed.XmlWriter;

final class InvoiceActionTask implements InterruptibleAction{
    private final String action;
    private final W1Midlet midlet;

    InvoiceActionTask(W1Midlet midlet, String action) {
        this.midlet = midlet;
        this.action = action;
    }

    public void run() {
        if (action.equals("incoming_refresh") || action.equals("incoming")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Incoming"),50);
            W1Midlet.getValidator(midlet).pageNumber = Integer.parseInt(W1Midlet.getConfig(midlet).fontSize);
            W1Midlet.getValidator(midlet).refresh(AuthManager.userAuth.sessionKey, action,AuthManager.userAuth.userId);
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.buildList(midlet,W1Midlet.getValidator(midlet).incoming, "incoming"));
        }
        if (action.equals("outgoing_refresh") || action.equals("outgoing")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Outgoing"),50);
            W1Midlet.getValidator(midlet).pageNumber = Integer.parseInt(W1Midlet.getConfig(midlet).fontSize);
            W1Midlet.getValidator(midlet).refresh(AuthManager.userAuth.sessionKey, action,AuthManager.userAuth.userId);
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.buildList(midlet,W1Midlet.getValidator(midlet).outgoing, "outgoing"));
        }
        if (action.equals("accept")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Invoice_Accept"),50);
            MessageHistory validator = W1Midlet.getValidator(midlet);
            String sessionKey = AuthManager.userAuth.sessionKey;
            int group = W1Midlet.getValidator(midlet).incoming.offset;
            int inv = W1Midlet.getSmsList(midlet).getSelectedIndex();

            String id = validator.incoming.getPage(group).getElement(inv).id;
            XmlWriter.acceptInvoice(sessionKey, group, inv, id,validator.incoming );
            W1Midlet.buildList(midlet, validator.incoming, "incoming");
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getSmsList(midlet));
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet,Localization.translate("Invoice_SuccesfullAccepted")));

        }

        if (action.equals("cancel")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Invoice_Cancel"),50);

            MessageHistory validator = W1Midlet.getValidator(midlet);
            String sessionKey = AuthManager.userAuth.sessionKey;
            int group = W1Midlet.getValidator(midlet).outgoing.offset;
            int inv = W1Midlet.getCallList(midlet).getSelectedIndex();

            String id = validator.outgoing.getPage(group).getElement(inv).id;
            XmlWriter.cancelInvoice(sessionKey, group, inv, id, validator.outgoing);
            W1Midlet.buildList(midlet, validator.outgoing, "outgoing");
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getCallList(midlet));
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet,Localization.translate("Invoice_SuccesfullCanceled")));


        }
        if (action.equals("reject")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Invoice_Reject"),50);
            MessageHistory validator = W1Midlet.getValidator(midlet);
            String sessionKey = AuthManager.userAuth.sessionKey;
            int group = W1Midlet.getValidator(midlet).incoming.offset;
            int inv = W1Midlet.getSmsList(midlet).getSelectedIndex();
            String id = validator.incoming.getPage(group).getElement(inv).id;
            XmlWriter.rejectInvoice(sessionKey, group, inv, id, validator.incoming);
            W1Midlet.buildList(midlet, validator.incoming, "incoming");
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getSmsList(midlet));
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet,Localization.translate("Invoice_SuccesfullRejected")));
        }

        if (action.equals("refresh")) {


            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Refresh"),50);
            W1Midlet.getValidator(midlet).addMessage(AuthManager.userAuth.sessionKey);
           if( W1Midlet.getValidator(midlet).getDirection().equals("incoming")) {
               W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createForm(midlet,W1Midlet.getSmsList(midlet).getSelectedIndex(),W1Midlet.getValidator(midlet).incoming));
           }else{
               W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createForm(midlet,W1Midlet.getCallList(midlet).getSelectedIndex(),W1Midlet.getValidator(midlet).outgoing));
           }
        }

    }

}
