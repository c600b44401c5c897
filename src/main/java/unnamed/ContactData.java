package unnamed;

/**
 * The wallet address book as the screens use it: the groups with their contacts, the contact and
 * group chosen on the screens, the users found and the attribute being edited.
 */
public final class ContactData {
	public GroupList groups;
	public Option[] foundUsers;
	public ContactAttributeList attributes;
	/** The id of the group whose contact is handled. */
	public String groupId;
	/** The id of the group chosen in the group list. */
	public String selectedGroupId;
	public Option contact;
	public Option selectedContact;
	public Record attribute;
	public String[] phoneNumbers;

	/** Reads the contact's user and contact attributes into the groups. */
	public final void load(String sessionKey, String contactId, String groupId) throws Exception {
		ContactService.getContact(sessionKey, contactId, this.groups);
	}

	public final void loadContact(String sessionKey, String contactId, String groupId) throws Exception {
		// Same call as load, under another name.
		load(sessionKey, contactId, groupId);
	}

	/** Creates a group with that title and returns its id. */
	public final String createGroup(String sessionKey, String title) throws Exception {
		return ContactService.createContactGroup(sessionKey, title, this.groups);
	}

	public final void addGroup(String sessionKey, String title) throws Exception {
		// The id createGroup returns is dropped; call createGroup directly when the new group's id
		// is needed.
		createGroup(sessionKey, title);
	}
}
