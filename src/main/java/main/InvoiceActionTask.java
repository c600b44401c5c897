/*
 * Runs one invoice operation chosen by an action string against the shared invoice history. It can
 * load a list, accept, cancel or reject the selected invoice, or refresh the open invoice. Each
 * branch shows a translated wait message, calls the server with the current session key, and
 * finishes the wait screen with the next screen. The action strings are distinct, so at most one
 * branch runs. An action matching none of them leaves run without calling finish.
 */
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

    public void run() throws Exception {
        // The action string itself is passed to refresh, so "incoming" and "incoming_refresh" are
        // separate requests to the history. pageSize is re-read from the config before every load,
        // so a changed setting takes effect on the next list fetch.
        if (action.equals("incoming_refresh") || action.equals("incoming")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Incoming"),50);
            W1Midlet.getInvoices(midlet).pageSize = Integer.parseInt(W1Midlet.getConfig(midlet).pageSize);
            W1Midlet.getInvoices(midlet).refresh(AuthManager.userAuth.sessionKey, action,AuthManager.userAuth.userId);
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.buildInvoiceList(midlet,W1Midlet.getInvoices(midlet).incoming, "incoming"));
        }
        if (action.equals("outgoing_refresh") || action.equals("outgoing")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Outgoing"),50);
            W1Midlet.getInvoices(midlet).pageSize = Integer.parseInt(W1Midlet.getConfig(midlet).pageSize);
            W1Midlet.getInvoices(midlet).refresh(AuthManager.userAuth.sessionKey, action,AuthManager.userAuth.userId);
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.buildInvoiceList(midlet,W1Midlet.getInvoices(midlet).outgoing, "outgoing"));
        }
        // The selected invoice is found from two pieces of UI state: the page shown (the list's
        // offset) and the row selected on the incoming screen. Its id and both positions go to
        // acceptInvoice together with the list. The list screen is then rebuilt so it reflects the
        // accepted state before the alert is shown.
        if (action.equals("accept")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Invoice_Accept"),50);
            MessageHistory invoices = W1Midlet.getInvoices(midlet);
            String sessionKey = AuthManager.userAuth.sessionKey;
            int page = W1Midlet.getInvoices(midlet).incoming.offset;
            int row = W1Midlet.getIncomingInvoiceList(midlet).getSelectedIndex();

            String id = invoices.incoming.getPage(page).getElement(row).id;
            XmlWriter.acceptInvoice(sessionKey, page, row, id,invoices.incoming );
            W1Midlet.buildInvoiceList(midlet, invoices.incoming, "incoming");
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getIncomingInvoiceList(midlet));
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet,Localization.translate("Invoice_SuccesfullAccepted")));

        }

        // Same steps as accept, but against the outgoing list and screen, because only the
        // sender's own invoices are cancelled.
        if (action.equals("cancel")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Invoice_Cancel"),50);

            MessageHistory invoices = W1Midlet.getInvoices(midlet);
            String sessionKey = AuthManager.userAuth.sessionKey;
            int page = W1Midlet.getInvoices(midlet).outgoing.offset;
            int row = W1Midlet.getOutgoingInvoiceList(midlet).getSelectedIndex();

            String id = invoices.outgoing.getPage(page).getElement(row).id;
            XmlWriter.cancelInvoice(sessionKey, page, row, id, invoices.outgoing);
            W1Midlet.buildInvoiceList(midlet, invoices.outgoing, "outgoing");
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getOutgoingInvoiceList(midlet));
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet,Localization.translate("Invoice_SuccesfullCanceled")));


        }
        // Mirrors accept on the incoming list, calling rejectInvoice instead.
        if (action.equals("reject")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Invoice_Reject"),50);
            MessageHistory invoices = W1Midlet.getInvoices(midlet);
            String sessionKey = AuthManager.userAuth.sessionKey;
            int page = W1Midlet.getInvoices(midlet).incoming.offset;
            int row = W1Midlet.getIncomingInvoiceList(midlet).getSelectedIndex();
            String id = invoices.incoming.getPage(page).getElement(row).id;
            XmlWriter.rejectInvoice(sessionKey, page, row, id, invoices.incoming);
            W1Midlet.buildInvoiceList(midlet, invoices.incoming, "incoming");
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getIncomingInvoiceList(midlet));
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet,Localization.translate("Invoice_SuccesfullRejected")));
        }

        // refreshInvoice reloads the invoice currently open. The history's direction then decides
        // which list's selected row and which page collection are used to rebuild the invoice
        // form. Any direction other than "incoming" is treated as outgoing.
        if (action.equals("refresh")) {


            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Refresh"),50);
            W1Midlet.getInvoices(midlet).refreshInvoice(AuthManager.userAuth.sessionKey);
           if( W1Midlet.getInvoices(midlet).getDirection().equals("incoming")) {
               W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createInvoiceForm(midlet,W1Midlet.getIncomingInvoiceList(midlet).getSelectedIndex(),W1Midlet.getInvoices(midlet).incoming));
           }else{
               W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createInvoiceForm(midlet,W1Midlet.getOutgoingInvoiceList(midlet).getSelectedIndex(),W1Midlet.getInvoices(midlet).outgoing));
           }
        }

    }

}
