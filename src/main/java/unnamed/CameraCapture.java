/*
 * Takes a still picture from the device camera through the Mobile Media API. createView opens a
 * capture player and returns its viewfinder as a form Item, start begins the live preview, and
 * capture optionally grabs a snapshot into an ImageItem before closing the player, so each picture
 * needs the calls in that order. The snapshot bytes stay in the object for getEncodedSnapshot,
 * which returns them as Base64, and setPhoto puts in an image obtained elsewhere the same way.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import main.TextUtil;

public final class CameraCapture {
	private Image snapshotImage = null;
	private Item previewItem = null;
	private Player player = null;
	private VideoControl videoControl;
	/**
	 * Snapshot format string passed to getSnapshot; it stays JPEG at 160x120 unless the
	 * constructor finds PNG listed.
	 */
	private String encoding = "encoding=jpeg&width=160&height=120";
	private byte[] snapshotData;
	private ImageItem imageItem;

	public CameraCapture() {
		super();
		String supportedEncodings;
		supportedEncodings = System.getProperty("video.snapshot.encodings");
		if (supportedEncodings != null) {
			// PNG is chosen only when "png" is found past the start of the supported-encodings
			// property; a null property keeps JPEG.
			if (supportedEncodings.indexOf("png") > 0) {
				encoding = "encoding=png&width=160&height=120";
			}
		} else {
			encoding = "encoding=jpeg&width=160&height=120";
		}
	}

	public final Item createView() throws Exception {
		if (previewItem == null) {
			// Capture locators are tried in turn, image first, then video, then audio_video; a
			// failure of the last one propagates to the caller.
			try {
				player = Manager.createPlayer("capture://image");
			} catch (Exception ne1) {
				try {
					player = Manager.createPlayer("capture://video");
				} catch (Exception ne2) {
					player = Manager.createPlayer("capture://audio_video");
				}
			}
			player.realize();
			videoControl = (VideoControl) player
					.getControl("VideoControl");
			// Without a VideoControl previewItem stays null, so null is returned and the next call
			// builds a player again.
			if (videoControl != null) {
				previewItem = (Item) videoControl.initDisplayMode(
						VideoControl.USE_GUI_PRIMITIVE, null);
			}
		}
		return previewItem;
	}

	public final void start() throws MediaException {
		player.start();
	}

	public final void capture(boolean takeSnapshot) throws InterruptedException, MediaException {
		// With false the player is still closed, and any earlier snapshot and ImageItem are kept.
		if (takeSnapshot) {
			System.gc();
			Thread.sleep(80);
			snapshotData = videoControl.getSnapshot(encoding);
			snapshotImage = Image.createImage(snapshotData, 0,
					snapshotData.length);
			imageItem = new ImageItem(null, snapshotImage,
					Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_TOP
							| Item.LAYOUT_CENTER,
					null);
		}
		// The player is closed every time, so createView must build a new one before the next
		// preview.
		previewItem = null;
		videoControl = null;
		player.close();
	}

	public final ImageItem getPreview() {
		return imageItem;
	}

	public final void setPhoto(Image img, byte[] data) {
		snapshotImage = img;
		imageItem = new ImageItem(null, snapshotImage,
				Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_TOP
						| Item.LAYOUT_CENTER, null);
		snapshotData = data;
	}

	public final String getEncodedSnapshot() {
		return TextUtil.encodeBase64(snapshotData);
	}
}
