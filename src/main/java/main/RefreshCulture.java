package main;

import unnamed.AuthManager;
import unnamed.CallEntry;
import unnamed.CartEntry;
import unnamed.InterruptibleAction;

/**
 * Reloads the call entry for the current product in the current culture and shows it.
 */
final class RefreshCulture implements InterruptibleAction {
    private final W1Midlet midlet;

    RefreshCulture(final W1Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() {
        try {
            W1Midlet.getWaitScreen(this.midlet).setProgress(30);
            CartEntry cacheStore = this.midlet.cacheStore2;
            String userId = AuthManager.userAuth.sessionKey;
            String cultureId = W1Midlet.getStore(this.midlet).getCurrent().value;
            CartEntry cacheStoreCopy = cacheStore;
            String userIdCopy = userId;
            // Frees heap and pauses 80 ms before the network call.
            System.gc();
            Thread.sleep(80L);
            // The result replaces product.options, and the view below is built from that field.
            cacheStoreCopy.location.options = CallEntry.getLocations(userIdCopy, cacheStoreCopy.location.name, cultureId);
            W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createViewScreen(this.midlet, this.midlet.cacheStore2.location.options));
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
