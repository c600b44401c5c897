package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for a device camera, which MicroEmulator lacks: the player Manager hands out for
 * "capture://" locators. Its VideoControl shows a drawn view finder and takes a snapshot that it
 * draws in the encoding and size asked for ("encoding=png&width=160&height=120"). With the system
 * property camera.denied=true the device refuses the snapshot, as a user who denies the camera.
 */
final class CapturePlayer implements Player, VideoControl {
    private int state = UNREALIZED;
    private int shots;

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    /**
     * Ignores mode and arg and returns a blank 160x120 image item, where a real VideoControl shows
     * the live camera view.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return new ImageItem("Camera", Image.createImage(160, 120), Item.LAYOUT_CENTER, null);
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (Boolean.getBoolean("camera.denied")) {
            throw new SecurityException("Camera access denied");
        }
        String encoding = part(imageType, "encoding", "png");
        BufferedImage image = new BufferedImage(Integer.parseInt(part(imageType, "width", "160")),
                Integer.parseInt(part(imageType, "height", "120")), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 90, 160));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.YELLOW);
        g.fillOval(image.getWidth() / 4, image.getHeight() / 4, image.getWidth() / 2, image.getHeight() / 2);
        g.setColor(Color.WHITE);
        g.drawString("Photo " + (++shots), 4, 14);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, encoding, out)) {
                throw new MediaException("Unsupported encoding " + encoding);
            }
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
        return out.toByteArray();
    }

    private static String part(String imageType, String name, String fallback) {
        if (imageType != null) {
            String[] parts = imageType.split("&");
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith(name + "=")) {
                    return parts[i].substring(name.length() + 1);
                }
            }
        }
        return fallback;
    }

    /**
     * Sets REALIZED from any state, whereas MMAPI ignores realize on a player already realized,
     * prefetched or started, and throws IllegalStateException once closed.
     */
    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
    }

    public void stop() {
        state = PREFETCHED;
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/png";
    }

    public void setLoopCount(int count) {
    }

    /**
     * The listener is dropped, so this player never posts events, unlike MMAPI players.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }
}
