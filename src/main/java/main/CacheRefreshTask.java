package main;

import unnamed.AuthManager;
import unnamed.CallHistory;
import unnamed.CallbackService;
import unnamed.ClientState;
import unnamed.InterruptibleAction;

/**
 * Loads one page of call history. The "refresh" action always starts from an empty history; any
 * other action reuses the cached page when it exists.
 */
final class CacheRefreshTask implements InterruptibleAction {
    private final W1Midlet midlet;
    private final String action;

    CacheRefreshTask(W1Midlet midlet, String action) {
        this.midlet = midlet;
        this.action = action;
    }

    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        // The page size is parsed from the settings. Non-numeric text throws before anything is
        // fetched.
        W1Midlet.getCallState(midlet).pageSize = Integer.parseInt(W1Midlet.getConfig(midlet).pageSize);
        ClientState state = W1Midlet.getCallState(midlet);
        String sessionKey = AuthManager.userAuth.sessionKey;
        // A GC hint plus a short sleep before the network call. The sleep may throw
        // InterruptedException, which run passes on.
        System.gc();
        Thread.sleep(80L);
        boolean fetch = true;
        if (action.equals("refresh")) {
            // Replacing the history drops every cached page, so the fetch below starts over.
            state.callHistory = new CallHistory();
        } else {
            // skip the download when the current page is already present
            try {
                // Any failure while looking up the page, such as a null history, is swallowed. It
                // leaves fetch true, so the page is downloaded.
                if (state.callHistory.getPage(state.callHistory.pageIndex) != null) {
                    fetch = false;
                }
            } catch (Throwable t) {
            }
        }
        if (fetch) {
            CallbackService.fetchCallsPage(sessionKey, state.callHistory, state.pageSize);
        }
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createCallJournal(midlet, W1Midlet.getCallState(midlet).callHistory));
        W1Midlet.getWaitScreen(midlet).setProgress(80);
    }
}
