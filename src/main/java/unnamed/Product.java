package unnamed;

public final class Product {
    public int priority;

    public String name;

    public String code;

    public String label;

    public ProductList options;

    /**
     * The extra and note arguments are ignored, and options starts null.
     */
    public Product(String name, String extra, String note, String label, String code, int priority) {
        this.priority = priority;
        this.name = name;
        this.code = code;
        this.label = label;
        this.options = null;
    }
}
