/*
 * Copies one settings screen into the shared config, picked by the action: status options, display
 * options with page size, language, or notifications. Each branch reads the midlet's choice
 * widgets into config fields, calls save, then finishes the wait screen with a translated alert.
 * Most widget reads sit in catch-all blocks, so a failed read leaves old or default values and the
 * save still runs.
 */
package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Localization;

final class SettingsSaveTask implements InterruptibleAction {
    private final W1Midlet midlet;
    /**
     * Only "save", "display", "lang" and "notify" do anything; any other value just sets progress
     * to 30.
     */
    private final String action;

    SettingsSaveTask(W1Midlet midlet, String action) {
        this.midlet = midlet;
        this.action = action;
    }

    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        if (action.equals("save")) {
            try {
                // Indexes 0 to 2 map to saveProviders, autoRefresh and hiddenStatus. If a read
                // throws, the fields set before it keep their new values.
                W1Midlet.getConfig(midlet).saveProviders = W1Midlet.getStatusChoice(midlet).isSelected(0);
                W1Midlet.getConfig(midlet).autoRefresh = W1Midlet.getStatusChoice(midlet).isSelected(1);
                W1Midlet.getConfig(midlet).hiddenStatus = W1Midlet.getStatusChoice(midlet).isSelected(2);
                // Non-short-circuit &: auto refresh is not allowed without keeping the provider
                // list, so enabling it turns keeping the list on.
                if (!W1Midlet.getConfig(midlet).saveProviders & W1Midlet.getConfig(midlet).autoRefresh) {
                    W1Midlet.getConfig(midlet).saveProviders = true;
                }
            } catch (Throwable ignored) {
            }
            W1Midlet.getConfig(midlet).save();
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("Settingsed")));
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getSettingsMenu(midlet));
        }
        if (action.equals("display")) {
            try {
                // Parsing only checks the text, which is then stored as is: "20" is kept as "20",
                // while "2x" throws "Format error!" and nothing below runs. Other failures leave
                // pageSize unchanged.
                Integer.parseInt(W1Midlet.getPageSizeField(midlet).getString());
                W1Midlet.getConfig(midlet).pageSize = W1Midlet.getPageSizeField(midlet).getString();
            } catch (NumberFormatException e) {
                throw new Exception("Format error!");
            } catch (Throwable ignored) {
            }
            // The arrays start all false and each choice is read in its own try, so a choice that
            // fails to read is saved as all off.
            boolean orderFlags[] = new boolean[2];
            boolean optionFlags[] = new boolean[1];
            boolean filterFlags[] = new boolean[1];
            try {
                W1Midlet.getOrderChoice(midlet).getSelectedFlags(orderFlags);
            } catch (Throwable ignored) {
            }
            try {
                W1Midlet.getOptionChoice(midlet).getSelectedFlags(optionFlags);
            } catch (Throwable ignored) {
            }
            try {
                W1Midlet.getFilterChoice(midlet).getSelectedFlags(filterFlags);
            } catch (Throwable ignored) {
            }
            // Order flag 0 is byDate, flag 1 is ascending.
            W1Midlet.getConfig(midlet).byDate = orderFlags[0];
            W1Midlet.getConfig(midlet).ascending = orderFlags[1];
            W1Midlet.getConfig(midlet).newOnly = optionFlags[0];
            W1Midlet.getConfig(midlet).filterOn = filterFlags[0];
            // Only the filter being on touches the filter menu, swapping OK for Home; when it is
            // off, the menu's commands stay as they are.
            if (W1Midlet.getConfig(midlet).filterOn) {
                W1Midlet.getFilterMenu(midlet).removeCommand(W1Midlet.getOkCommand(midlet));
                W1Midlet.getFilterMenu(midlet).addCommand(W1Midlet.getHomeCommand(midlet));
            }
            W1Midlet.getConfig(midlet).save();
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("Settingsed")));
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getSettingsMenu(midlet));
        }
        if (action.equals("lang")) {
            try {
                // The index is stored first, so if the lookup or the locale load throws, the
                // config keeps the new index while the current language read below may be the
                // previous one.
                W1Midlet.getConfig(midlet).languageIndex = W1Midlet.getLanguageList(midlet).getSelectedIndex();
                W1Midlet.getLanguages(midlet).selectByIndex(W1Midlet.getConfig(midlet).languageIndex);
                Localization.loadLocale(W1Midlet.getLanguages(midlet).getCurrent().value);
            } catch (Throwable ignored) {
            }
            // The culture entry is made only once, with the id of the Culture attribute read at
            // sign-in (none: it is created). Later language changes update just the locale.
            if (midlet.cultureEditor.field == null) {
                midlet.cultureEditor.setFieldType("Culture");
                midlet.cultureEditor.field.name = W1Midlet.getCountsAndCulture(midlet).cultureAttributeId;
            }
            midlet.cultureEditor.field.value = W1Midlet.getLanguages(midlet).getCurrent().value;
            // The Culture attribute is written to the back end before the config is saved. A
            // failure here skips the save.
            midlet.cultureEditor.updateField(AuthManager.userAuth.sessionKey, true);
            W1Midlet.getConfig(midlet).save();
            // This branch returns to the language list instead of the settings menu, and sets it
            // before finish.
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getLanguageList(midlet));
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("Language_Change")));
        }
        if (action.equals("notify")) {
            // Flags 0 to 2 map to incoming, outgoing and change notifications.
            boolean notifyFlags[] = new boolean[3];
            try {
                W1Midlet.getNotifyChoice(midlet).getSelectedFlags(notifyFlags);
            } catch (Throwable ignored) {
            }
            W1Midlet.getConfig(midlet).notifyIncoming = notifyFlags[0];
            W1Midlet.getConfig(midlet).notifyOutgoing = notifyFlags[1];
            W1Midlet.getConfig(midlet).notifyChanges = notifyFlags[2];
            W1Midlet.getConfig(midlet).save();
            W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("Settingsed")));
            W1Midlet.setPreviousScreen(midlet, W1Midlet.getSettingsMenu(midlet));
        }
    }
}
