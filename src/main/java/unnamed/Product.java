/*
 * A location entry with an id, title, path text and a child count; children stays null until
 * assigned, so the count can be known before the list is.
 */
package unnamed;

public final class Product {
    public int childCount;

    public String locationId;

    public String pathString;

    public String title;

    public ProductList children;

    /**
     * The nestingLevel and isoCodeAlpha2 arguments are ignored, and children starts null.
     */
    public Product(String locationId, String nestingLevel, String isoCodeAlpha2, String title, String pathString, int childCount) {
        this.childCount = childCount;
        this.locationId = locationId;
        this.pathString = pathString;
        this.title = title;
        this.children = null;
    }
}
