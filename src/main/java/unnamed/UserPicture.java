/*
 * Plain data holder: an lcdui Image plus four public strings, with no behavior.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class UserPicture
{
    public Image image;
    public String title;
    public String subtitle;
    public String captchaId;
    public String imageUrl;

    public UserPicture()
    {
    }
}
