/*
 * Runnable that asks FileBrowser to list the folder for one browser and turns any failure into an
 * error alert over that browser.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Lists the browser's folder; a SecurityException or any other failure shows a two-second error
 * alert.
 */
final class FileLoadTask implements Runnable {
    private final FileBrowser browser;

    FileLoadTask(FileBrowser browser) {
        this.browser = browser;
    }

    public final void run() {
        try {
            // A SecurityException is caught before the general catch, so access problems get their
            // own message rather than the read-error one.
            FileBrowser.listDirectory(this.browser);
        } catch (SecurityException exc) {
            Alert alert = new Alert("Error", Localization.translate("FileAccessEr"), null, AlertType.ERROR);
            alert.setTimeout(2000);
            // The two-argument setCurrent shows the alert first and moves to the browser once the
            // alert's two-second timeout ends.
            FileBrowser.getDisplay(this.browser).setCurrent(alert, this.browser);
        } catch (Exception exc) {
            exc.printStackTrace();
            Alert alert = new Alert("Error", Localization.translate("FileReadEr"), null, AlertType.ERROR);
            alert.setTimeout(2000);
            FileBrowser.getDisplay(this.browser).setCurrent(alert, this.browser);
        }
    }
}
