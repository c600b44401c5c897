package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for MicroEmulator's Manager (which it shadows on the class path, as stubs come first):
 * the same members, but a "capture://" locator gets the camera stand-in, CapturePlayer, instead of
 * null.
 */
public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        return locator.startsWith("capture://") ? new CapturePlayer() : null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return null;
    }

    /**
     * Plays nothing here, whereas MMAPI sounds the tone.
     */
    public static void playTone(int note, int duration, int volume) throws MediaException {
    }
}
