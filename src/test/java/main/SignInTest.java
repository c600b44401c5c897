/*
 * Checks sign-in, registration, the password reminder, password change and logout against the
 * back-end state in backend.State. It also checks the helpers that read SOAP faults, parse XML
 * replies and digest passwords. The UI tests go through AppDriver: they fill fields on the
 * midlet's forms, send commands, read the alert that follows, then check State or AuthManager's
 * static user data. Some tests expire the session key in State just before a call, so the call has
 * to succeed on a renewed session. The last three tests call TextUtil and XmlParser directly, with
 * no screen involved.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import backend.Fault;
import backend.State;
import java.io.StringReader;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import org.junit.Test;
import unnamed.AuthManager;
import unnamed.Localization;
import unnamed.XmlElement;
import unnamed.XmlParser;

public class SignInTest {

    @Test
    public void signInReachesTheMainMenuAndTheLoginIsFilledInAtTheNextStart() throws Exception {
        AppDriver.signIn("79001112233", "secret1");
        assertEquals("79001112233", AuthManager.userAuth.userId);
        // After sign-in the session holds the user id and three currency rows.
        assertEquals(3, unnamed.Session.getCurrencies().getRowCount());
        // loadUserData reads back the stored auth data; the login found there is what the next
        // start fills in.
        assertTrue(AuthManager.loadUserData());
        assertEquals("79001112233", AuthManager.userAuth.login);
    }

    @Test
    public void aWrongPasswordAndAnEmptyLoginAreRefused() throws Exception {
        W1Midlet midlet = AppDriver.submitSignIn("79004445566", "wrong");
        // The alert is the back end's message with its fault code in brackets, the same form
        // checkSoapFault builds below.
        assertEquals("Wrong login or password [WRONG_PASSWORD]", AppDriver.alertText());
        AppDriver.dismiss();
        AppDriver.waitFor(midlet.loginForm);
        // An empty login is refused with the translated error_NotValidLogin text.
        midlet.loginField.setString("");
        AppDriver.command(midlet.loginCommand, midlet.loginForm);
        assertEquals(Localization.translate("error_NotValidLogin"), AppDriver.alertText());
    }

    @Test
    public void registerShowsTheCaptchaAndCreatesTheWallet() throws Exception {
        W1Midlet midlet = AppDriver.start();
        AppDriver.command(midlet.registerCommand, midlet.loginForm);
        Form form = AppDriver.waitFor(midlet.registerForm);
        // Item 1 of the register form is the captcha image.
        assertTrue(form.get(1) instanceof ImageItem);
        midlet.walletField.setString("79990001122");
        // No captcha answer has been entered yet, so the first OK is refused with error_Captcha.
        AppDriver.command(midlet.okCommand, form);
        assertEquals(Localization.translate("error_Captcha"), AppDriver.alertText());
        AppDriver.dismiss();
        AppDriver.waitFor(form);
        // The expected answer is read from State for the captcha id that AuthManager holds.
        midlet.captchaField.setString(State.captchaCode(AuthManager.captcha.captchaId));
        AppDriver.command(midlet.okCommand, form);
        // On success the alert appends the new wallet number, and State then has that user.
        assertEquals(Localization.translate("WalletRegistered") + " 79990001122", AppDriver.alertText());
        assertNotNull(State.user("79990001122"));
        AppDriver.dismiss();
        AppDriver.waitFor(midlet.loginForm);
        // a number that has a wallet is refused with the back end's message
        AppDriver.command(midlet.registerCommand, midlet.loginForm);
        form = AppDriver.waitFor(midlet.registerForm);
        midlet.walletField.setString("79990001122");
        // The captcha code is read again for the id of the newly opened form.
        midlet.captchaField.setString(State.captchaCode(AuthManager.captcha.captchaId));
        AppDriver.command(midlet.okCommand, form);
        assertEquals("Wallet 79990001122 exists [USER_EXISTS]", AppDriver.alertText());
    }

    @Test
    public void logoutEndsTheSessionOnTheBackEnd() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79001112233", "secret1");
        String key = AuthManager.userAuth.sessionKey;
        // The key resolves while the session is open; after logout the same lookup must throw a
        // Fault.
        State.userForKey(key);
        AppDriver.command(midlet.logoutCommand, midlet.mainMenu);
        AppDriver.waitFor(midlet.loginForm);
        try {
            State.userForKey(key);
            fail();
        } catch (Fault expected) {
        }
    }

    @Test
    public void remindPasswordSendsANewOne() throws Exception {
        W1Midlet midlet = AppDriver.start();
        // The salted password is kept so the check at the end can see that a new one replaced it.
        String before = State.user("79007778899").saltedPassword;
        midlet.loginField.setString("79007778899");
        AppDriver.command(midlet.remindCommand, midlet.loginForm);
        Form form = AppDriver.waitFor(midlet.remindForm);
        midlet.captchaField.setString(State.captchaCode(AuthManager.captcha.captchaId));
        AppDriver.command(midlet.okCommand, form);
        assertEquals(Localization.translate("PasswordSent"), AppDriver.alertText());
        // assertNotSame compares references, so any newly set string passes even if its text were
        // equal.
        assertNotSame(before, State.user("79007778899").saltedPassword);
    }

    @Test
    public void changePasswordRefusesAWrongOneAndTheNewOneSignsIn() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79004445566", "secret2");
        // Entry 12 of the main menu opens the change-password form.
        AppDriver.openMenu(12);
        Form form = AppDriver.waitFor(Form.class);
        midlet.oldPasswordField.setString("nope");
        midlet.newPasswordField.setString("fresh2");
        AppDriver.command(midlet.okCommand, form);
        // A wrong current password is refused and the form stays open for correction.
        assertEquals("Wrong current password!", AppDriver.alertText());
        AppDriver.dismiss();
        AppDriver.waitFor(form);
        // an expired session is renewed and the call repeated
        State.expire(AuthManager.userAuth.sessionKey);
        midlet.oldPasswordField.setString("secret2");
        AppDriver.command(midlet.okCommand, form);
        assertEquals(Localization.translate("SuccesfulSave"), AppDriver.alertText());
        AppDriver.dismiss();
        AppDriver.waitFor(midlet.mainMenu);
        // a second change in the same session, renewed after the first one
        State.expire(AuthManager.userAuth.sessionKey);
        AppDriver.openMenu(12);
        form = AppDriver.waitFor(midlet.passwordForm);
        // The password changed above is now the current one.
        midlet.oldPasswordField.setString("fresh2");
        midlet.newPasswordField.setString("fresh3");
        AppDriver.command(midlet.okCommand, form);
        assertEquals(Localization.translate("SuccesfulSave"), AppDriver.alertText());
        AppDriver.dismiss();

        AppDriver.command(midlet.logoutCommand, AppDriver.waitFor(midlet.mainMenu));
        AppDriver.waitFor(midlet.loginForm);
        // Signing in with the last password shows that both changes reached the back end.
        AppDriver.signIn("79004445566", "fresh3");
    }

    @Test
    public void faultsAreReadFromTheReplyDetail() {
        XmlElement body = parse("<e><soap:Body><soap:Fault><faultcode>soap:Server</faultcode><detail><code>SESSION_KEY_EXPIRED</code>"
                + "<message>old</message></detail></soap:Fault></soap:Body></e>").getChild("soap:Body");
        // A SESSION_KEY_EXPIRED code in the detail makes checkSoapFault return true rather than
        // throw.
        assertTrue(TextUtil.checkSoapFault(body, "XResponse"));
        body = parse("<e><soap:Body><soap:Fault><detail><code>LIMIT</code><message> Too much </message></detail></soap:Fault>"
                + "</soap:Body></e>").getChild("soap:Body");
        // Other codes throw with the trimmed message followed by the code in brackets: " Too much
        // " with LIMIT gives "Too much [LIMIT]".
        assertFault("Too much [LIMIT]", body);
        // A fault with no detail throws a message starting with the initialization error text.
        assertFault("initialization error -10 ", parse("<e><soap:Body><soap:Fault/></soap:Body></e>").getChild("soap:Body"));
        // A fault directly under the given element, with SESSION_KEY_NOT_FOUND as its faultcode,
        // also returns true.
        assertTrue(TextUtil.checkSoapFault(parse("<e><soap:Fault><faultcode>SESSION_KEY_NOT_FOUND</faultcode></soap:Fault></e>"), "XResponse"));
        // With no fault and the named response element present, the result is false.
        assertEquals(false, TextUtil.checkSoapFault(parse("<b><XResponse/></b>"), "XResponse"));
    }

    @Test
    public void repliesAreParsedWithTheirEntitiesAndWithoutTheDeclaration() {
        // The declaration is skipped. Entities in attributes and text are decoded, so &#65;
        // becomes A. Whitespace between elements is not counted as children, which leaves only b
        // and c.
        XmlElement root = parse("<?xml version=\"1.0\"?>\n<a x='1 &amp; 2'>\n  <b>&lt;t&gt; &#65;</b>\n  <c/>\n</a>");
        assertEquals("1 & 2", root.getAttribute("x").getValue());
        assertEquals("<t> A", root.getChild("b").getText());
        assertEquals(2, root.getChildren().size());
        try {
            // An element left open makes parse throw a RuntimeException naming that fault.
            parse("<a><b></a>");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("Element is not closed"));
        }
    }

    @Test
    public void passwordsAreSentAsTheBase64OfTheirSha1() {
        // The expected value is the Base64 of the 20-byte SHA-1 digest of abc: 28 characters
        // ending in one = of padding.
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", TextUtil.digest("abc", "base64"));
    }

    /**
     * Passes only if checkSoapFault throws. The message only has to start with the given text.
     * fail() raises an AssertionError, which is not an Exception, so it escapes the catch.
     */
    private static void assertFault(String message, XmlElement body) {
        try {
            TextUtil.checkSoapFault(body, "XResponse");
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith(message));
        }
    }

    /**
     * Parses the whole string and returns its root element.
     */
    private static XmlElement parse(String xml) {
        return new XmlParser(new StringReader(xml)).parse();
    }
}
