/*
 * Mutable holder of login, password, user id, session key and a Property; both constructors create
 * info, so it starts non-null.
 */
package unnamed;

public final class Descriptor {
	public String login;
	public String password;
	public String userId;
	public String sessionKey;
	public Property info;

	public Descriptor(String login, String password) {
		this.info = new Property();
		this.login = login;
		this.password = password;
	}

	public Descriptor() {
		this.info = new Property();
	}
}
