/*
 * Holds a name, value and title; the constructor's fourth argument is not stored.
 */
package unnamed;

public final class AuthInfo {
    public String name = null;

    public String value = null;

    public String title = null;

    public AuthInfo(String name, String value, String title, String fourth) {
        this.name = name;
        this.value = value;
        this.title = title;
    }
}
