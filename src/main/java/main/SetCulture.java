package main;

import unnamed.AuthManager;
import unnamed.CallEntry;
import unnamed.CartEntry;
import unnamed.InterruptibleAction;

/**
 * Finds the locations whose name holds the search text, named in the current culture. They
 * replace locationSearch.productList.
 */
final class SetCulture implements InterruptibleAction {
    private final String cultureName;
    private final W1Midlet midlet;

    SetCulture(final W1Midlet midlet, final String cultureName) {
        this.midlet = midlet;
        this.cultureName = cultureName;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        CartEntry cacheStore = this.midlet.locationSearch;
        String userId = AuthManager.userAuth.text;
        String cultureId = W1Midlet.getLanguages(this.midlet).getCurrent().value;
        String culture = this.cultureName;
        String cultureIdCopy = cultureId;
        String userIdCopy = userId;
        CartEntry cacheStoreCopy = cacheStore;
        // Frees heap and pauses 80 ms before loading, and an interrupt during the pause is
        // rethrown unchecked.
        System.gc();
        Thread.sleep(80L);
        System.out.println(new StringBuffer().append("cultureId=").append(cultureIdCopy).toString());
        cacheStoreCopy.productList = CallEntry.searchLocations(userIdCopy, culture, cultureIdCopy);
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createLocationList(this.midlet, this.midlet.locationSearch.productList));
        // Cancel is added to the location list after the view is handed over.
        W1Midlet.getLocationList(this.midlet).addCommand(W1Midlet.getCancelCommand(this.midlet));
    }
}
