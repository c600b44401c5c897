/*
 * Tests the photo screens on menu entry 8: a picture taken with the camera, cancelling it, a
 * camera refused by the device, and pictures loaded from files, including one too large and one
 * that cannot be read. Before any case, fileSystem builds a temporary folder c/ with three files
 * and registers it as the emulator's file-system root, so the app's file browser lists them.
 * Helpers poll a list until an entry appears and select it, sending the select command straight to
 * a FileBrowser.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.FileBrowser;
import unnamed.Localization;

public class PhotoTest {
    /**
     * The c/ folder, kept so a case can delete a file while the browser lists it.
     */
    private static File folder;

    /** The device's file system: root c/ on a temporary folder, with a picture and a too large file. */
    @BeforeClass
    public static void fileSystem() throws Exception {
        // A new temporary directory serves as the device's file-system root.
        File root = java.nio.file.Files.createTempDirectory("fs").toFile();
        folder = new File(root, "c");
        folder.mkdirs();
        // A blank 40 by 30 PNG that the app can load.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "pic.png"));
        try (FileOutputStream big = new FileOutputStream(new File(folder, "big.png"))) {
            // 200,001 zero bytes, a file the app refuses as too large.
            big.write(new byte[200001]);
        }
        // An empty file that a case deletes after the browser has listed it.
        new FileOutputStream(new File(folder, "gone.png")).close();
        AppDriver.start();
        // Maps the emulator file system's fsRoot to the temporary root, done after
        // AppDriver.start.
        new org.microemu.cldc.file.FileSystem().registerImplementation(Collections.singletonMap("fsRoot", root.getPath()));
    }

    private static W1Midlet openPhoto() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79004445566", "secret2");
        AppDriver.openMenu(8);
        return midlet;
    }

    /** Selects the item once the list shows it. */
    private static void choose(W1Midlet midlet, List list, String item) throws InterruptedException {
        // Polls up to 200 times every 25 ms, about 5 seconds, and compares whole entries exactly.
        for (int wait = 0; wait < 200; wait++) {
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).equals(item)) {
                    list.setSelectedIndex(i, true);
                    // A FileBrowser gets the select command through its own commandAction; other
                    // lists go through AppDriver.
                    if (list instanceof FileBrowser) {
                        ((FileBrowser) list).commandAction(List.SELECT_COMMAND, list);
                    } else {
                        AppDriver.command(List.SELECT_COMMAND, list);
                    }
                    return;
                }
            }
            Thread.sleep(25);
        }
        // On timeout the error lists the title and every entry seen.
        StringBuilder items = new StringBuilder(list.getTitle());
        for (int i = 0; i < list.size(); i++) {
            items.append(' ').append(list.getString(i));
        }
        throw new AssertionError("no " + item + " in " + items);
    }

    /** Opens the file browser, enters c/ and chooses the file. */
    private static void pick(W1Midlet midlet, String name) throws Exception {
        choose(midlet, AppDriver.waitFor(midlet.photoMenu), Localization.translate("FromFile"));
        List browser = AppDriver.waitFor(W1Midlet.getFileBrowser(midlet));
        // A browser still at the root enters c/ first; one already inside it goes straight to the
        // file.
        if (browser.getTitle().equals("/")) {
            choose(midlet, browser, "c/");
        }
        choose(midlet, browser, name);
    }

    @Test
    public void aPhotoIsTakenWithTheCameraAndCancelGoesBack() throws Exception {
        W1Midlet midlet = openPhoto();
        // Two rounds check that the camera works again after the first photo is cancelled.
        for (int shot = 0; shot < 2; shot++) {
            choose(midlet, AppDriver.waitFor(midlet.photoMenu), Localization.translate("Camera"));
            Form camera = AppDriver.waitFor(W1Midlet.getCameraForm(midlet));
            // The camera form holds a single item.
            assertEquals(1, camera.size());
            AppDriver.command(midlet.captureCommand, camera);
            Form photo = AppDriver.waitFor(W1Midlet.getPhotoForm(midlet));
            // The snapshot shown is 160 pixels wide.
            assertEquals(160, ((ImageItem) photo.get(0)).getImage().getWidth());
            assertNotNull(W1Midlet.getCamera(midlet).getEncodedSnapshot());
            // Cancel returns to the photo menu for the next round.
            AppDriver.command(midlet.cancelCommand, photo);
        }
        AppDriver.waitFor(midlet.photoMenu);
    }

    @Test
    public void aCameraRefusedByTheDeviceShowsAnError() throws Exception {
        W1Midlet midlet = openPhoto();
        // Makes the device refuse the camera; cleared in finally so later cases get it.
        System.setProperty("camera.denied", "true");
        try {
            choose(midlet, AppDriver.waitFor(midlet.photoMenu), Localization.translate("Camera"));
            AppDriver.command(midlet.captureCommand, AppDriver.waitFor(W1Midlet.getCameraForm(midlet)));
            assertEquals(Localization.translate("CameraError"), AppDriver.alertText());
        } finally {
            System.clearProperty("camera.denied");
        }
    }

    @Test
    public void aPictureIsLoadedFromAFile() throws Exception {
        W1Midlet midlet = openPhoto();
        pick(midlet, "pic.png");
        Form photo = AppDriver.waitFor(W1Midlet.getPhotoForm(midlet));
        // The width of 40 is the picture's own, so the file is shown at its size.
        assertEquals(40, ((ImageItem) photo.get(0)).getImage().getWidth());
        AppDriver.command(midlet.cancelCommand, photo);
        AppDriver.waitFor(midlet.photoMenu);
    }

    @Test
    public void aTooLargeFileAndAFileThatCannotBeReadAreRefused() throws Exception {
        W1Midlet midlet = openPhoto();
        pick(midlet, "big.png");
        assertEquals(Localization.translate("FileSizeEr"), AppDriver.alertText());
        AppDriver.dismiss();
        // The file is deleted while the browser still lists it, so choosing it fails when it is
        // read.
        assertTrue(new File(folder, "gone.png").delete());
        choose(midlet, AppDriver.waitFor(midlet.fileBrowser), "gone.png");
        assertEquals(Localization.translate("FileReadEr"), AppDriver.alertText());
        // The refusal leaves no file recreated.
        assertFalse(new File(folder, "gone.png").exists());
    }
}
