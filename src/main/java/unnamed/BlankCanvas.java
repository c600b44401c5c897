/*
 * Canvas that ignores the DeviceInfo it receives and paints nothing at all.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas extends Canvas
{
    BlankCanvas(final DeviceInfo deviceInfo) {
    }

    protected final void paint(final Graphics graphics) {
    }
}
