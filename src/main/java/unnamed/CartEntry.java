package unnamed;

/**
 * The locations found by a search and the location chosen among them.
 */
public final class CartEntry {
    public ProductList locations = null;

    public Product location = null;
}
