package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Call;
import backend.Fault;
import backend.State;
import backend.WalletServer;
import java.util.Map;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;
import unnamed.AuthManager;
import unnamed.Localization;
import unnamed.Session;

public class BalanceTest {

    /**
     * Entry 0 of the main menu opens the balance; waitFor(Form.class) returns the first Form shown
     * after it.
     */
    private static Form openBalance() throws Exception {
        AppDriver.openMenu(0);
        return AppDriver.waitFor(Form.class);
    }

    private static String label(Form form, int i) {
        return ((StringItem) form.get(i)).getLabel();
    }

    @Test
    public void theBalanceShowsEveryCurrencyTheNativeOneAndTheBonuses() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79001112233", "secret1");
        Form form = openBalance();
        // Two currencies plus one item for the bonuses make three items; the native currency comes
        // first, with its label marked and its amount given to two decimals.
        assertEquals(3, form.size());
        assertEquals("RUB (" + Localization.translate("Balance_Native") + ")", label(form, 0));
        assertTrue(((StringItem) form.get(0)).getText().startsWith(Localization.translate("Balance_Amount") + ": 1000.00\n"));
        assertEquals("USD", label(form, 1));
        assertEquals(Localization.translate("Balance_SmsLeft") + ": 10\n" + Localization.translate("Balance_CallTime") + ": 0.5\n"
                + Localization.translate("Balance_BonusExpire") + ": 2030-01-01", ((StringItem) form.get(2)).getText());
        AppDriver.command(midlet.homeCommand, form);
        AppDriver.waitFor(midlet.mainMenu);
    }

    @Test
    public void theNativeCurrencyChangesFromTheChoiceAndBackLeavesItAsItWas() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79007778899", "secret3");
        Form form = openBalance();
        AppDriver.command(midlet.nativeCommand, form);
        List choice = AppDriver.waitFor(List.class);
        assertEquals("RUB", choice.getString(choice.getSelectedIndex()));
        // The choice is moved to index 2 and left with Back, yet the server must still mark RUB
        // (643) as native.
        choice.setSelectedIndex(2, true);
        AppDriver.command(midlet.backCommand, choice);
        AppDriver.waitFor(form);
        assertTrue(State.user("79007778899").balance("643").isNative);

        AppDriver.command(midlet.nativeCommand, form);
        choice = AppDriver.waitFor(List.class);
        choice.setSelectedIndex(2, true);
        AppDriver.command(midlet.okCommand, choice);
        AppDriver.waitFor(Form.class);
        // The form is read again from the MIDlet's field, since the screen shown after OK need not
        // be the earlier object; EUR now carries the native mark at index 1.
        form = midlet.balanceForm;
        assertEquals("RUB", label(form, 0));
        assertEquals("EUR (" + Localization.translate("Balance_Native") + ")", label(form, 1));
        assertFalse(State.user("79007778899").balance("643").isNative);
    }

    @Test
    public void anExpiredSessionIsRenewedAndExpiredBonusesAreNotShown() throws Exception {
        AppDriver.signIn("79004445566", "secret2");
        State.user("79004445566").bonusExpireDate = "2001-01-01T00:00:00";
        // With the key expired, the first balance request meets a session fault and the app must
        // renew and load the balance anyway; with the bonus date in the past the bonus item is
        // left out, so only the one currency remains.
        State.expire(AuthManager.userAuth.sessionKey);
        Form form = openBalance();
        assertEquals(1, form.size());
        assertEquals(1, Session.account.getRowCount());
    }

    @Test
    public void aSessionRefusedAgainAfterItsRenewalEndsInAnError() throws Exception {
        W1Midlet midlet = AppDriver.signIn("79004445566", "secret2");
        // With a negative session length the renewed session is refused again, and the test
        // expects this to end in an alert with the fault's text and code rather than in another
        // retry.
        State.sessionMillis = -1;
        try {
            State.expire(AuthManager.userAuth.sessionKey);
            AppDriver.openMenu(0);
            assertEquals("Session expired [SESSION_KEY_EXPIRED]", AppDriver.alertText());
            AppDriver.dismiss();
            AppDriver.waitFor(midlet.mainMenu);
        } finally {
            // Restores thirty minutes (30 * 60 * 1000 = 1,800,000 ms) for the tests that follow.
            State.sessionMillis = 30 * 60 * 1000L;
        }
    }

    @Test
    public void theCurrencyListIsDownloadedAgainAfterAFaultAndKeepsItsTitles() throws Exception {
        String[] faults = {"SERVICE_BUSY", "SESSION_KEY_EXPIRED"};
        // A one-element array lets the lambda count its calls: calls 0 and 1 throw the two faults
        // in order, and call 2 and later return the list.
        int[] asked = {0};
        WalletServer.register("GetCurrencyList", call -> { // the stand-in's list, after two faults
            if (asked[0] < faults.length) {
                throw new Fault("soap:Server", faults[asked[0]++], "Refused");
            }
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, String> c : State.CURRENCIES.entrySet()) {
                list.append("<Currency>").append(Call.tag("Code", c.getKey())).append(Call.tag("Title", c.getValue()))
                        .append(Call.tag("CurrencyId", c.getKey())).append("</Currency>");
            }
            return list.toString();
        });
        State.CURRENCIES.put("980", "\u0413\u0440\u0438\u0432\u043d\u044f");
        try {
            // Deleting the stored list makes sign-in download it, so the registered handler is
            // reached; a missing store throws and is ignored.
            try { RecordStore.deleteRecordStore("W1_currency"); } catch (Exception absent) { } // downloaded at sign-in
            W1Midlet midlet = AppDriver.submitSignIn("79001112233", "secret1");
            // SERVICE_BUSY is not a session fault, so it surfaces as an alert at sign-in.
            assertEquals("Refused [SERVICE_BUSY]", AppDriver.alertText());
            AppDriver.dismiss();
            // the fault is not read back from the cache; a session fault is renewed and asked again
            AppDriver.signIn("79001112233", "secret1");
            AppDriver.command(midlet.nativeCommand, openBalance());
            assertEquals("\u0413\u0440\u0438\u0432\u043d\u044f", AppDriver.waitFor(List.class).getString(3));
        } finally {
            // Removes the added currency and the stored list so later tests do not see them.
            State.CURRENCIES.remove("980");
            try { RecordStore.deleteRecordStore("W1_currency"); } catch (Exception absent) { }
        }
    }
}
