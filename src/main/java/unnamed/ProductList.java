/*
 * Holds an array of Product; the size argument is ignored and items starts empty.
 */
package unnamed;

public final class ProductList {
    public Product[] items = new Product[0];

    public ProductList(int size) {
    }
}
