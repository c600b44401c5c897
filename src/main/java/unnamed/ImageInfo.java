package unnamed;

/**
 * Image ids with a title and text.
 */
public final class ImageInfo {
    public int[] ids = null;

    public String title = null;

    public String text = null;
}
