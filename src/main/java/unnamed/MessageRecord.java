/*
 * One chat log line: direction icon, formatted date and text.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MessageRecord {
    public Image icon;

    public String date;

    public String text;
}
