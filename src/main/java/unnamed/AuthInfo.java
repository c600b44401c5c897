package unnamed;

public final class AuthInfo {
    public String first = null;

    public String second = null;

    public String third = null;

    /**
     * The fourth argument is ignored.
     */
    public AuthInfo(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
