package main;

import unnamed.AuthManager;
import unnamed.ContextHolder;
import unnamed.InterruptibleAction;
import unnamed.Localization;
import unnamed.XmlElement;

/**
 * Runs one of "group", "provider", "favorite" or "find" against the provider catalogue. Any other
 * action does nothing, and the wait screen is left as it is.
 */
final class ProviderAction implements InterruptibleAction {
    private final String action;
    private final W1Midlet midlet;

    ProviderAction(final W1Midlet midlet, final String action) {
        this.midlet = midlet;
        this.action = action;
    }

    @Override
    public final void run() {
        try {
            if (this.action.equals("group")) {
                W1Midlet.getWaitScreen(this.midlet).showProgress(Localization.translate("waitScreenText_ProvidersGroup"), 30);
                // The error screen is registered before the fetch, so a failure returns the user
                // to the provider menu.
                W1Midlet.getWaitScreen(this.midlet).setErrorScreen(W1Midlet.createFormFor(this.midlet, Localization.translate("error_Unknown"), W1Midlet.getProviderMenu(this.midlet)));
                final ContextHolder apiClient = W1Midlet.getApiClient(this.midlet);
                final String userId = AuthManager.userAuth.sessionKey;
                final boolean refresh = W1Midlet.getConfig(this.midlet).confirm;
                final String cultureId = W1Midlet.getStore(this.midlet).getCurrent().value;
                boolean reload = refresh;
                String userKey = userId;
                ContextHolder localApiClient = apiClient;
                // Groups are fetched once and then served from state. The refresh flag is passed
                // only on that first fetch.
                if (!apiClient.providers.hasSections()) {
                    XmlElement.fetchProviderGroups(userKey, localApiClient.providers, reload, cultureId);
                }
                W1Midlet.getWaitScreen(this.midlet).setProgress(80);
                W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createStringList(this.midlet, this.action, W1Midlet.getApiClient(this.midlet).providers.getSectionNames(), Localization.translate("ProviderMenuTitle")));
            }
            else if (this.action.equals("provider")) {
                // The selected group index is read several times below. It must not change while
                // this runs, or the title, id and names will disagree.
                final String viewTitle = W1Midlet.getGroupList(this.midlet).getString(W1Midlet.getGroupList(this.midlet).getSelectedIndex());
                W1Midlet.getWaitScreen(this.midlet).showProgress(viewTitle, 50);
                W1Midlet.getWaitScreen(this.midlet).setErrorScreen(W1Midlet.createFormFor(this.midlet, Localization.translate("error_Unknown"), W1Midlet.getGroupList(this.midlet)));
                final ContextHolder apiClient = W1Midlet.getApiClient(this.midlet);
                final String userId = AuthManager.userAuth.sessionKey;
                final String idAt = W1Midlet.getApiClient(this.midlet).providers.getSectionName(W1Midlet.getGroupList(this.midlet).getSelectedIndex());
                final boolean refresh = W1Midlet.getConfig(this.midlet).confirm;
                String providerId = idAt;
                String userKey = userId;
                ContextHolder localApiClient = apiClient;
                // Providers for a group are cached by id, so only an uncached group triggers a
                // fetch.
                if (!apiClient.providers.hasSection(providerId)) {
                    // Frees heap and pauses 80 ms before the potentially large provider download.
                    System.gc();
                    Thread.sleep(80L);
                    XmlElement.fetchProviders(userKey, providerId, localApiClient.providers, refresh);
                }
                W1Midlet.getWaitScreen(this.midlet).setProgress(80);
                W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createStringList(this.midlet, this.action, W1Midlet.getApiClient(this.midlet).providers.getEntryNames(W1Midlet.getGroupList(this.midlet).getSelectedIndex()), viewTitle));
            }
            else if (this.action.equals("favorite")) {
                W1Midlet.getWaitScreen(this.midlet).showProgress(Localization.translate("waitScreenText_FavoriteProviders"), 50);
                W1Midlet.getWaitScreen(this.midlet).setErrorScreen(W1Midlet.createFormFor(this.midlet, Localization.translate("error_Unknown"), W1Midlet.getProviderMenu(this.midlet)));
                final ContextHolder apiClient = W1Midlet.getApiClient(this.midlet);
                // Favourites are fetched again on every run, with no cache check.
                XmlElement.fetchFavouriteProviders(AuthManager.userAuth.sessionKey, apiClient.providers);
                W1Midlet.getWaitScreen(this.midlet).setProgress(80);
                W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createStringList(this.midlet, this.action, W1Midlet.getApiClient(this.midlet).providers.getItemNames(), Localization.translate("Favorites")));
            }
            else if (this.action.equals("find")) {
                W1Midlet.getWaitScreen(this.midlet).showProgress(Localization.translate("waitScreenText_FindProviders"), 50);
                W1Midlet.getWaitScreen(this.midlet).setErrorScreen(W1Midlet.createFormFor(this.midlet, Localization.translate("error_Unknown"), W1Midlet.getProviderMenu(this.midlet)));
                final ContextHolder apiClient = W1Midlet.getApiClient(this.midlet);
                final String userId = AuthManager.userAuth.sessionKey;
                final String string = W1Midlet.getAmountBox(this.midlet).getString();
                String userKey = userId;
                ContextHolder localApiClient = apiClient;
                // An empty search text is rejected before any request, with a localized message.
                if (string.length() == 0) {
                    throw new Exception(Localization.translate("error_NoFindValue"));
                }
                XmlElement.findProviders(userKey, string, localApiClient.providers);
                W1Midlet.getWaitScreen(this.midlet).setProgress(80);
                W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createStringList(this.midlet, this.action, W1Midlet.getApiClient(this.midlet).providers.getExtraNames(), Localization.translate("Founded")));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
