package unnamed;

/**
 * Pairs a product with its list.
 */
public final class CartEntry {
    public ProductList productList = null;

    public Product product = null;
}
