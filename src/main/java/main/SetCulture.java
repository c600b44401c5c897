package main;

import unnamed.AuthManager;
import unnamed.CallEntry;
import unnamed.CartEntry;
import unnamed.InterruptibleAction;

/**
 * Finds the locations whose name holds the search text, named in the current culture. They
 * replace locationSearch.locations.
 */
final class SetCulture implements InterruptibleAction {
    private final String searchText;
    private final W1Midlet midlet;

    SetCulture(final W1Midlet midlet, final String searchText) {
        this.midlet = midlet;
        this.searchText = searchText;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        CartEntry locationSearch = this.midlet.locationSearch;
        String sessionKey = AuthManager.userAuth.sessionKey;
        String cultureId = W1Midlet.getLanguages(this.midlet).getCurrent().value;
        // Frees heap and pauses 80 ms before loading.
        System.gc();
        Thread.sleep(80L);
        System.out.println("cultureId=" + cultureId);
        locationSearch.locations = CallEntry.searchLocations(sessionKey, this.searchText, cultureId);
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createLocationList(this.midlet, this.midlet.locationSearch.locations));
        // Cancel is added to the location list after the view is handed over.
        W1Midlet.getLocationList(this.midlet).addCommand(W1Midlet.getCancelCommand(this.midlet));
    }
}
