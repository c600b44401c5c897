/*
 * Base for a screen that draws a labelled progress bar along the bottom of the canvas with an
 * optional image centered above it. Subclasses push text, percent and image through the setters,
 * which repaint except setText, and call showNextScreen when done: it moves to the screen given to
 * finish or, without one, back to the screen that was current when this one was shown, which
 * showNotify records.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 进度画面基础类。
 */
public abstract class ProgressScreen extends Canvas {
	private Display display;
	private String text = "";
	private Image image;
	private Displayable nextScreen;
	private Displayable previousScreen;
	private int percent = -1;
	private int width, height;

	public ProgressScreen(Display display) {
		if (display == null) {
			throw new IllegalArgumentException(
					"Display parameter cannot be null.");
		}
		this.display = display;
	}

	/**
	 * 设置描述文本。
	 */
	public final void setText(String text) {
		this.text = text;
	}

	/**
	 * 设置进度百分比。
	 */
	public final void setProgress(int percent) {
		this.percent = percent;
		this.repaint();
	}

	public final void showProgress(String text, int percent) {
		this.text = text;
		this.setProgress(percent);
	}

	/**
	 * 设置显示的图片。
	 */
	public final void setImage(Image image) {
		this.image = image;
		this.repaint();
	}

	/**
	 * 设置进度条结束后显示的画面。
	 */
	public final void finish(Displayable nextScreen) {
		this.nextScreen = nextScreen;
	}

	protected void paint(Graphics g) {
		// -1 is the initial "no progress yet" value; paint leaves the canvas untouched until
		// setProgress is called.
		if (percent == -1) {
			return;
		}
		width = getWidth();
		height = getHeight();

		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);

		// Example: a 200 pixel wide canvas at 40 percent fills 80 pixels.
		int filledWidth = width * percent / 100;

		int centerX = width / 2;
		int fontHeight = font.getHeight();
		int barHeight = fontHeight + 1;
		// The bar is one font line plus one pixel high and sits 2 pixels above the bottom edge.
		int barTop = height - barHeight - 2;

		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		if (image != null) {
			g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		// 画背景框
		g.setColor(0x808080);
		g.drawRect(0, barTop, width - 1, barHeight - 1);
		g.setColor(0xffffff);
		g.fillRect(1, barTop + 1, width - 2, barHeight - 2);

		// 写文字
		g.setFont(font);
		// The text is drawn twice: black across the whole bar, then, after the filled part is
		// clipped and filled black, again in white, so the label shows inverted where the bar is
		// filled.
		g.setColor(0x000000);
		g.drawString(text, centerX, barTop + 1, Graphics.TOP | Graphics.HCENTER);

		// 画进度条
		g.setClip(1, barTop + 1, filledWidth, barHeight - 2);
		g.fillRect(1, barTop + 1, width - 2, barHeight - 2);

		g.setColor(0xffffff);
		g.drawString(text, centerX, barTop + 1, Graphics.TOP | Graphics.HCENTER);
	}

	protected void sizeChanged(int w, int h) {
		// paint reads the size afresh, so a repaint is enough to fit a new size.
		this.repaint();
	}

	protected final Display getDisplay() {
		return display;
	}

	protected final void showNextScreen() {
		if (nextScreen != null) {
			setCurrentScreen(display, null, nextScreen);
		} else if (previousScreen != null) {
			display.setCurrent(previousScreen);
		}
	}

	protected static void setCurrentScreen(Display display, Alert alert,
			Displayable screen) {
		// A null screen leaves the display unchanged; with an alert, the alert shows first and
		// then the screen.
		if (screen != null) {
			if (alert != null) {
				display.setCurrent(alert, screen);
			} else {
				display.setCurrent(screen);
			}
		}
	}

	protected void showNotify() {
		// Read before super.showNotify so the screen being replaced is recorded; when this screen
		// is current already (shown again), the one it replaced is kept.
		if (display.getCurrent() != this) {
			previousScreen = display.getCurrent();
		}
		super.showNotify();
	}
}
