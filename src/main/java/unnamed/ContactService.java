/*
 * Builds SOAP requests for contact groups, contacts, contact attributes and user search, posts
 * each one through ServiceTask.post to the same interaction service path, and applies each reply
 * to the caller's GroupList. Each public request method is paired with a private parse method. The
 * parse method returns true, or null for methods that return data, when TextUtil.checkSoapFault
 * reports a fault. The request method then calls AuthManager.refreshSession and calls itself again
 * with AuthManager.userAuth.sessionKey. Otherwise the parser updates the local groups, contacts or
 * attribute lists from the reply. Any exception that reaches a public method is rethrown as a
 * plain Exception that carries only the message text.
 */
package unnamed;

import java.io.InputStreamReader;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;
import main.ServiceTask;
import main.TextUtil;

/**
 * All members are static, so there is no per-instance state. The two static fields are shared by
 * every call made through this class.
 */
public final class ContactService {
    /**
     * Written by parseCreateContactGroupResponse with the id of the group it has just added, and
     * read back by createContactGroup. Because the field is static, it holds the id stored by the
     * most recent successful parse.
     */
    private static String createdGroupId;
    /**
     * One shared lookup table. Every parser that builds a Record passes getValue(type) for the
     * attribute's type id as the Record's last argument.
     */
    private static ProfileFields attributeTypes = new ProfileFields();

    /**
     * Sends the escaped title, while the session key goes into the envelope unescaped. The parser
     * adds the new group to groups and stores its id in createdGroupId, and that id is what this
     * method returns.
     */
    public static String createContactGroup(String sessionKey, String title, GroupList groups) throws Exception {
        try {
            // Passes the full envelope, the action name and the service path. All requests in this
            // class use the same namespace and path and differ only in the body element.
            InputStreamReader response = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><CreateContactGroup xmlns=\"Wallet.Interaction11.WebService\"><Title>" + escapeXml(title) + "</Title></CreateContactGroup></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/CreateContactGroup", "/11/InteractionService.asmx");
            // A fault response: refresh the session and send the request again
            if (parseCreateContactGroupResponse(response, title, groups)) {
                // The refresh has to happen first, because the retry reads its key from
                // AuthManager.userAuth.sessionKey rather than from the sessionKey parameter.
                AuthManager.refreshSession();
                // The nested call's return value is dropped. The outer return still yields the new
                // id, because the nested parse overwrote the static createdGroupId before control
                // comes back here.
                createContactGroup(AuthManager.userAuth.sessionKey, title, groups);
            }
        } catch (Exception e) {
            // Only the message survives the rewrap, so the caller does not see the original
            // exception type or stack trace. The same pattern appears in every public method
            // below.
            throw new Exception(e.getMessage());
        }
        return createdGroupId;
    }

    /**
     * Sends all entries in one CreateForeignContacts request. Each key becomes a contact title and
     * each string in its array becomes a PhoneNumber attribute. Every contact goes into group
     * contacts.groupId. For example, {"Ann": ["111", "222"]} gives one Contact element
     * holding two ContactAttribute elements.
     */
    public static void importContacts(String sessionKey, ContactInfo contacts, GroupList groups) throws Exception {
        // The contact list is built by plain string concatenation, with one Contact element
        // appended per key in the order the enumeration yields them.
        String contactList = "";
        Enumeration keys = contacts.entries.keys();
        // Checked before anything is sent, so an empty table throws without a network request.
        if (contacts.entries.isEmpty()) {
            throw new Exception("No contacs for import!");
        }
        while (keys.hasMoreElements()) {
            String currentName = (String) keys.nextElement();
            // Only the title goes through escapeXml. The group id is inserted into the attribute
            // as it is.
            contactList = contactList + "<Contact Title=\"" + escapeXml(currentName) + "\" ContactGroupId=\"" + contacts.groupId + "\"><Attributes>";
            // The cast requires every value stored in entries to be a String array.
            String[] currentValue = (String[]) contacts.entries.get(currentName);
            // A key whose array is empty still yields a Contact element, with an empty Attributes
            // element inside it.
            if (currentValue.length > 0) {
                for (int i = 0; i < currentValue.length; i++) {
                    contactList = contactList + "<ContactAttribute ContactAttributeTypeId=\"PhoneNumber\" Value=\"" + escapeXml(currentValue[i]) + "\" />";
                }
            }
            contactList = contactList + "</Attributes></Contact>";
        }
        try {
            InputStreamReader response = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><CreateForeignContacts xmlns=\"Wallet.Interaction11.WebService\"><Contacts>" + contactList + "</Contacts></CreateForeignContacts></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/CreateForeignContacts", "/11/InteractionService.asmx");
            // The parser files every returned contact under contacts.groupId, the same group id
            // that was sent for each contact.
            if (parseCreateForeignContactsResponse(response, groups, contacts.groupId)) {
                AuthManager.refreshSession();
                // The retry rebuilds the whole list from the same table and sends it again with
                // the refreshed key.
                importContacts(AuthManager.userAuth.sessionKey, contacts, groups);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * The service identifies the group by groupId, but the parser retitles the local entry at
     * itemIndex. The caller must pass an index and an id that refer to the same group.
     */
    public static void renameContactGroup(String sessionKey, String title, String groupId, int itemIndex, GroupList groups) throws Exception {
        try {
            InputStreamReader response = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><RenameContactGroup xmlns=\"Wallet.Interaction11.WebService\"><ContactGroupId>" + groupId + "</ContactGroupId><Title>" + escapeXml(title) + "</Title></RenameContactGroup></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/RenameContactGroup", "/11/InteractionService.asmx");
            if (parseRenameContactGroupResponse(response, itemIndex, groupId, title, groups)) {
                AuthManager.refreshSession();
                renameContactGroup(AuthManager.userAuth.sessionKey, title, groupId, itemIndex, groups);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Returns the groupId it was given, after the parser has removed that group from groups. On a
     * fault the nested call returns that same id, which is why its result is not used.
     */
    public static String deleteContactGroup(String sessionKey, String groupId, GroupList groups) throws Exception {
        try {
            InputStreamReader response = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><DeleteContactGroup xmlns=\"Wallet.Interaction11.WebService\"><ContactGroupId>" + groupId + "</ContactGroupId></DeleteContactGroup></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/DeleteContactGroup", "/11/InteractionService.asmx");
            if (parseDeleteContactGroupResponse(response, groupId, groups)) {
                AuthManager.refreshSession();
                deleteContactGroup(AuthManager.userAuth.sessionKey, groupId, groups);
            }
            return groupId;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Builds and returns a new GroupList instead of updating an existing one. While parsing, one
     * GetContacts request is made per group, so the list comes back with each group's contacts
     * already loaded.
     */
    public static GroupList getContactGroups(String sessionKey) throws Exception {
        GroupList response;
        try {
            // A null parse result signals a fault. The session is refreshed and the whole request
            // is repeated with the new key.
            if ((response = parseGetContactGroupsResponse(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><GetContactGroups xmlns=\"Wallet.Interaction11.WebService\"/></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/GetContactGroups", "/11/InteractionService.asmx"), sessionKey)) == null) {
                AuthManager.refreshSession();
                response = getContactGroups(AuthManager.userAuth.sessionKey);
            }
            return response;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Called from parseGetContactGroupsResponse for each group. Returns that group's contacts, or
     * an empty array when reading the result's children throws.
     */
    private static Option[] fetchContacts(String sessionKey, String groupId) throws Exception {
        Option[] response;
        try {
            if ((response = parseGetContactsResponse(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><GetContacts xmlns=\"Wallet.Interaction11.WebService\"><ContactGroupId>" + groupId + "</ContactGroupId></GetContacts></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/GetContacts", "/11/InteractionService.asmx"))) == null) {
                AuthManager.refreshSession();
                response = fetchContacts(AuthManager.userAuth.sessionKey, groupId);
            }
            return response;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * oldContact.name is sent as the ContactId, so here Option.name holds the contact's id.
     * groupId is the group the contact should belong to after the update, and it may differ from
     * oldContact.groupId.
     */
    public static void updateContact(String sessionKey, Option oldContact, String title, String groupId, GroupList groups) throws Exception {
        try {
            InputStreamReader response = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><UpdateContact xmlns=\"Wallet.Interaction11.WebService\"><ContactId>" + oldContact.name + "</ContactId><ContactGroupId>" + groupId + "</ContactGroupId><Title>" + escapeXml(title) + "</Title></UpdateContact></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/UpdateContact", "/11/InteractionService.asmx");
            if (parseUpdateContactResponse(response, groups, oldContact)) {
                AuthManager.refreshSession();
                updateContact(AuthManager.userAuth.sessionKey, oldContact, title, groupId, groups);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Only oldContact.name is sent. On success the parser removes the contact with that name from
     * oldContact.groupId in groups.
     */
    public static void deleteContact(String sessionKey, Option oldContact, GroupList groups) throws Exception {
        try {
            InputStreamReader response = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><DeleteContact xmlns=\"Wallet.Interaction11.WebService\"><ContactId>" + oldContact.name + "</ContactId></DeleteContact></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/DeleteContact", "/11/InteractionService.asmx");
            if (parseDeleteContactResponse(response, groups, oldContact)) {
                AuthManager.refreshSession();
                deleteContact(AuthManager.userAuth.sessionKey, oldContact, groups);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Returns nothing. The parser fills the attribute lists of a contact that must already be
     * present in groups, and it finds that contact by the ContactGroupId and ContactId in the
     * reply, not by the contactId argument.
     */
    public static void getContact(String sessionKey, String contactId, GroupList groups) throws Exception {
        try {
            InputStreamReader response = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><GetContact xmlns=\"Wallet.Interaction11.WebService\"><ContactId>" + contactId + "</ContactId></GetContact></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/GetContact", "/11/InteractionService.asmx");
            if (parseGetContactResponse(response, groups)) {
                AuthManager.refreshSession();
                getContact(AuthManager.userAuth.sessionKey, contactId, groups);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * entry.name is sent as the attribute id and entry.value as the value. The Comment element is
     * left out entirely when entry.comment is null.
     */
    public static void updateContactAttribute(String sessionKey, Record entry, GroupList groups, String contactId, String groupId) throws Exception {
        String comment = "";
        InputStreamReader response;
        if (entry.comment != null) {
            comment = "<Comment>" + escapeXml(entry.comment) + "</Comment>";
        }
        try {
            // entry.name is sent as the ContactAttributeId, so the Record must already carry the
            // id the service assigned.
            response = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><UpdateContactAttribute xmlns=\"Wallet.Interaction11.WebService\"><ContactAttributeId>" + entry.name + "</ContactAttributeId><Value>" + escapeXml(entry.value) + "</Value>" + comment + "</UpdateContactAttribute></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/UpdateContactAttribute", "/11/InteractionService.asmx");
            // contactId and groupId are not sent to the service. They only let the parser find the
            // local contact whose secondary list receives the updated Record.
            if (parseUpdateContactAttributeResponse(response, groups, contactId, groupId)) {
                AuthManager.refreshSession();
                updateContactAttribute(AuthManager.userAuth.sessionKey, entry, groups, contactId, groupId);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * entry.label is sent as the attribute type id, and entry.name is not used. The service
     * assigns the new id, which the parser reads from the reply. contactId is sent, while groupId
     * only serves the local lookup.
     */
    public static void createContactAttribute(String sessionKey, Record entry, GroupList groups, String contactId, String groupId) throws Exception {
        InputStreamReader response;
        String comment = "";
        if (entry.comment != null) {
            comment = "<Comment>" + escapeXml(entry.comment) + "</Comment>";
        }
        try {
            response = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><CreateContactAttribute xmlns=\"Wallet.Interaction11.WebService\"><ContactAttributeTypeId>" + entry.label + "</ContactAttributeTypeId><ContactId>" + contactId + "</ContactId><Value>" + escapeXml(entry.value) + "</Value>" + comment + "</CreateContactAttribute></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/CreateContactAttribute", "/11/InteractionService.asmx");
            if (parseCreateContactAttributeResponse(response, groups, contactId, groupId)) {
                AuthManager.refreshSession();
                createContactAttribute(AuthManager.userAuth.sessionKey, entry, groups, contactId, groupId);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Only entry.name is sent. The parser removes whichever attribute id the reply returns, from
     * the contact it finds by groupId and contactId.
     */
    public static void deleteContactAttribute(String sessionKey, Record entry, GroupList groups, String contactId, String groupId) throws Exception {
        try {
            InputStreamReader response = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><DeleteContactAttribute xmlns=\"Wallet.Interaction11.WebService\"><ContactAttributeId>" + entry.name + "</ContactAttributeId></DeleteContactAttribute></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/DeleteContactAttribute", "/11/InteractionService.asmx");
            if (parseDeleteContactAttributeResponse(response, groups, contactId, groupId)) {
                AuthManager.refreshSession();
                deleteContactAttribute(AuthManager.userAuth.sessionKey, entry, groups, contactId, groupId);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Reads from the service without touching any GroupList. Returns one Option per matching user,
     * or an empty array when the reply's result has no readable children.
     */
    public static Option[] findUser(String sessionKey, String searchString) throws Exception {
        Option[] response;
        try {
            // A null parse result signals a fault, and the search is repeated after the session
            // refresh.
            if ((response = parseFindUserResponse(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><FindUser xmlns=\"Wallet.Interaction11.WebService\"><SearchString>" + escapeXml(searchString) + "</SearchString></FindUser></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/FindUser", "/11/InteractionService.asmx"))) == null) {
                AuthManager.refreshSession();
                response = findUser(AuthManager.userAuth.sessionKey, searchString);
            }
            return response;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * userInfoId is sent as ContactUserId. The parser files the new contact under the
     * ContactGroupId the reply returns, not under the groupId argument.
     */
    public static void createContact(String sessionKey, String userInfoId, String title, String groupId, GroupList groups) throws Exception {
        try {
            InputStreamReader response = ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header><SecurityHeader xmlns=\"Wallet.Interaction11.WebService\"><SessionKey>" + sessionKey + "</SessionKey></SecurityHeader></soap:Header><soap:Body><CreateContact xmlns=\"Wallet.Interaction11.WebService\"><ContactUserId>" + userInfoId + "</ContactUserId><ContactGroupId>" + groupId + "</ContactGroupId><Title>" + escapeXml(title) + "</Title></CreateContact></soap:Body></soap:Envelope>", "Wallet.Interaction11.WebService/CreateContact", "/11/InteractionService.asmx");
            if (parseCreateContactResponse(response, groups)) {
                AuthManager.refreshSession();
                createContact(AuthManager.userAuth.sessionKey, userInfoId, title, groupId, groups);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Returns false once the group has been added, and true on a fault, in which case groups is
     * left unchanged. The result element's text and the title are passed to the PaymentWebService
     * constructor, and that object's groupId becomes createdGroupId.
     */
    private static boolean parseCreateContactGroupResponse(InputStreamReader response, String title, GroupList groups) throws Exception {
        XmlParser parser;
        try {
            // A parse error is reported by its detail text and any other failure by its message,
            // the same as in every parser below.
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        // parse() sits outside the try, so its exceptions propagate directly to the request
        // method's catch, which rewraps them.
        XmlElement root = parser.parse();
        // Both the fault check and the result lookup start from the soap:Body child of the parsed
        // root.
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "CreateContactGroupResponse")) {
            XmlElement result = root.getChild("soap:Body").getChild("CreateContactGroupResponse").getChild("CreateContactGroupResult");
            try {
                PaymentWebService group = new PaymentWebService(title, result.getText());
                groups.addItem(group);
                createdGroupId = group.groupId;
                return false;
            } catch (Throwable e) {
                throw new Exception("Invoice update error " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Returns true only on a fault. Otherwise it turns each returned contact into an Option
     * through parseContact, attaches an attribute list to it, and stores all of them in the group
     * named by groupId.
     */
    private static boolean parseCreateForeignContactsResponse(InputStreamReader response, GroupList groups, String groupId) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "CreateForeignContactsResponse")) {
            XmlElement result = root.getChild("soap:Body").getChild("CreateForeignContactsResponse").getChild("CreateForeignContactsResult");
            // Sized from the child count, and counter advances once per enumerated child, so every
            // slot is filled in reply order.
            Option[] items = new Option[result.getChildren().size()];
            int counter = 0;
            Enumeration contacts = result.getChildren().elements();
            while (contacts.hasMoreElements()) {
                XmlElement contact = (XmlElement) contacts.nextElement();
                parseContact(contact, counter, items);
                int attributeCount = 0;
                try {
                    // This call only probes whether the child list is there. If ContactAttributes
                    // or its children are missing, the call throws and attributeCount stays zero.
                    contact.getChild("ContactAttributes").getChildren().isEmpty();
                    attributeCount = contact.getChild("ContactAttributes").getChildren().size();
                } catch (Throwable e) {
                }
                // Every imported contact gets a secondary list, which is empty when the reply has
                // no attributes for it.
                items[counter].secondary = new ContactAttributeList(0);
                if (attributeCount > 0) {
                    Enumeration attributes = contact.getChild("ContactAttributes").getChildren().elements();
                    while (attributes.hasMoreElements()) {
                        XmlElement entry = (XmlElement) attributes.nextElement();
                        String id = entry.getAttribute("ContactAttributeId").getValue();
                        String type = entry.getAttribute("ContactAttributeTypeId").getValue();
                        String value = entry.getAttribute("Value").getValue();
                        String comment = null;
                        try {
                            // Comment is optional, and when the attribute is missing, comment
                            // stays null.
                            comment = entry.getAttribute("Comment").getValue();
                        } catch (Throwable e) {
                        }
                        String typeGroup = attributeTypes.getValue(type);
                        // Imported attributes carry no access or verification state. They get true
                        // in the position that parseGetContactResponse fills from IsReadonly.
                        Record attribute = new Record(id, type, null, null, true, value, comment, typeGroup);
                        items[counter].secondary.add(attribute);
                    }
                }
                ++counter;
            }
            // If the group already has a contacts array, the imported contacts are appended one at
            // a time so existing entries are kept. A group with no array takes the new array as it
            // is.
            if (groups.findItem(groupId).contacts != null) {
                for (int i = 0; i < items.length; i++) {
                    groups.findItem(groupId).addContact(items[i]);
                }
            } else {
                groups.findItem(groupId).contacts = items;
            }
            return false;
        }
        return true;
    }

    /**
     * Once the fault check passes, the reply body is not read any further, and only the local
     * title changes.
     */
    private static boolean parseRenameContactGroupResponse(InputStreamReader response, int index, String groupId, String title, GroupList groups) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "RenameContactGroupResponse")) {
            try {
                // the group at the index the caller passed in keeps its id and contacts
                groups.getItem(index).title = title;
                return false;
            } catch (Throwable e) {
                throw new Exception("Group rename error " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Does not edit oldContact. It builds a new Option from the reply, with name from ContactId,
     * label from ContactUserId and enabled from IsOnline.
     */
    private static boolean parseUpdateContactResponse(InputStreamReader response, GroupList groups, Option oldContact) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "UpdateContactResponse")) {
            XmlElement result = root.getChild("soap:Body").getChild("UpdateContactResponse").getChild("UpdateContactResult");
            try {
                Option newContact = new Option();
                newContact.title = result.getAttribute("Title").getValue();
                newContact.name = result.getAttribute("ContactId").getValue();
                newContact.label = result.getAttribute("ContactUserId").getValue();
                newContact.groupId = result.getAttribute("ContactGroupId").getValue();
                boolean online = false;
                // Only the exact string "true" sets the flag. Any other value, including "True" or
                // an empty string, leaves it false.
                if (result.getAttribute("IsOnline").getValue().equals("true")) {
                    online = true;
                }
                newContact.enabled = online;
                // The same reply attribute already stored in newContact.groupId, read a second
                // time for the lookup.
                String groupId = result.getAttribute("ContactGroupId").getValue();
                System.out.println("oldContact= " + oldContact.title + "  " + oldContact.groupId);
                // Removal uses the old group id and insertion uses the reply's group id. A contact
                // that moves from group A to group B therefore leaves A and is appended to B.
                groups.removeFromGroup(oldContact.name, oldContact.groupId);
                groups.findItem(groupId).addContact(newContact);
                return false;
            } catch (Throwable e) {
                throw new Exception("Update contact error " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Only the fault check reads the reply. On success the contact is removed locally by its name
     * and its old group id.
     */
    private static boolean parseDeleteContactResponse(InputStreamReader response, GroupList groups, Option oldContact) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "DeleteContactResponse")) {
            try {
                groups.removeFromGroup(oldContact.name, oldContact.groupId);
                return false;
            } catch (Throwable e) {
                throw new Exception("Delete contact error " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Fills the located contact's primary list from UserAttributes and its secondary list from
     * ContactAttributes. Each list is replaced only when the reply has at least one entry of that
     * kind. With zero entries, whatever list the contact already had is kept.
     */
    private static boolean parseGetContactResponse(InputStreamReader response, GroupList groups) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "GetContactResponse")) {
            XmlElement result = root.getChild("soap:Body").getChild("GetContactResponse").getChild("GetContactResult");
            try {
                String groupId = result.getAttribute("ContactGroupId").getValue();
                String contactId = result.getAttribute("ContactId").getValue();
                int userAttributeCount = 0;
                try {
                    // Same probe as in the import parser: a missing UserAttributes element or
                    // child list leaves the count at zero.
                    result.getChild("UserAttributes").getChildren().isEmpty();
                    userAttributeCount = result.getChild("UserAttributes").getChildren().size();
                } catch (Throwable e) {
                }
                if (userAttributeCount > 0) {
                    // The contact is looked up again with findContact at each use rather than held
                    // in a variable. Every lookup uses the same two ids from the reply.
                    groups.findContact(groupId, contactId).primary = new ContactAttributeList(0);
                    Enumeration attributes = result.getChild("UserAttributes").getChildren().elements();
                    while (attributes.hasMoreElements()) {
                        XmlElement entry = (XmlElement) attributes.nextElement();
                        String id = entry.getAttribute("UserAttributeId").getValue();
                        String type = entry.getAttribute("UserAttributeTypeId").getValue();
                        String access = entry.getAttribute("VisibilityTypeId").getValue();
                        String state = entry.getAttribute("VerificationState").getValue();
                        Image img = null;
                        boolean readOnly = false;
                        // Read-only only for the exact value "true".
                        if (entry.getAttribute("IsReadonly").getValue().equals("true")) {
                            readOnly = true;
                        }
                        String value = entry.getAttribute("Value").getValue();
                        String comment = null;
                        try {
                            comment = entry.getAttribute("Comment").getValue();
                        } catch (Throwable e) {
                        }
                        // For an Avatar attribute, the value is passed to ServiceTask.fetchImage
                        // and the result is stored as the Record's payload. Every other type keeps
                        // a null payload. Each avatar means one extra fetch while the parse runs.
                        if (type.equals("Avatar")) {
                            img = ServiceTask.fetchImage(value);
                        }
                        String typeGroup = attributeTypes.getValue(type);
                        Record attribute = new Record(id, type, access, state, readOnly, value, comment, typeGroup);
                        attribute.payload = img;
                        groups.findContact(groupId, contactId).primary.add(attribute);
                    }
                }
                int contactAttributeCount = 0;
                try {
                    result.getChild("ContactAttributes").getChildren().isEmpty();
                    contactAttributeCount = result.getChild("ContactAttributes").getChildren().size();
                } catch (Throwable e) {
                }
                if (contactAttributeCount > 0) {
                    // Starts from an empty list, so each ContactAttributes entry in the reply ends
                    // up appended exactly once.
                    groups.findContact(groupId, contactId).secondary = new ContactAttributeList(0);
                    Enumeration attributes = result.getChild("ContactAttributes").getChildren().elements();
                    while (attributes.hasMoreElements()) {
                        XmlElement entry = (XmlElement) attributes.nextElement();
                        String id = entry.getAttribute("ContactAttributeId").getValue();
                        String type = entry.getAttribute("ContactAttributeTypeId").getValue();
                        String value = entry.getAttribute("Value").getValue();
                        String comment = null;
                        try {
                            comment = entry.getAttribute("Comment").getValue();
                        } catch (Throwable e) {
                        }
                        String typeGroup = attributeTypes.getValue(type);
                        ContactAttributeList attributeList = groups.findContact(groupId, contactId).secondary;
                        Record attribute = new Record(id, type, null, null, true, value, comment, typeGroup);
                        // Append the new attribute to the end of the list's array
                        int oldLength = attributeList.items.length;
                        Record[] items = new Record[oldLength + 1];
                        // For a list of two records, a three-slot array is made, both records are
                        // copied into it, and the new one goes at index 2.
                        System.arraycopy(attributeList.items, 0, items, 0, attributeList.items.length);
                        items[items.length - 1] = attribute;
                        attributeList.items = items;
                    }
                }
                return false;
            } catch (Throwable e) {
                throw new Exception("Contact info error " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * The contact's secondary list must already exist. If the lookup or the update fails, the
     * error is rethrown with an update prefix.
     */
    private static boolean parseUpdateContactAttributeResponse(InputStreamReader response, GroupList groups, String contactId, String groupId) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "UpdateContactAttributeResponse")) {
            XmlElement result = root.getChild("soap:Body").getChild("UpdateContactAttributeResponse").getChild("UpdateContactAttributeResult");
            try {
                String id = result.getAttribute("ContactAttributeId").getValue();
                String type = result.getAttribute("ContactAttributeTypeId").getValue();
                String value = result.getAttribute("Value").getValue();
                String comment = null;
                try {
                    comment = result.getAttribute("Comment").getValue();
                } catch (Throwable e) {
                }
                String typeGroup = attributeTypes.getValue(type);
                // The Record is built from the reply, not from the entry that was sent, so the
                // local copy matches what the service stored.
                Record entry = new Record(id, type, null, null, true, value, comment, typeGroup);
                ContactAttributeList attributeList = groups.findContact(groupId, contactId).secondary;
                attributeList.update(entry);
                return false;
            } catch (Throwable e) {
                throw new Exception("Update contact info error " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Creates the secondary list if the contact has none and then adds the new Record. Here the
     * flag that parseGetContactResponse fills from IsReadonly is passed as false.
     */
    private static boolean parseCreateContactAttributeResponse(InputStreamReader response, GroupList groups, String contactId, String groupId) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "CreateContactAttributeResponse")) {
            XmlElement result = root.getChild("soap:Body").getChild("CreateContactAttributeResponse").getChild("CreateContactAttributeResult");
            try {
                String id = result.getAttribute("ContactAttributeId").getValue();
                String type = result.getAttribute("ContactAttributeTypeId").getValue();
                String value = result.getAttribute("Value").getValue();
                String comment = null;
                try {
                    comment = result.getAttribute("Comment").getValue();
                } catch (Throwable e) {
                }
                String typeGroup = attributeTypes.getValue(type);
                if (groups.findContact(groupId, contactId).secondary == null) {
                    groups.findContact(groupId, contactId).secondary = new ContactAttributeList(0);
                }
                groups.findContact(groupId, contactId).secondary.add(new Record(id, type, null, null, false, value, comment, typeGroup));
                return false;
            } catch (Throwable e) {
                throw new Exception("Create contact info error " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * The result element's text is taken as the id of the removed attribute and passed to the
     * secondary list's remove.
     */
    private static boolean parseDeleteContactAttributeResponse(InputStreamReader response, GroupList groups, String contactId, String groupId) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "DeleteContactAttributeResponse")) {
            XmlElement result = root.getChild("soap:Body").getChild("DeleteContactAttributeResponse").getChild("DeleteContactAttributeResult");
            try {
                groups.findContact(groupId, contactId).secondary.remove(result.getText());
                return false;
            } catch (Throwable e) {
                throw new Exception("Delete contact info error " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Once the fault check passes, the reply body is not read. The local group is removed by the
     * id that was sent, not by any id in the reply.
     */
    private static boolean parseDeleteContactGroupResponse(InputStreamReader response, String groupId, GroupList groups) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "DeleteContactGroupResponse")) {
            try {
                groups.removeItem(groupId);
                return false;
            } catch (Throwable e) {
                throw new Exception("Delete group error " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Returns null on a fault, an empty array when reading the result's children throws, and
     * otherwise one Option per child, in reply order.
     */
    private static Option[] parseFindUserResponse(InputStreamReader response) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "FindUserResponse")) {
            XmlElement result = root.getChild("soap:Body").getChild("FindUserResponse").getChild("FindUserResult");
            try {
                Option[] noUsers = new Option[0];
                try {
                    // A probe only: if the result has no child list, the call throws and an empty
                    // array is returned instead of null, so callers can tell "no users" apart from
                    // a fault.
                    result.getChildren().isEmpty();
                } catch (Throwable e) {
                    return noUsers;
                }
                Option[] foundUsers = new Option[result.getChildren().size()];
                int counter = 0;
                for (Enumeration users = result.getChildren().elements(); users.hasMoreElements(); counter++) {
                    XmlElement individualUser = (XmlElement) users.nextElement();
                    Option user = new Option();
                    // Unlike the contact parsers, these values come from the text of child
                    // elements, not from attributes. Title goes to title and UserId to label, and
                    // name is left unset.
                    user.title = individualUser.getChild("Title").getText();
                    user.label = individualUser.getChild("UserId").getText();
                    boolean online = false;
                    // Online only when the IsOnline text is exactly "true".
                    if (individualUser.getChild("IsOnline").getText().equals("true")) {
                        online = true;
                    }
                    user.enabled = online;
                    foundUsers[counter] = user;
                }
                return foundUsers;
            } catch (Throwable e) {
                throw new Exception("Find result parsing error " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns false after the new contact has been added to the group named in the reply. If that
     * lookup or the add fails, the error is rethrown with a create prefix.
     */
    private static boolean parseCreateContactResponse(InputStreamReader response, GroupList groups) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "CreateContactResponse")) {
            XmlElement result = root.getChild("soap:Body").getChild("CreateContactResponse").getChild("CreateContactResult");
            try {
                String groupId = result.getAttribute("ContactGroupId").getValue();
                Option contact = new Option();
                contact.name = result.getAttribute("ContactId").getValue();
                contact.label = result.getAttribute("ContactUserId").getValue();
                contact.groupId = groupId;
                contact.title = result.getAttribute("Title").getValue();
                boolean online = false;
                if (result.getAttribute("IsOnline").getValue().equals("true")) {
                    online = true;
                }
                contact.enabled = online;
                groups.findItem(groupId).addContact(contact);
                return false;
            } catch (Throwable e) {
                throw new Exception("Create contact error " + e.getMessage());
            }
        }
        return true;
    }

    /**
     * Returns null on a fault, an empty array when reading the result's children throws, and
     * otherwise one Option per contact, built by parseContact at the matching index.
     */
    private static Option[] parseGetContactsResponse(InputStreamReader response) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "GetContactsResponse")) {
            XmlElement result = root.getChild("soap:Body").getChild("GetContactsResponse").getChild("GetContactsResult");
            try {
                Option[] noContacts = new Option[0];
                try {
                    result.getChildren().isEmpty();
                } catch (Throwable e) {
                    return noContacts;
                }
                Option[] contacts = new Option[result.getChildren().size()];
                int counter = 0;
                for (Enumeration elements = result.getChildren().elements(); elements.hasMoreElements(); counter++) {
                    parseContact((XmlElement) elements.nextElement(), counter, contacts);
                }
                return contacts;
            } catch (Throwable e) {
                throw new Exception("Parsing contacts error " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Builds a GroupList with one slot per group element and fills the slots in reply order. Each
     * group triggers a nested fetchContacts request, so a reply with three groups leads to three
     * more GetContacts calls before this method returns.
     */
    private static GroupList parseGetContactGroupsResponse(InputStreamReader response, String sessionKey) throws Exception {
        XmlParser parser;
        try {
            parser = new XmlParser(response);
        } catch (XmlParseException e) {
            throw new Exception(e.getDetail());
        } catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        XmlElement root = parser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "GetContactGroupsResponse")) {
            XmlElement result = root.getChild("soap:Body").getChild("GetContactGroupsResponse").getChild("GetContactGroupsResult");
            try {
                GroupList groups = new GroupList(result.getChildren().size());
                int counter = 0;
                for (Enumeration elements = result.getChildren().elements(); elements.hasMoreElements(); counter++) {
                    XmlElement group = (XmlElement) elements.nextElement();
                    String groupId = group.getAttribute("ContactGroupId").getValue();
                    String title = group.getAttribute("Title").getValue();
                    // The group with id "0" has its server title replaced by the localized default
                    // group name. All other groups keep the title from the reply.
                    if (groupId.equals("0")) {
                        title = Localization.translate("DefaultContactGroupName");
                    }
                    groups.setItem(groupId, title, counter);
                    // Each group's contacts are fetched with the sessionKey this parse was given.
                    // Any failure from that nested request is rewrapped here as a group parsing
                    // error.
                    groups.getItem(counter).contacts = fetchContacts(sessionKey, groupId);
                }
                return groups;
            } catch (Throwable e) {
                throw new Exception("Parsing contact groups error " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Reads five attributes from one contact element and writes the new Option to
     * contacts[counter]. The caller owns the array and must pass an index inside its bounds.
     */
    private static void parseContact(XmlElement contact, int counter, Option[] contacts) {
        String title = contact.getAttribute("Title").getValue();
        String id = contact.getAttribute("ContactId").getValue();
        String userId = contact.getAttribute("ContactUserId").getValue();
        String groupId = contact.getAttribute("ContactGroupId").getValue();
        boolean online = false;
        // Online only for the exact value "true".
        if (contact.getAttribute("IsOnline").getValue().equals("true")) {
            online = true;
        }
        // Option argument order is id, user id, group id, online flag, title.
        contacts[counter] = new Option(id, userId, groupId, online, title);
    }

    // Escapes XML special characters in user text placed into a SOAP request
    private static String escapeXml(String text) {
        // Null is returned as it is. When it is concatenated into an envelope, Java string
        // concatenation turns it into the four characters null.
        if (text == null) {
            return null;
        }
        // The initial capacity is only a hint. The buffer grows when entities make the text
        // longer, so "a&b" becomes the seven characters "a&amp;b".
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // All five predefined entities are replaced, so the same output can go into element
            // text and into the double-quoted Title and Value attributes. For example, Ann "A" <x>
            // becomes Ann &quot;A&quot; &lt;x&gt;.
            switch (c) {
                case '&':
                    buffer.append("&amp;");
                    break;
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '"':
                    buffer.append("&quot;");
                    break;
                case '\'':
                    buffer.append("&apos;");
                    break;
                default:
                    buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
