/*
 * Adds or removes a provider in the user's favorites, as chosen by the action string; any other
 * action does nothing. Each branch first shows a progress message and sets an error form whose
 * return screen fits that branch: the main screen for "create" and the favorites list for
 * "delete".
 */
package main;

import unnamed.AuthManager;
import unnamed.ContextHolder;
import unnamed.InterruptibleAction;
import unnamed.Localization;
import unnamed.XmlElement;

final class FavoriteAction implements InterruptibleAction {
    private final String action;
    private final String providerId;
    private final W1Midlet midlet;

    FavoriteAction(final W1Midlet midlet, final String action, final String providerId) {
        this.midlet = midlet;
        this.action = action;
        this.providerId = providerId;
    }

    @Override
    public final void run() throws Exception {
        if (this.action.equals("create")) {
            W1Midlet.getWaitScreen(this.midlet).showProgress(Localization.translate("waitScreenText_AddFavorite"), 50);
            W1Midlet.getWaitScreen(this.midlet).setErrorScreen(W1Midlet.createErrorForm(this.midlet, Localization.translate("error_Unknown"), W1Midlet.getMainScreen(this.midlet)));
            final String sessionKey = AuthManager.userAuth.sessionKey;
            XmlElement.addFavouriteProvider(sessionKey, this.providerId);
            // Set before finish so that closing the success alert returns to the main screen.
            W1Midlet.setPreviousScreen(this.midlet, W1Midlet.getMainScreen(this.midlet));
            W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createAlertFor(this.midlet, Localization.translate("Favorite_SuccesfullCreate")));
        }
        else if (this.action.equals("delete")) {
            W1Midlet.getWaitScreen(this.midlet).showProgress(Localization.translate("waitScreenText_DeleteFavorite"), 50);
            W1Midlet.getWaitScreen(this.midlet).setErrorScreen(W1Midlet.createErrorForm(this.midlet, Localization.translate("error_Unknown"), W1Midlet.getFavoritesList(this.midlet)));
            final ContextHolder catalog = W1Midlet.getProviderCatalog(this.midlet);
            // The favorites list shown next is built from the same providers object passed here,
            // not fetched again.
            XmlElement.removeFavouriteProvider(AuthManager.userAuth.sessionKey, this.providerId, catalog.providers);
            // The delete branch shows the list directly and sets no previous screen, unlike
            // create.
            W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createCatalogList(this.midlet, "favorite", W1Midlet.getProviderCatalog(this.midlet).providers.getItemNames(), Localization.translate("Favorites")));
        }
    }
}
