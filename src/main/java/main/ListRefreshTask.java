package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;

/**
 * Selects the highlighted transfer in the current mode and opens its detail form.
 */
final class ListRefreshTask implements InterruptibleAction {
    private final W1Midlet midlet;

    ListRefreshTask(W1Midlet midlet) {
        this.midlet = midlet;
    }

    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        // For a provider's transfer with no provider info yet, the data is refreshed first so the
        // detail form has it. The filter flag is always passed as true here.
        if (W1Midlet.getTransferStore(midlet).getTransfer().fromUserType.equals("Provider") && W1Midlet.getTransferStore(midlet).getTransfer().params == null) {
            W1Midlet.getTransferStore(midlet).refresh(AuthManager.userAuth.sessionKey, true);
        }
        // Any mode other than "incoming" is treated as outgoing, using the outgoing transfer
        // list's selection.
        if (W1Midlet.getTransferStore(midlet).getDirection().equals("incoming")) {
            W1Midlet.getTransferStore(midlet).selectTransfer(W1Midlet.getTransferStore(midlet).incomingSet.getPage(W1Midlet.getTransferStore(midlet).incomingSet.currentPage).itemAt(W1Midlet.getIncomingTransferList(midlet).getSelectedIndex()), W1Midlet.getIncomingTransferList(midlet).getSelectedIndex(), "incoming");
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createTransferDetailForm(midlet));
        } else {
            // This call is repeated on the next line with identical arguments, so any side effect
            // of selectTransfer happens twice.
            W1Midlet.getTransferStore(midlet).selectTransfer(W1Midlet.getTransferStore(midlet).outgoingSet.getPage(W1Midlet.getTransferStore(midlet).outgoingSet.currentPage).itemAt(W1Midlet.getOutgoingTransferList(midlet).getSelectedIndex()), W1Midlet.getOutgoingTransferList(midlet).getSelectedIndex(), "outgoing");
            W1Midlet.getTransferStore(midlet).selectTransfer(W1Midlet.getTransferStore(midlet).outgoingSet.getPage(W1Midlet.getTransferStore(midlet).outgoingSet.currentPage).itemAt(W1Midlet.getOutgoingTransferList(midlet).getSelectedIndex()), W1Midlet.getOutgoingTransferList(midlet).getSelectedIndex(), "outgoing");
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createTransferDetailForm(midlet));
        }
        // Progress is set to 80 after finish has already been called on the wait screen.
        W1Midlet.getWaitScreen(midlet).setProgress(80);
    }
}
