package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Element;

/**
 * The wallet address book of each user: contact groups (group 0 always there), contacts (wallet
 * users or phone-book imports) and their attributes; FindUser looks through the users, their names
 * and the attributes they show (kept by ProfileOps).
 */
final class ContactOps {
    private static final class Contact {
        final String id;
        String userId;
        String groupId;
        String title;
        /** Attribute id to {type, value, comment}. */
        final Map<String, String[]> attributes = new LinkedHashMap<>();

        Contact(String id, String userId, String groupId, String title) {
            this.id = id;
            this.userId = userId;
            this.groupId = groupId;
            this.title = title;
        }
    }

    /** Per login: group id to title, and contact id to contact. */
    private static final Map<String, Map<String, String>> GROUPS = new LinkedHashMap<>();
    private static final Map<String, Map<String, Contact>> CONTACTS = new LinkedHashMap<>();
    private static final Pattern VALUE = Pattern.compile(" Value=\"([^\"]*)\"");
    private static int nextId = 1;

    private ContactOps() {
    }

    static void register() {
        WalletServer.register("GetContactGroups", call -> {
            StringBuilder list = new StringBuilder();
            synchronized (ContactOps.class) {
                for (Map.Entry<String, String> group : groups(call.user().login).entrySet()) {
                    list.append("<ContactGroup ContactGroupId=\"").append(group.getKey()).append("\" Title=\"")
                            .append(Call.escape(group.getValue())).append("\"/>");
                }
            }
            return list.toString();
        });
        WalletServer.register("GetContacts", call -> {
            String login = call.user().login;
            StringBuilder list = new StringBuilder();
            synchronized (ContactOps.class) {
                String groupId = group(login, call.text("ContactGroupId"));
                for (Contact contact : contacts(login).values()) {
                    if (contact.groupId.equals(groupId)) {
                        list.append("<Contact").append(attributes(contact)).append("/>");
                    }
                }
            }
            return list.toString();
        });
        WalletServer.register("CreateContactGroup", call -> {
            String login = call.user().login;
            String title = call.required("Title");
            synchronized (ContactOps.class) {
                String id = String.valueOf(nextId++);
                groups(login).put(id, title);
                return id;
            }
        });
        WalletServer.register("RenameContactGroup", call -> {
            String login = call.user().login;
            String title = call.required("Title");
            synchronized (ContactOps.class) {
                groups(login).put(group(login, call.text("ContactGroupId")), title);
            }
            return null;
        });
        WalletServer.register("DeleteContactGroup", call -> {
            String login = call.user().login;
            synchronized (ContactOps.class) {
                String groupId = group(login, call.text("ContactGroupId"));
                if ("0".equals(groupId)) {
                    throw new Fault("DEFAULT_GROUP", "The default group cannot be deleted");
                }
                groups(login).remove(groupId);
                contacts(login).values().removeIf(contact -> contact.groupId.equals(groupId));
            }
            return null;
        });
        WalletServer.register("FindUser", ContactOps::findUser);
        WalletServer.register("CreateContact", call -> {
            String login = call.user().login;
            String userId = call.required("ContactUserId");
            String title = call.required("Title");
            if (State.user(userId) == null) {
                throw new Fault("USER_NOT_FOUND", "No user " + userId);
            }
            synchronized (ContactOps.class) {
                Contact contact = new Contact(String.valueOf(nextId++), userId, group(login, call.text("ContactGroupId")), title);
                contacts(login).put(contact.id, contact);
                return attributes(contact);
            }
        });
        WalletServer.register("UpdateContact", call -> {
            String login = call.user().login;
            String title = call.required("Title");
            synchronized (ContactOps.class) {
                Contact contact = contact(login, call.text("ContactId"));
                contact.groupId = group(login, call.text("ContactGroupId"));
                contact.title = title;
                return attributes(contact);
            }
        });
        WalletServer.register("DeleteContact", call -> {
            String login = call.user().login;
            synchronized (ContactOps.class) {
                contacts(login).remove(contact(login, call.text("ContactId")).id);
            }
            return null;
        });
        WalletServer.register("GetContact", call -> {
            String login = call.user().login;
            synchronized (ContactOps.class) {
                Contact contact = contact(login, call.text("ContactId"));
                String users = contact.userId.isEmpty() ? "" : ProfileOps.userAttributesXml(contact.userId, false);
                return " ContactGroupId=\"" + contact.groupId + "\" ContactId=\"" + contact.id + "\"<UserAttributes>" + users
                        + "</UserAttributes>" + contactAttributes(contact);
            }
        });
        WalletServer.register("CreateContactAttribute", call -> {
            String login = call.user().login;
            String type = call.required("ContactAttributeTypeId");
            String value = call.required("Value");
            synchronized (ContactOps.class) {
                Contact contact = contact(login, call.text("ContactId"));
                String id = String.valueOf(nextId++);
                contact.attributes.put(id, new String[] {type, value, call.text("Comment")});
                return attribute(id, contact.attributes.get(id));
            }
        });
        WalletServer.register("UpdateContactAttribute", call -> {
            String login = call.user().login;
            String value = call.required("Value");
            synchronized (ContactOps.class) {
                String id = call.required("ContactAttributeId");
                String[] attribute = owner(login, id).attributes.get(id);
                attribute[1] = value;
                attribute[2] = call.text("Comment");
                return attribute(id, attribute);
            }
        });
        WalletServer.register("DeleteContactAttribute", call -> {
            String login = call.user().login;
            synchronized (ContactOps.class) {
                String id = call.required("ContactAttributeId");
                owner(login, id).attributes.remove(id);
                return id;
            }
        });
        WalletServer.register("CreateForeignContacts", ContactOps::createForeignContacts);
    }

    /** Users whose login, name or visible attribute values hold the text (any case). */
    private static String findUser(Call call) throws Fault {
        call.user();
        String text = call.required("SearchString").toLowerCase(Locale.ROOT);
        List<State.User> users;
        synchronized (State.class) {
            users = new ArrayList<>(State.USERS.values());
        }
        StringBuilder list = new StringBuilder();
        for (State.User user : users) {
            boolean found = user.login.contains(text) || user.name.toLowerCase(Locale.ROOT).contains(text);
            Matcher values = VALUE.matcher(ProfileOps.userAttributesXml(user.login, false));
            while (!found && values.find()) {
                found = values.group(1).toLowerCase(Locale.ROOT).contains(Call.escape(text));
            }
            if (found) {
                list.append("<User>").append(Call.tag("Title", user.name)).append(Call.tag("UserId", user.login))
                        .append(Call.tag("IsOnline", "false")).append("</User>");
            }
        }
        return list.toString();
    }

    /** Phone-book contacts with their numbers; a number that is a wallet login makes the contact that user. */
    private static synchronized String createForeignContacts(Call call) throws Fault {
        String login = call.user().login;
        StringBuilder list = new StringBuilder();
        for (Element element : call.findAll("Contact")) {
            String title = element.getAttribute("Title");
            Contact contact = new Contact(String.valueOf(nextId++), "", group(login, element.getAttribute("ContactGroupId")),
                    title.trim().isEmpty() ? "Unnamed" : title);
            for (Element attribute : Call.findAll(element, "ContactAttribute")) {
                String value = attribute.getAttribute("Value");
                if (State.user(value.replaceAll("\\D", "")) != null && contact.userId.isEmpty()) {
                    contact.userId = value.replaceAll("\\D", "");
                }
                contact.attributes.put(String.valueOf(nextId++), new String[] {attribute.getAttribute("ContactAttributeTypeId"), value, null});
            }
            contacts(login).put(contact.id, contact);
            list.append("<Contact").append(attributes(contact)).append(">").append(contactAttributes(contact)).append("</Contact>");
        }
        if (list.length() == 0) {
            throw new Fault("NO_CONTACTS", "No contacts to import");
        }
        return list.toString();
    }

    private static Map<String, String> groups(String login) {
        return GROUPS.computeIfAbsent(login, l -> {
            Map<String, String> groups = new LinkedHashMap<>();
            groups.put("0", "Contacts");
            return groups;
        });
    }

    private static Map<String, Contact> contacts(String login) {
        return CONTACTS.computeIfAbsent(login, l -> new LinkedHashMap<>());
    }

    private static String group(String login, String id) throws Fault {
        if (id == null || !groups(login).containsKey(id.trim())) {
            throw new Fault("GROUP_NOT_FOUND", "No contact group " + id);
        }
        return id.trim();
    }

    private static Contact contact(String login, String id) throws Fault {
        Contact contact = id == null ? null : contacts(login).get(id.trim());
        if (contact == null) {
            throw new Fault("CONTACT_NOT_FOUND", "No contact " + id);
        }
        return contact;
    }

    private static Contact owner(String login, String attributeId) throws Fault {
        for (Contact contact : contacts(login).values()) {
            if (contact.attributes.containsKey(attributeId)) {
                return contact;
            }
        }
        throw new Fault("ATTRIBUTE_NOT_FOUND", "No contact attribute " + attributeId);
    }

    /** A contact's XML attributes, each after a space. */
    private static String attributes(Contact contact) {
        return " Title=\"" + Call.escape(contact.title) + "\" ContactId=\"" + contact.id + "\" ContactUserId=\"" + contact.userId
                + "\" ContactGroupId=\"" + contact.groupId + "\" IsOnline=\"false\"";
    }

    private static String attribute(String id, String[] attribute) {
        return " ContactAttributeId=\"" + id + "\" ContactAttributeTypeId=\"" + Call.escape(attribute[0]) + "\" Value=\""
                + Call.escape(attribute[1]) + "\"" + (attribute[2] == null ? "" : " Comment=\"" + Call.escape(attribute[2]) + "\"");
    }

    private static String contactAttributes(Contact contact) {
        StringBuilder list = new StringBuilder("<ContactAttributes>");
        for (Map.Entry<String, String[]> attribute : contact.attributes.entrySet()) {
            list.append("<ContactAttribute").append(attribute(attribute.getKey(), attribute.getValue())).append("/>");
        }
        return list.append("</ContactAttributes>").toString();
    }
}
