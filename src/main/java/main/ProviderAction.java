/*
 * Loads part of the provider catalog for one of four actions ("group", "provider", "favorite" or
 * "find") into the shared catalog's providers. It shows the result as a catalog list with a title
 * that fits the action; any other action string does nothing. Each branch sets its own progress
 * text and an error form. That form returns to the provider menu, or to the group list for
 * "provider". The action string itself is passed on to createCatalogList.
 */
package main;

import unnamed.AuthManager;
import unnamed.ContextHolder;
import unnamed.InterruptibleAction;
import unnamed.Localization;
import unnamed.XmlElement;

final class ProviderAction implements InterruptibleAction {
    private final String action;
    private final W1Midlet midlet;

    ProviderAction(final W1Midlet midlet, final String action) {
        this.midlet = midlet;
        this.action = action;
    }

    @Override
    public final void run() throws Exception {
        if (this.action.equals("group")) {
            W1Midlet.getWaitScreen(this.midlet).showProgress(Localization.translate("waitScreenText_ProvidersGroup"), 30);
            W1Midlet.getWaitScreen(this.midlet).setErrorScreen(W1Midlet.createErrorForm(this.midlet, Localization.translate("error_Unknown"), W1Midlet.getProviderMenu(this.midlet)));
            final ContextHolder catalog = W1Midlet.getProviderCatalog(this.midlet);
            final String sessionKey = AuthManager.userAuth.sessionKey;
            final boolean useCache = W1Midlet.getConfig(this.midlet).saveProviders;
            final String cultureId = W1Midlet.getLanguages(this.midlet).getCurrent().value;
            // Groups are fetched once and then served from state. The useCache flag is passed
            // only on that first fetch.
            if (!catalog.providers.hasSections()) {
                XmlElement.fetchProviderGroups(sessionKey, catalog.providers, useCache, cultureId);
            }
            // Progress moves to 80 whether or not a fetch took place.
            W1Midlet.getWaitScreen(this.midlet).setProgress(80);
            W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createCatalogList(this.midlet, this.action, W1Midlet.getProviderCatalog(this.midlet).providers.getSectionNames(), Localization.translate("ProviderMenuTitle")));
        }
        else if (this.action.equals("provider")) {
            // The selected group name is both the progress text and the title of the provider
            // list.
            final String viewTitle = W1Midlet.getGroupList(this.midlet).getString(W1Midlet.getGroupList(this.midlet).getSelectedIndex());
            W1Midlet.getWaitScreen(this.midlet).showProgress(viewTitle, 50);
            W1Midlet.getWaitScreen(this.midlet).setErrorScreen(W1Midlet.createErrorForm(this.midlet, Localization.translate("error_Unknown"), W1Midlet.getGroupList(this.midlet)));
            final ContextHolder catalog = W1Midlet.getProviderCatalog(this.midlet);
            final String sessionKey = AuthManager.userAuth.sessionKey;
            // The group list was built from getSectionNames, so selected index 2 maps to the third
            // section name here and to that same section's entries at the end.
            final String groupId = W1Midlet.getProviderCatalog(this.midlet).providers.getSectionName(W1Midlet.getGroupList(this.midlet).getSelectedIndex());
            final boolean useCache = W1Midlet.getConfig(this.midlet).saveProviders;
            // Providers of a group are fetched only when the catalog has no section under that
            // group id; otherwise the stored ones are shown without a service call. Before a
            // fetch, the heap is collected and the thread pauses 80 ms. An interrupt during that
            // pause ends run with InterruptedException.
            if (!catalog.providers.hasSection(groupId)) {
                System.gc();
                Thread.sleep(80L);
                XmlElement.fetchProviders(sessionKey, groupId, catalog.providers, useCache);
            }
            W1Midlet.getWaitScreen(this.midlet).setProgress(80);
            W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createCatalogList(this.midlet, this.action, W1Midlet.getProviderCatalog(this.midlet).providers.getEntryNames(W1Midlet.getGroupList(this.midlet).getSelectedIndex()), viewTitle));
        }
        else if (this.action.equals("favorite")) {
            W1Midlet.getWaitScreen(this.midlet).showProgress(Localization.translate("waitScreenText_FavoriteProviders"), 50);
            W1Midlet.getWaitScreen(this.midlet).setErrorScreen(W1Midlet.createErrorForm(this.midlet, Localization.translate("error_Unknown"), W1Midlet.getProviderMenu(this.midlet)));
            final ContextHolder catalog = W1Midlet.getProviderCatalog(this.midlet);
            // Favorites are fetched again on every run, unlike groups and providers, and no cache
            // flag is passed.
            XmlElement.fetchFavouriteProviders(AuthManager.userAuth.sessionKey, catalog.providers);
            W1Midlet.getWaitScreen(this.midlet).setProgress(80);
            W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createCatalogList(this.midlet, this.action, W1Midlet.getProviderCatalog(this.midlet).providers.getItemNames(), Localization.translate("Favorites")));
        }
        else if (this.action.equals("find")) {
            W1Midlet.getWaitScreen(this.midlet).showProgress(Localization.translate("waitScreenText_FindProviders"), 50);
            W1Midlet.getWaitScreen(this.midlet).setErrorScreen(W1Midlet.createErrorForm(this.midlet, Localization.translate("error_Unknown"), W1Midlet.getProviderMenu(this.midlet)));
            final ContextHolder catalog = W1Midlet.getProviderCatalog(this.midlet);
            final String sessionKey = AuthManager.userAuth.sessionKey;
            final String searchText = W1Midlet.getFindBox(this.midlet).getString();
            // An empty search ends run with a translated error before any service call. Text of
            // one or more characters, even only spaces, is sent as typed.
            if (searchText.length() == 0) {
                throw new Exception(Localization.translate("error_NoFindValue"));
            }
            XmlElement.findProviders(sessionKey, searchText, catalog.providers);
            W1Midlet.getWaitScreen(this.midlet).setProgress(80);
            // Search results are listed from getExtraNames rather than the item names used for
            // favorites.
            W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.createCatalogList(this.midlet, this.action, W1Midlet.getProviderCatalog(this.midlet).providers.getExtraNames(), Localization.translate("Founded")));
        }
    }
}
