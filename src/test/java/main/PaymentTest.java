/*
 * Drives the payment screens of a signed-in midlet through AppDriver and checks what the screens
 * show and what the server-side State records, such as balances and session keys. Helpers reach a
 * screen by selecting list entries and then polling until a different Screen is current, which
 * waits out anything shown while a request runs. The cases cover the group and provider catalogue,
 * search, favourites, a payment across several forms with its state, and saved payments. refused()
 * changes shared State and config settings and sets them back in a finally block, so later cases
 * run with normal sessions.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.State;
import java.math.BigDecimal;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.Test;
import unnamed.AuthManager;
import unnamed.Localization;

public class PaymentTest {

    /**
     * Signs in, opens main-menu entry 3 and returns once the payments menu is available; the other
     * helpers start from that menu.
     */
    private static W1Midlet openPayments(String login, String password) throws Exception {
        W1Midlet midlet = AppDriver.signIn(login, password);
        AppDriver.openMenu(3);
        AppDriver.waitFor(W1Midlet.getProviderMenu(midlet));
        return midlet;
    }

    /**
     * Ticks the entry and fires the list's select command, the same path a user's select key
     * takes.
     */
    private static void select(List list, int index) {
        list.setSelectedIndex(index, true);
        AppDriver.command(List.SELECT_COMMAND, list);
    }

    /**
     * Copies the entries in display order so whole lists can be compared with assertArrayEquals;
     * an empty list gives an empty array.
     */
    private static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /**
     * Reads the user's balance kept by the server-side State under the code "643"; payment cases
     * compare it before and after sending.
     */
    private static BigDecimal balance(String login) {
        return State.user(login).balance("643").amount;
    }

    /** Waits for the screen that follows the given one (the wait screen aside). */
    private static Displayable next(Displayable before) throws Exception {
        // Polls every 25 ms for at most 400 rounds, about 10 seconds, while the old screen is
        // still current or the current one is not a Screen, which skips any Canvas shown in
        // between; on timeout the current display is returned anyway and the caller's cast or
        // assertion fails.
        for (int i = 0; i < 400 && (AppDriver.current() == before || !(AppDriver.current() instanceof Screen)); i++) {
            Thread.sleep(25);
        }
        return AppDriver.current();
    }

    /** Opens a group's provider list from the payments menu. */
    private static List providers(W1Midlet midlet, int group) throws Exception {
        // Entry 0 of the payments menu leads to the group list.
        select(AppDriver.waitFor(W1Midlet.getProviderMenu(midlet)), 0);
        List groups = (List) next(midlet.payProviderMenu);
        select(groups, group);
        // The provider list is whatever follows the group list, so it is taken from next() rather
        // than from a midlet field.
        return AppDriver.waitFor((List) next(groups));
    }

    /** Opens a group's provider and waits for its first payment screen. */
    private static Displayable startPayment(W1Midlet midlet, int group, int provider) throws Exception {
        List providers = providers(midlet, group);
        select(providers, provider);
        return next(providers);
    }

    /**
     * Sets the first values.length items in form order; each of them must be a TextField, and more
     * values than items throws.
     */
    private static void fill(Form form, String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
    }

    /** Selects an entry while every session key is refused and the cache is bypassed: a fault is shown. */
    private static void refused(W1Midlet midlet, List list, int index) throws Exception {
        // Both settings are changed before the selection and set back in the finally block, even
        // when an assertion fails.
        State.sessionMillis = -1;
        W1Midlet.getConfig(midlet).saveProviders = false;
        try {
            // Expiring the current key makes the selection renew it, and with the settings above
            // that renewal fails and the fault is shown.
            State.expire(AuthManager.userAuth.sessionKey);
            select(list, index);
            assertTrue(AppDriver.alertText().endsWith("Session expired [SESSION_KEY_EXPIRED]"));
            AppDriver.dismiss();
            // Back on the message form returns to the list the entry was chosen from, which must
            // be current again before the settings are set back.
            AppDriver.command(midlet.backCommand, AppDriver.waitFor(midlet.payMessageForm));
            AppDriver.waitFor(list);
        } finally {
            // A 30-minute session, 30 * 60 * 1000 = 1,800,000 ms, with provider caching on: the
            // values the other cases run with.
            State.sessionMillis = 30 * 60 * 1000L;
            W1Midlet.getConfig(midlet).saveProviders = true;
        }
    }

    @Test
    public void aFaultIsNotKeptInTheCatalogueCache() throws Exception {
        W1Midlet midlet = openPayments("79004445566", "secret2");
        midlet.payCatalog = null; // the catalogue is read again, through its record store cache
        // The fault comes from the groups request behind menu entry 0.
        refused(midlet, midlet.payProviderMenu, 0);
        // the groups asked with the refused key are fetched again after its renewal
        List groups = providers(midlet, 1);
        // Leaves the provider list so the payments menu can be used again.
        AppDriver.command(midlet.backCommand, groups);
        // the fault of a refused renewal is not kept: a good key is not renewed for it
        midlet.payCatalog = null;
        refused(midlet, midlet.payProviderMenu, 0);
        // A new sign-in gives a valid key, which is read next and compared after the groups are
        // opened.
        openPayments("79004445566", "secret2");
        String key = AuthManager.userAuth.sessionKey;
        select(W1Midlet.getProviderMenu(midlet), 0);
        groups = AppDriver.waitFor((List) next(midlet.payProviderMenu));
        // An unchanged key shows that opening the groups did not start a renewal.
        assertEquals(key, AuthManager.userAuth.sessionKey);
        // and a group's providers likewise
        refused(midlet, groups, 1);
        // The same group, chosen again after its refusal, now lists its providers.
        select(groups, 1);
        assertArrayEquals(new String[] {"HomeNet", "SkyLink"}, items((List) next(groups)));
    }

    @Test
    public void groupsListTheirProviders() throws Exception {
        W1Midlet midlet = openPayments("79004445566", "secret2");
        List providers = providers(midlet, 1);
        // The group list, reached through W1Midlet.getGroupList, holds three groups in this order.
        assertArrayEquals(new String[] {"Mobile phone", "Internet", "Utilities"}, items(W1Midlet.getGroupList(midlet)));
        assertArrayEquals(new String[] {"HomeNet", "SkyLink"}, items(providers));
        AppDriver.command(midlet.backCommand, providers);
        // After Back the group list is current again and its first group is chosen.
        select(AppDriver.waitFor(W1Midlet.getGroupList(midlet)), 0);
        providers = (List) next(W1Midlet.getGroupList(midlet));
        // The provider list takes its title from the chosen group.
        assertEquals("Mobile phone", providers.getTitle());
        assertArrayEquals(new String[] {"MegaFon", "Beeline"}, items(providers));
    }

    @Test
    public void findNeedsATextAndListsTheMatches() throws Exception {
        W1Midlet midlet = openPayments("79004445566", "secret2");
        // Menu entry 2 opens the search text box.
        select(W1Midlet.getProviderMenu(midlet), 2);
        AppDriver.waitFor(W1Midlet.getFindBox(midlet)).setString("");
        // An empty search text is refused with an alert and no result list is shown.
        AppDriver.command(midlet.okCommand, midlet.payFindBox);
        assertEquals(Localization.translate("error_NoFindValue"), AppDriver.alertText());
        select(W1Midlet.getProviderMenu(midlet), 2);
        // The upper-case fragment still matches the one provider whose name holds it in mixed
        // case, so matching ignores case and finds substrings.
        AppDriver.waitFor(midlet.payFindBox).setString("LINK");
        AppDriver.command(midlet.okCommand, midlet.payFindBox);
        assertArrayEquals(new String[] {"SkyLink"}, items((List) next(midlet.payFindBox)));
    }

    @Test
    public void favouritesAreAddedListedAndRemoved() throws Exception {
        // This user starts with no favourites, so menu entry 1, the favourites list, is empty.
        W1Midlet midlet = openPayments("79007778899", "secret3");
        select(W1Midlet.getProviderMenu(midlet), 1);
        assertEquals(0, ((List) next(midlet.payProviderMenu)).size());
        AppDriver.command(midlet.backCommand, AppDriver.current());
        // Adds the first two providers of group 0 one at a time, reopening the payments menu after
        // each confirmation.
        for (int provider = 0; provider < 2; provider++) {
            List providers = providers(midlet, 0);
            providers.setSelectedIndex(provider, true);
            AppDriver.command(midlet.payFavoriteAddCommand, providers);
            assertEquals(Localization.translate("Favorite_SuccesfullCreate"), AppDriver.alertText());
            AppDriver.dismiss();
            AppDriver.openMenu(3);
        }
        select(AppDriver.waitFor(W1Midlet.getProviderMenu(midlet)), 1);
        List favourites = (List) next(midlet.payProviderMenu);
        // The favourites appear in the order they were added.
        assertArrayEquals(new String[] {"MegaFon", "Beeline"}, items(favourites));
        favourites.setSelectedIndex(0, true);
        AppDriver.command(midlet.payFavoriteDeleteCommand, favourites);
        // Deleting the first favourite shows the list again with only the other one.
        assertArrayEquals(new String[] {"Beeline"}, items((List) next(favourites)));
    }

    @Test
    public void aPaymentGoesThroughItsFormsAndShowsItsState() throws Exception {
        W1Midlet midlet = openPayments("79001112233", "secret1");
        BigDecimal before = balance("79001112233");
        // Provider 0 of group 2 starts with a region list rather than a form.
        List region = (List) startPayment(midlet, 2, 0);
        assertArrayEquals(new String[] {"North", "South"}, items(region));
        region.setSelectedIndex(1, true);
        // The region is confirmed with payOkCommand, not with the select key.
        AppDriver.command(midlet.payOkCommand, region);
        Form meter = (Form) next(region);
        assertEquals("Meter and amount", meter.getTitle());
        // The meter field's maximum size is 5.
        assertEquals(5, ((TextField) meter.get(0)).getMaxSize());
        fill(meter, "42", "100");
        AppDriver.command(midlet.paySendCommand, meter);
        // A 2-character meter number is refused as too short, so the field needs all 5 characters;
        // the alert puts the field's name between two translated texts.
        assertEquals(Localization.translate("FieldLen") + "Meter number" + Localization.translate("Undersized"), AppDriver.alertText());
        AppDriver.dismiss();
        // Zero-padding to 00042 fills all 5 characters and passes.
        fill(AppDriver.waitFor(meter), "00042", "100");
        AppDriver.command(midlet.paySendCommand, meter);
        // The confirmation quotes the id of the payment held in payStore.
        String id = String.valueOf(midlet.payStore.getPayment().getPaymentId());
        assertEquals(Localization.translate("PaymentCreate") + " " + id, AppDriver.alertText());
        // Paying 100 lowers the balance by 102.00, that is 2.00 above the entered amount.
        assertEquals(before.subtract(new BigDecimal("102.00")), balance("79001112233"));

        State.expire(AuthManager.userAuth.sessionKey); // the state is read after the session's renewal
        AppDriver.command(midlet.payStateCommand, midlet.payResultAlert);
        // The state form follows the result alert and is titled with the provider's name.
        Form state = (Form) next(midlet.payResultAlert);
        assertEquals("City Water", state.getTitle());
        // Item 0 holds the state; items 4 and 5 echo the region and meter number entered above.
        assertEquals("Paid Paid", ((StringItem) state.get(0)).getText());
        assertEquals("South", ((StringItem) state.get(4)).getText());
        assertEquals("00042", ((StringItem) state.get(5)).getText());
    }

    @Test
    public void aSavedPaymentIsMadeAgainWithANewAmountAndDeleted() throws Exception {
        W1Midlet midlet = openPayments("79001112233", "secret1");
        // Provider 1 of group 0 opens a form directly, filled here with a number and an amount of
        // 10.
        Form form = (Form) startPayment(midlet, 0, 1);
        fill(form, "9031234567", "10");
        AppDriver.command(midlet.paySendCommand, form);
        // The alert text is read only to wait for the result alert; its content is not checked.
        AppDriver.alertText();
        // Saving starts from the result alert and asks for a name.
        AppDriver.command(midlet.paySaveCommand, midlet.payResultAlert);
        AppDriver.waitFor(midlet.payNameBox).setString("Phone of Mum");
        AppDriver.command(midlet.okCommand, midlet.payNameBox);
        assertEquals(Localization.translate("PaymentSuccesfullCreate"), AppDriver.alertText());
        AppDriver.dismiss();
        List saved = AppDriver.waitFor(midlet.paySavedPaymentsList);
        int count = saved.size();
        // The new saved payment comes last, shown as its name followed by the provider in
        // brackets.
        assertEquals("Phone of Mum (Beeline)", saved.getString(count - 1));

        BigDecimal before = balance("79001112233");
        // Choosing a saved payment opens only an amount form, left empty at first.
        select(saved, count - 1);
        AppDriver.waitFor(midlet.payAmountForm);
        AppDriver.command(midlet.paySendCommand, midlet.payAmountForm);
        // Sending with no amount is refused with a WRONG_VALUE fault.
        assertTrue(AppDriver.alertText().endsWith("Amount must have 1 to 9 characters [WRONG_VALUE]"));
        Display.getDisplay(midlet).setCurrent(midlet.payAmountForm); // the error alert's Done
        AppDriver.waitFor(midlet.payAmountForm);
        W1Midlet.getAmountField(midlet).setString("20");
        AppDriver.command(midlet.paySendCommand, midlet.payAmountForm);
        // Only the first 17 characters of the alert are compared, against the confirmation text
        // and the id 1.
        assertEquals(Localization.translate("PaymentCreate") + " 1", AppDriver.alertText().substring(0, 17));
        // An amount of 20 costs 20.30, that is 0.30 above it.
        assertEquals(before.subtract(new BigDecimal("20.30")), balance("79001112233"));

        AppDriver.command(midlet.homeCommand, midlet.payResultAlert);
        AppDriver.openMenu(3);
        // Menu entry 3 is the saved-payments list.
        select(AppDriver.waitFor(W1Midlet.getProviderMenu(midlet)), 3);
        saved = (List) next(midlet.payProviderMenu);
        // Making the saved payment again adds no entry.
        assertEquals(count, saved.size());
        saved.setSelectedIndex(count - 1, true);
        AppDriver.command(midlet.payDeleteCommand, saved);
        // Deleting the last entry shortens the list by one.
        assertEquals(count - 1, ((List) next(saved)).size());
    }
}
