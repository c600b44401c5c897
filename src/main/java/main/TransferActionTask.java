/*
 * Carries out one transfer operation chosen by the action string: loading the incoming or outgoing
 * list, accepting, rejecting or cancelling the selected transfer, or refreshing the open one. Each
 * branch shows a translated progress message at 50, calls the transfer store with the session key
 * and the newOnly setting, then finishes the wait screen with a list, an alert or the detail form.
 * Accept, reject and cancel find the transfer by the store's current page and the list's selected
 * index. An unknown action touches no screen and returns.
 */
package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class TransferActionTask implements InterruptibleAction {
    private final W1Midlet midlet;
    /**
     * The branches test distinct values, so at most one runs. The full string, including any
     * _refresh suffix, is passed to loadTransfers.
     */
    private final String action;

    TransferActionTask(W1Midlet midlet, String action) {
        this.midlet = midlet;
        this.action = action;
    }

    public final void run() throws Exception {
        if ((action.equals("incoming_refresh") || action.equals("incoming"))) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Incoming"), 50);
            // The page size is stored as text. A non-numeric value throws NumberFormatException
            // here, before any transfers are loaded.
            W1Midlet.getTransferStore(midlet).pageSize = Integer.parseInt(W1Midlet.getConfig(midlet).pageSize);
            // Loading takes the user id as well as the session key; the list is then built from
            // incomingSet.
            W1Midlet.getTransferStore(midlet).loadTransfers(AuthManager.userAuth.sessionKey, action, AuthManager.userAuth.userId, W1Midlet.getConfig(midlet).newOnly);
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.buildTransferList(midlet, W1Midlet.getTransferStore(midlet).incomingSet, "incoming"));
        }
        if ((action.equals("outgoing_refresh") || action.equals("outgoing"))) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Outgoing"), 50);
            // Same page size parsing as the incoming branch, with the same NumberFormatException
            // on non-numeric text.
            W1Midlet.getTransferStore(midlet).pageSize = Integer.parseInt(W1Midlet.getConfig(midlet).pageSize);
            W1Midlet.getTransferStore(midlet).loadTransfers(AuthManager.userAuth.sessionKey, action, AuthManager.userAuth.userId, W1Midlet.getConfig(midlet).newOnly);
            // Built from outgoingSet and labelled "outgoing".
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.buildTransferList(midlet, W1Midlet.getTransferStore(midlet).outgoingSet, "outgoing"));
        }
        if (action.equals("accept")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Transfer_Accept"), 50);
            // The unlock box getter decides which call is made; when a box exists, its text is
            // passed exactly as typed.
            if (W1Midlet.getUnlockBox(midlet) != null) {
                // Accept uses the incoming page and the selection in the incoming list. The list
                // index must still match the row shown on that page.
                W1Midlet.getTransferStore(midlet).acceptTransfer(AuthManager.userAuth.sessionKey, W1Midlet.getTransferStore(midlet).incomingSet.currentPage, W1Midlet.getIncomingTransferList(midlet).getSelectedIndex(), W1Midlet.getUnlockBox(midlet).getString(), W1Midlet.getConfig(midlet).newOnly);
            } else {
                // With no unlock box, the unlock code is passed as null rather than as an empty string.
                W1Midlet.getTransferStore(midlet).acceptTransfer(AuthManager.userAuth.sessionKey, W1Midlet.getTransferStore(midlet).incomingSet.currentPage, W1Midlet.getIncomingTransferList(midlet).getSelectedIndex(), null, W1Midlet.getConfig(midlet).newOnly);
            }
            // The previous screen is set before finish, so the alert returns to the incoming
            // transfers.
            W1Midlet.buildTransferList(midlet, W1Midlet.getTransferStore(midlet).incomingSet, "incoming");
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getIncomingTransferList(midlet));
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("Transfer_SuccesfullAccepted")));
        }
        if (action.equals("cancel")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Transfer_Cancel"), 50);
            // Cancel works on outgoing transfers, so the row comes from the outgoing list and not
            // from the incoming list.
            W1Midlet.getTransferStore(midlet).cancelTransfer(AuthManager.userAuth.sessionKey, W1Midlet.getTransferStore(midlet).outgoingSet.currentPage, W1Midlet.getOutgoingTransferList(midlet).getSelectedIndex(), W1Midlet.getConfig(midlet).newOnly);
            W1Midlet.buildTransferList(midlet, W1Midlet.getTransferStore(midlet).outgoingSet, "outgoing");
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getOutgoingTransferList(midlet));
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("Transfer_SuccesfullCanceled")));
        }
        if (action.equals("reject")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Transfer_Reject"), 50);
            // Reject, like accept, takes the row from the incoming page and list, but passes no
            // unlock code.
            W1Midlet.getTransferStore(midlet).rejectTransfer(AuthManager.userAuth.sessionKey, W1Midlet.getTransferStore(midlet).incomingSet.currentPage, W1Midlet.getIncomingTransferList(midlet).getSelectedIndex(), W1Midlet.getConfig(midlet).newOnly);
            W1Midlet.buildTransferList(midlet, W1Midlet.getTransferStore(midlet).incomingSet, "incoming");
            // Returns to the incoming list, set before finish as in accept.
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getIncomingTransferList(midlet));
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("Transfer_SuccesfullRejected")));
        }
        if (action.equals("refresh")) {
            W1Midlet.getWaitScreen(midlet).showProgress(Localization.translate("waitScreenText_Refresh"), 50);
            // Refreshes the open transfer with the saved newOnly setting, where the detail task
            // always passes true.
            W1Midlet.getTransferStore(midlet).refresh(AuthManager.userAuth.sessionKey, W1Midlet.getConfig(midlet).newOnly);
            // Only the incoming direction re-selects from the incoming page at the list's
            // selection; for any other direction selectTransfer is not called again before the
            // form is built.
            if (W1Midlet.getTransferStore(midlet).getDirection().equals("incoming")) {
                W1Midlet.getTransferStore(midlet).selectTransfer(W1Midlet.getTransferStore(midlet).incomingSet.getPage(W1Midlet.getTransferStore(midlet).incomingSet.currentPage).itemAt(W1Midlet.getIncomingTransferList(midlet).getSelectedIndex()), W1Midlet.getIncomingTransferList(midlet).getSelectedIndex(), "incoming");
            }
            // The detail form is built for both directions after the refresh.
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createTransferDetailForm(midlet));
        }
    }
}
