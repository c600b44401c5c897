package unnamed;

/**
 * Read at sign-in: the counts of new transfers and invoices, and the id and value of the user's
 * culture attribute.
 */
public final class ImageInfo {
    public int[] newCounts = null;

    public String cultureAttributeId = null;

    public String culture = null;
}
