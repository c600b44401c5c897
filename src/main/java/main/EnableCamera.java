/*
 * Starts capture first, so a refused camera stops the step before the photo form is touched. Only
 * then is the form rebuilt around the preview and made the next screen.
 */
package main;

import unnamed.InterruptibleAction;
import unnamed.Localization;

/**
 * Turns on camera capture and shows its preview in the photo form.
 */
final class EnableCamera implements InterruptibleAction {
    private final W1Midlet midlet;

    EnableCamera(final W1Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        try {
            W1Midlet.getCamera(this.midlet).capture(true);
        }
        catch (SecurityException ex) {
            // The platform's SecurityException is replaced by a translated camera message.
            throw new Exception(Localization.translate("CameraError"));
        }
        W1Midlet.getPhotoForm(this.midlet).deleteAll();
        W1Midlet.getPhotoForm(this.midlet).append(W1Midlet.getCamera(this.midlet).getPreview());
        W1Midlet.getPhotoForm(this.midlet).removeCommand(W1Midlet.getLogoutCommand(this.midlet));
        W1Midlet.getPhotoForm(this.midlet).addCommand(W1Midlet.getCancelCommand(this.midlet));
        W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.getPhotoForm(this.midlet));
    }
}
