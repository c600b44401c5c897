package javax.microedition.pim;

/** Stand-in of the JSR-75 PIM failure (see PIM). */
public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
