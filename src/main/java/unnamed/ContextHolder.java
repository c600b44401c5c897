package unnamed;

/**
 * The provider catalogue the payment screens are built from.
 */
public final class ContextHolder {
    /**
     * Starts non-null, so screens can read providers before anything fills it.
     */
    public ListHolder providers = new ListHolder();
}
