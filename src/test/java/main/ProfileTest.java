/*
 * Tests the profile screen on menu entry 7, where a user's own attributes are listed, added,
 * edited, verified and deleted, and checks the results both on screen and in the attribute XML
 * that ProfileOps reads. The helpers wait for the attribute list to be current, add an attribute
 * through the type list and value form, and pick an entry by the start of its text with any
 * command. Some cases expire the session key before each call to show the call still succeeds, and
 * sign out and in again so attributes come from the server anew.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.ProfileOps;
import backend.State;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import org.junit.Test;
import unnamed.AttributeSoapClient;
import unnamed.AuthManager;
import unnamed.Localization;
import unnamed.Record;

public class ProfileTest {

    /**
     * Signs in the user whose profile most cases edit and opens menu entry 7.
     */
    private static W1Midlet openProfile() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79001112233", "secret1");
        AppDriver.openMenu(7);
        return midlet;
    }

    private static List profile(W1Midlet midlet) throws InterruptedException {
        // With no previous list, shown() waits for the attribute list.
        return shown(midlet, null);
    }

    /** Waits for the attribute list (or, with a previous location list, a new location list). */
    private static List shown(W1Midlet midlet, List previous) throws InterruptedException {
        // Polls every 25 ms for up to 400 rounds, about 10 seconds.
        for (int i = 0; i < 400; i++) {
            // With a previous list, only a current location list that is a different object from
            // it counts, so the level before is not taken for a new one.
            List list = previous == null ? midlet.attributeList : midlet.locationList;
            if (list != null && list != previous && AppDriver.current() == list) {
                return list;
            }
            Thread.sleep(25);
        }
        // On timeout the error names the title of whatever is current.
        throw new AssertionError("showing " + AppDriver.current().getTitle());
    }

    private static void select(W1Midlet midlet, List list, String startOfItem, javax.microedition.lcdui.Command c) {
        for (int i = 0; i < list.size(); i++) {
            // The first entry starting with the text is used, so prefixes must be distinct, as
            // with the two phone numbers told apart by their last digits.
            if (list.getString(i).startsWith(startOfItem)) {
                list.setSelectedIndex(i, true);
                // The given command is fired, so the same helper selects, deletes or sends a code.
                AppDriver.command(c, list);
                return;
            }
        }
        throw new AssertionError("no " + startOfItem + " in " + list.getTitle());
    }

    /** Adds an attribute of that type with that value from the profile list. */
    private static void add(W1Midlet midlet, String type, String value) throws Exception {
        List list = profile(midlet);
        AppDriver.command(midlet.addAttributeCommand, list);
        // Attribute types are listed by their translated names.
        select(midlet, AppDriver.waitFor(midlet.attributeTypeList), Localization.translate(type), List.SELECT_COMMAND);
        Form form = AppDriver.waitFor(midlet.profileForm);
        midlet.profileValueField.setString(value);
        AppDriver.command(midlet.okCommand, form);
    }

    @Test
    public void ownAttributesAreListedAndAddedEditedAndDeleted() throws Exception {
        W1Midlet midlet = openProfile();
        // The first entry is the title attribute holding the user's name.
        assertTrue(profile(midlet).getString(0).startsWith(Localization.translate("Title") + ": Anna"));
        // The count before adding, against which later sizes are checked.
        int before = profile(midlet).size();

        add(midlet, "Email", "anna@example.org");
        // The confirmation is built from four translated texts around the attribute's type.
        assertEquals(Localization.translate("Attribute") + " " + Localization.translate("Email") + " " + Localization.translate("SuccesfulSave"),
                AppDriver.alertText());
        AppDriver.dismiss();
        add(midlet, "Icq", "12345");
        AppDriver.dismiss();
        assertEquals(before + 2, profile(midlet).size());
        // The server now holds the second value.
        assertTrue(ProfileOps.userAttributesXml("79001112233", true).contains("Value=\"12345\""));

        // Selecting an attribute reopens the value form with its current value.
        select(midlet, profile(midlet), Localization.translate("Icq"), List.SELECT_COMMAND);
        Form form = AppDriver.waitFor(midlet.profileForm);
        assertEquals("12345", midlet.profileValueField.getString());
        midlet.profileValueField.setString("777");
        AppDriver.command(midlet.okCommand, form);
        AppDriver.dismiss();
        // The edited attribute keeps its place, second of the two added.
        assertTrue(profile(midlet).getString(before + 1).startsWith(Localization.translate("Icq") + ": 777"));

        // deleteAttributeCommand on the entry deletes it, and the alert names the type.
        select(midlet, profile(midlet), Localization.translate("Icq"), midlet.deleteAttributeCommand);
        assertEquals(Localization.translate("Attribute") + " " + Localization.translate("Icq") + " " + Localization.translate("SuccesfulDelete"),
                AppDriver.alertText());
        AppDriver.dismiss();
        assertEquals(before + 1, profile(midlet).size());
        // The edited value is gone from the server.
        assertTrue(!ProfileOps.userAttributesXml("79001112233", true).contains("777"));
    }

    @Test
    public void anEmptyValueIsRefusedBeforeAnyCall() throws Exception {
        W1Midlet midlet = openProfile();
        int before = profile(midlet).size();
        // An empty value for a URL attribute.
        add(midlet, "Url", "");
        assertEquals(Localization.translate("error_NoFieldValue"), AppDriver.alertText());
        AppDriver.dismiss();
        AppDriver.waitFor(midlet.profileForm);
        // The editor's store still holds as many items as the list had, so nothing was added.
        assertEquals(before, midlet.fieldEditor.store.items.length);
    }

    @Test
    public void aPhoneIsVerifiedWithTheCodeSentAndAWrongCodeIsRefused() throws Exception {
        W1Midlet midlet = openProfile();
        add(midlet, "PhoneNumber", "79001112233");
        AppDriver.dismiss();
        // Sending a code for the phone attribute shows an alert that starts with the security-code
        // text.
        select(midlet, profile(midlet), Localization.translate("PhoneNumber"), midlet.sendCodeCommand);
        assertTrue(AppDriver.alertText().startsWith(Localization.translate("SecurityCode")));
        AppDriver.dismiss();
        // The record the field editor last handled is the phone attribute, whose name is needed
        // for the code.
        Record phone = midlet.fieldEditor.field;
        // After sending, the attribute waits in the Pending state.
        assertEquals("Pending", phone.verificationState);

        select(midlet, profile(midlet), Localization.translate("PhoneNumber"), midlet.enterCodeCommand);
        Form form = AppDriver.waitFor(midlet.verifyForm);
        // A wrong code is refused with WRONG_VERIFICATION_CODE and the form stays open for another
        // try.
        W1Midlet.getCodeField(midlet).setString("0");
        AppDriver.command(midlet.okCommand, form);
        assertEquals("Wrong verification code [WRONG_VERIFICATION_CODE]", AppDriver.alertText());
        AppDriver.dismiss();
        AppDriver.waitFor(form);
        // The right code is read from the server state for this user and attribute.
        W1Midlet.getCodeField(midlet).setString(ProfileOps.verificationCode("79001112233", phone.name));
        AppDriver.command(midlet.okCommand, form);
        assertEquals(Localization.translate("Attribute") + " 79001112233 " + Localization.translate("SuccesfulCommited"), AppDriver.alertText());
        AppDriver.dismiss();
        // The verified attribute is last and marked as verified in brackets.
        assertTrue(profile(midlet).getString(profile(midlet).size() - 1).endsWith("(" + Localization.translate("Verified") + ")"));
    }

    @Test
    public void aLocationIsFoundOpenedAndStoredAndShownByName() throws Exception {
        W1Midlet midlet = openProfile();
        List list = profile(midlet);
        AppDriver.command(midlet.addAttributeCommand, list);
        select(midlet, AppDriver.waitFor(midlet.attributeTypeList), Localization.translate("Location"), List.SELECT_COMMAND);
        Form form = AppDriver.waitFor(midlet.profileForm);
        // The value field holds the search text for a location, the comment field its comment.
        midlet.profileValueField.setString("rus");
        midlet.profileCommentField.setString("At home");
        AppDriver.command(midlet.locationSearchCommand, form);
        // Passing the attribute list as previous makes shown() wait for a location list instead.
        List found = shown(midlet, midlet.attributeList);
        assertEquals(1, found.size());
        // One country matches the search text.
        assertEquals("Russia >", found.getString(0));

        found.setSelectedIndex(0, true);
        AppDriver.command(List.SELECT_COMMAND, found);
        // Selecting the country opens a new location list of its three cities.
        List cities = shown(midlet, found);
        assertEquals(3, cities.size());
        // okCommand on a city stores it as the attribute.
        select(midlet, cities, "Saint Petersburg", midlet.okCommand);
        AppDriver.dismiss();
        // The profile shows the location by its stored name, given here in escaped form, not by
        // the text of the chosen entry.
        assertTrue(profile(midlet).getString(profile(midlet).size() - 1).startsWith(Localization.translate("Location") + ": \u0421\u0430\u043d\u043a\u0442-\u041f\u0435\u0442\u0435\u0440\u0431\u0443\u0440\u0433"));
        // The comment is stored with the location.
        assertTrue(ProfileOps.userAttributesXml("79001112233", true).contains("Comment=\"At home\""));
    }

    /** Signs in anew after a sign-out, so that the attributes are read again. */
    private static W1Midlet signInAnew(String login, String password) throws Exception {
        // Only the midlet of the second sign-in is returned and used.
        W1Midlet midlet = AppDriver.signIn(login, password);
        AppDriver.command(midlet.logoutCommand, midlet.mainMenu);
        return AppDriver.signIn(login, password);
    }

    @Test
    public void eachAttributeCallIsRepeatedAfterItsSessionIsRenewed() throws Exception {
        W1Midlet midlet = signInAnew("79001112233", "secret1");
        // The key is expired before each server call below: the list read, the add, the edit, the
        // code send, the verification and the delete.
        State.expire(AuthManager.userAuth.sessionKey);
        AppDriver.openMenu(7);
        int before = profile(midlet).size();
        // Both phone numbers start with this prefix, and their last four digits tell them apart.
        String phone = Localization.translate("PhoneNumber") + ": 7900111";
        State.expire(AuthManager.userAuth.sessionKey);
        add(midlet, "PhoneNumber", "79001110000");
        assertTrue(AppDriver.alertText().endsWith(Localization.translate("SuccesfulSave")));
        AppDriver.dismiss();
        State.expire(AuthManager.userAuth.sessionKey);
        select(midlet, profile(midlet), phone + "0000", List.SELECT_COMMAND);
        Form form = AppDriver.waitFor(midlet.profileForm);
        midlet.profileValueField.setString("79001110001");
        AppDriver.command(midlet.okCommand, form);
        AppDriver.dismiss();
        State.expire(AuthManager.userAuth.sessionKey);
        // The edited number receives the security code.
        select(midlet, profile(midlet), phone + "0001", midlet.sendCodeCommand);
        assertTrue(AppDriver.alertText().startsWith(Localization.translate("SecurityCode")));
        AppDriver.dismiss();
        select(midlet, profile(midlet), phone + "0001", midlet.enterCodeCommand);
        // The code for the attribute the field editor holds, read before the key is expired.
        W1Midlet.getCodeField(midlet).setString(ProfileOps.verificationCode("79001112233", midlet.fieldEditor.field.name));
        State.expire(AuthManager.userAuth.sessionKey);
        AppDriver.command(midlet.okCommand, AppDriver.waitFor(midlet.verifyForm));
        assertTrue(AppDriver.alertText().endsWith(Localization.translate("SuccesfulCommited")));
        AppDriver.dismiss();
        State.expire(AuthManager.userAuth.sessionKey);
        select(midlet, profile(midlet), phone + "0001", midlet.deleteAttributeCommand);
        assertTrue(AppDriver.alertText().endsWith(Localization.translate("SuccesfulDelete")));
        AppDriver.dismiss();
        // The list is back to its first size, so every call succeeded after renewal.
        assertEquals(before, profile(midlet).size());
    }

    @Test
    public void aCardNumberIsShownWithOnlyItsLastDigits() throws Exception {
        // Signs in a third user and creates two card attributes directly through the SOAP client
        // with that user's key.
        AppDriver.signIn("79007778899", "secret3");
        Record card = new Record();
        card.label = "CardPAN";
        // Sixteen digits, shown with only the last two.
        card.value = "4111111111111234";
        AttributeSoapClient.createAttribute(AuthManager.userAuth.sessionKey, card);
        card.value = "7";
        // A one-digit value is shown whole after the same mask.
        AttributeSoapClient.createAttribute(AuthManager.userAuth.sessionKey, card);
        // Signing in anew makes the list read the new attributes from the server.
        W1Midlet midlet = signInAnew("79007778899", "secret3");
        try {
            AppDriver.openMenu(7);
            // Entries 1 and 2 are the two cards, in the order they were created.
            assertEquals(Localization.translate("CardPAN") + ": ********34", profile(midlet).getString(1));
            assertEquals(Localization.translate("CardPAN") + ": ********7", profile(midlet).getString(2));
        } finally {
            // the next case reads its own user's attributes
            AppDriver.command(midlet.logoutCommand, AppDriver.current());
        }
    }
}
