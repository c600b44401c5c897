package main;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Localization;

/**
 * Saves one group of settings chosen by the action string. Each branch writes the config and then
 * shows a confirmation alert.
 */
final class SettingsSaveTask implements InterruptibleAction {
    private final W1Midlet midlet;
    private final String action;

    SettingsSaveTask(W1Midlet newMidlet, String action) {
        midlet = newMidlet;
        this.action = action;
    }

    public final void run() {
        try {
            W1Midlet.getWaitScreen(midlet).setProgress(30);
            if (action.equals("save")) {
                try {
                    // Choice indexes 0 to 2 map in order to the three status settings. If the
                    // choice is missing, all the reads are skipped and the old values stay.
                    W1Midlet.getConfig(midlet).confirm = W1Midlet.getStatusChoice(midlet).isSelected(0);
                    W1Midlet.getConfig(midlet).sound = W1Midlet.getStatusChoice(midlet).isSelected(1);
                    W1Midlet.getConfig(midlet).hidden = W1Midlet.getStatusChoice(midlet).isSelected(2);
                    // Non-short-circuit &: auto refresh is not allowed without saved history, so
                    // enabling it forces saveHistory on.
                    if (!W1Midlet.getConfig(midlet).confirm & W1Midlet.getConfig(midlet).sound) {
                        W1Midlet.getConfig(midlet).confirm = true;
                    }
                } catch (Throwable ignored) {
                }
                W1Midlet.getConfig(midlet).save();
                W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("Settingsed")));
                // The previous screen is set after finish here, while other tasks set it before
                // finish.
                W1Midlet.setPreviousScreen(midlet, W1Midlet.getServiceList(midlet));
            }
            if (action.equals("display")) {
                try {
                    // The parse only validates the text. Non-numeric input aborts the whole save
                    // with "Format error!", so nothing else is written.
                    Integer.parseInt(W1Midlet.getNumberField(midlet).getString());
                    W1Midlet.getConfig(midlet).fontSize = W1Midlet.getNumberField(midlet).getString();
                } catch (NumberFormatException e) {
                    throw new Exception("Format error!");
                } catch (Throwable ignored) {
                }
                // If a choice cannot be read, its array stays all false. The matching settings are
                // then turned off, not left as they were.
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
                W1Midlet.getConfig(midlet).enabled = orderFlags[0];
                W1Midlet.getConfig(midlet).showHeaders = orderFlags[1];
                W1Midlet.getConfig(midlet).autoOpen = optionFlags[0];
                W1Midlet.getConfig(midlet).verbose = filterFlags[0];
                // The commands are swapped only when the filter is enabled. Disabling it does not
                // restore the OK command.
                if (W1Midlet.getConfig(midlet).verbose) {
                    W1Midlet.getContactMenuList(midlet).removeCommand(W1Midlet.getOkCommand(midlet));
                    W1Midlet.getContactMenuList(midlet).addCommand(W1Midlet.getHomeCommand(midlet));
                }
                W1Midlet.getConfig(midlet).save();
                W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("Settingsed")));
                W1Midlet.setPreviousScreen(midlet, W1Midlet.getServiceList(midlet));
            }
            if (action.equals("lang")) {
                try {
                    W1Midlet.getConfig(midlet).sortMode = W1Midlet.getFavouriteList(midlet).getSelectedIndex();
                    W1Midlet.getStore(midlet).selectByIndex(W1Midlet.getConfig(midlet).sortMode);
                    Localization.loadLocale(W1Midlet.getStore(midlet).getCurrent().value);
                } catch (Throwable ignored) {
                }
                // The culture entry is made only once, with the id of the Culture attribute read at
                // sign-in (none: it is created). Later language changes update just the locale.
                if (midlet.dataLoader.field == null) {
                    midlet.dataLoader.setFieldType("Culture");
                    midlet.dataLoader.field.name = W1Midlet.getSessionData(midlet).cultureAttributeId;
                }
                midlet.dataLoader.field.target = W1Midlet.getStore(midlet).getCurrent().value;
                // Data is reloaded with the new locale before the config is saved. A failure here
                // skips the save.
                midlet.dataLoader.updateField(AuthManager.userAuth.sessionKey, true);
                W1Midlet.getConfig(midlet).save();
                W1Midlet.setPreviousScreen(midlet, W1Midlet.getFavouriteList(midlet));
                W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("Language_Change")));
            }
            if (action.equals("notify")) {
                // Flag positions 0 to 2 map to incoming, outgoing and change notifications. If the
                // choice is missing, all three are turned off.
                boolean notifyFlags[] = new boolean[3];
                try {
                    W1Midlet.getFormatChoice(midlet).getSelectedFlags(notifyFlags);
                } catch (Throwable ignored) {
                }
                W1Midlet.getConfig(midlet).notify = notifyFlags[0];
                W1Midlet.getConfig(midlet).compact = notifyFlags[1];
                W1Midlet.getConfig(midlet).wrap = notifyFlags[2];
                W1Midlet.getConfig(midlet).save();
                W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createAlertFor(midlet, Localization.translate("Settingsed")));
                W1Midlet.setPreviousScreen(midlet, W1Midlet.getServiceList(midlet));
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
