package main;

import unnamed.AuthManager;
import unnamed.ContextHolder;
import unnamed.InterruptibleAction;
import unnamed.Localization;
import unnamed.XmlElement;

/**
 * Adds or removes a favourite provider. Any action other than "create" or "delete" does nothing.
 */
final class FavoriteAction implements InterruptibleAction {
    private final String action;
    private final String value;
    private final W1Midlet midlet;

    FavoriteAction(final W1Midlet midlet, final String action, final String value) {
        this.midlet = midlet;
        this.action = action;
        this.value = value;
    }

    @Override
    public final void run() {
        if (this.action.equals("create")) {
            W1Midlet.getWaitScreen(this.midlet).showProgress(Localization.translate("waitScreenText_AddFavorite"), 50);
            // On failure, adding returns to the main screen, while deleting returns to the
            // favourites list.
            W1Midlet.getWaitScreen(this.midlet).setErrorScreen(W1Midlet.createFormFor(this.midlet, Localization.translate("error_Unknown"), W1Midlet.getMainScreen(this.midlet)));
            final String userId = AuthManager.userAuth.sessionKey;
            final String value = this.value;
            XmlElement.addFavouriteProvider(userId, value);
            // After a successful add the alert leads back to the main screen.
            W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getMainScreen(this.midlet));
            W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("Favorite_SuccesfullCreate")));
        }
        else if (this.action.equals("delete")) {
            W1Midlet.getWaitScreen(this.midlet).showProgress(Localization.translate("waitScreenText_DeleteFavorite"), 50);
            W1Midlet.getWaitScreen(this.midlet).setErrorScreen(W1Midlet.createFormFor(this.midlet, Localization.translate("error_Unknown"), W1Midlet.getFavoritesList(this.midlet)));
            final ContextHolder apiClient = W1Midlet.getApiClient(this.midlet);
            // Removal goes through the cached state, so the list shown next is rebuilt from the
            // updated favourites without another fetch.
            XmlElement.removeFavouriteProvider(AuthManager.userAuth.sessionKey, this.value, apiClient.providers);
            W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createStringList(this.midlet, "favorite", W1Midlet.getApiClient(this.midlet).providers.getItemNames(), Localization.translate("Favorites")));
        }
    }
}
