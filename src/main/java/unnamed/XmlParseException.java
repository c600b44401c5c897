package unnamed;

/**
 * Unchecked, so parser failures pass through methods that declare nothing.
 */
public final class XmlParseException extends RuntimeException
{
    /**
     * The bare message, without the line and column prefix.
     */
    private String detail;

    /**
     * Example: line 3, column 7 and "x" give "In line 3 column 7: x".
     */
    public XmlParseException(final int line, final int column, final String detail) {
        super("In line " + line + " column " + column + ": " + detail);
        this.detail = detail;
    }

    public XmlParseException(final String detail) {
        super(detail);
        this.detail = detail;
    }

    public final String getDetail() {
        return this.detail;
    }
}
