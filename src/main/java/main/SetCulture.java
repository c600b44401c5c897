package main;

import unnamed.AuthManager;
import unnamed.CallEntry;
import unnamed.CartEntry;
import unnamed.InterruptibleAction;

/**
 * Builds a product list for the named culture, with the current culture id. It replaces
 * cacheStore2.locations.
 */
final class SetCulture implements InterruptibleAction {
    private final String cultureName;
    private final W1Midlet midlet;

    SetCulture(final W1Midlet midlet, final String cultureName) {
        this.midlet = midlet;
        this.cultureName = cultureName;
    }

    @Override
    public final void run() {
        try {
            W1Midlet.getWaitScreen(this.midlet).setProgress(30);
            CartEntry cacheStore = this.midlet.cacheStore2;
            String userId = AuthManager.userAuth.sessionKey;
            String cultureId = W1Midlet.getStore(this.midlet).getCurrent().value;
            String culture = this.cultureName;
            String cultureIdCopy = cultureId;
            String userIdCopy = userId;
            CartEntry cacheStoreCopy = cacheStore;
            // Frees heap and pauses 80 ms before loading, and an interrupt during the pause is
            // rethrown unchecked.
            System.gc();
            Thread.sleep(80L);
            System.out.println(new StringBuffer().append("cultureId=").append(cultureIdCopy).toString());
            cacheStoreCopy.locations = CallEntry.searchLocations(userIdCopy, culture, cultureIdCopy);
            W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createViewScreen(this.midlet, this.midlet.cacheStore2.locations));
            // Cancel is added to the category list after the view is handed over.
            W1Midlet.getCategoryList(this.midlet).addCommand(W1Midlet.getCancelCommand(this.midlet));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
