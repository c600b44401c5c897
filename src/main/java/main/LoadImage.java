/*
 * Checks the file chosen in the file browser and reads it whole into memory. It then gives the
 * camera both the decoded image and the raw bytes, and shows the photo form with Cancel in place
 * of Logout.
 */
package main;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import unnamed.InterruptibleAction;
import unnamed.Localization;

/**
 * Loads an image file of at most 200000 bytes as the camera's photo and shows its preview.
 */
final class LoadImage implements InterruptibleAction {
    private final W1Midlet midlet;

    LoadImage(final W1Midlet midlet) {
        this.midlet = midlet;
    }

    @Override
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(this.midlet).setProgress(30);
        if (W1Midlet.getFileBrowser(this.midlet).getFile().canRead()) {
            // A file of exactly 200000 bytes is accepted; one of 200001 bytes is rejected before
            // any stream is opened.
            if (W1Midlet.getFileBrowser(this.midlet).getFile().fileSize() > 200000L) {
                throw new Exception(Localization.translate("FileSizeEr"));
            }
            final DataInputStream in = W1Midlet.getFileBrowser(this.midlet).getFile().openDataInputStream();
            // The cast to int stays in range because of the 200000-byte limit above.
            final byte[] data = new byte[(int)W1Midlet.getFileBrowser(this.midlet).getFile().fileSize()];
            // The buffer is filled whatever the size of each read; the stream is closed after.
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            // A file that cannot be decoded makes createImage throw here, so the camera's photo
            // and the form stay as they were.
            Image.createImage(data, 0, data.length);
            W1Midlet.getCamera(this.midlet).setPhoto(Image.createImage(data, 0, data.length), data);
            W1Midlet.getPhotoForm(this.midlet).deleteAll();
            W1Midlet.getPhotoForm(this.midlet).append(W1Midlet.getCamera(this.midlet).getPreview());
            W1Midlet.getPhotoForm(this.midlet).removeCommand(W1Midlet.getLogoutCommand(this.midlet));
            W1Midlet.getPhotoForm(this.midlet).addCommand(W1Midlet.getCancelCommand(this.midlet));
            W1Midlet.getWaitScreen(this.midlet).finish(W1Midlet.getPhotoForm(this.midlet));
        }
        else {
            throw new Exception(Localization.translate("FileReadEr"));
        }
    }
}
