package main;

import unnamed.AuthManager;
import unnamed.CallEntry;
import unnamed.CartEntry;
import unnamed.InterruptibleAction;

/**
 * Loads the children of the chosen location, named in the current culture, and shows them.
 */
final class RefreshCulture implements InterruptibleAction {
    private final W1Midlet midlet;

    RefreshCulture(final W1Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        CartEntry locationSearch = this.midlet.locationSearch;
        String sessionKey = AuthManager.userAuth.sessionKey;
        String cultureId = W1Midlet.getLanguages(this.midlet).getCurrent().value;
        // Frees heap and pauses 80 ms before the network call.
        System.gc();
        Thread.sleep(80L);
        // The result replaces product.children, and the view below is built from that field.
        locationSearch.location.children = CallEntry.getLocations(sessionKey, locationSearch.location.locationId, cultureId);
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createLocationList(this.midlet, this.midlet.locationSearch.location.children));
        W1Midlet.getLocationList(this.midlet).addCommand(W1Midlet.getCancelCommand(this.midlet));
    }
}
