/*
 * Exercises callbacks from main menu entry 10: ordering and pricing a call, then reading and
 * deleting the call journal. openCalls signs a user in and sets the page size before the form
 * opens. order fills both numbers and returns the alert the command leads to. journal fires a
 * command and waits until a newly built journal list is on screen. The MIDlet sits in a static
 * field that openCalls sets, so the helpers act on whichever user signed in last.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.State;
import java.math.BigDecimal;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import org.junit.Test;
import unnamed.AuthManager;
import unnamed.Localization;

public class CallTest {
    private static W1Midlet midlet;

    private static void openCalls(String login, String password, String pageSize) throws Exception {
        midlet = AppDriver.signIn(login, password);
        W1Midlet.getConfig(midlet).pageSize = pageSize;
        AppDriver.openMenu(10);
        AppDriver.waitFor(W1Midlet.getCallForm(midlet));
    }

    private static String order(String from, String to, Command command) throws Exception {
        AppDriver.waitFor(midlet.callForm);
        midlet.callerField.setString(from);
        midlet.calleeField.setString(to);
        AppDriver.command(command, midlet.callForm);
        return AppDriver.alertText();
    }

    /** Fires a command and waits for the journal page built after it. */
    private static List journal(Command command, javax.microedition.lcdui.Displayable on) throws InterruptedException {
        // Keeping the old list stops a journal built earlier, still in the field and still
        // current, from ending the wait; the loop runs until the field holds a new list and that
        // list is shown, for at most 400 × 25 ms = 10 s.
        List old = midlet.callJournal;
        AppDriver.command(command, on);
        for (int i = 0; i < 400 && (midlet.callJournal == old || AppDriver.current() != midlet.callJournal); i++) {
            Thread.sleep(25);
        }
        return AppDriver.waitFor(midlet.callJournal);
    }

    @Test
    public void aCallbackIsOrderedAndAShortNumberIsRefused() throws Exception {
        openCalls("79001112233", "secret1", "10");
        // A five-digit callee is refused with the invalid-phone message instead of an order.
        assertEquals(Localization.translate("error_NotValidPhone"), order("79001112233", "12345", midlet.orderCallCommand));
        AppDriver.dismiss();
        assertEquals(Localization.translate("CallWasCreated"), order("79001112233", "79005556677", midlet.orderCallCommand));
        assertEquals(29, State.user("79001112233").callMinutes);
        AppDriver.dismiss();
        List list = journal(midlet.journalCommand, AppDriver.waitFor(midlet.callForm));
        assertEquals("79001112233 - 79005556677", list.getString(0));
        // the next user's form holds none of these numbers
        AppDriver.command(midlet.logoutCommand, midlet.mainMenu);
        openCalls("79007778899", "secret3", "10");
        // After Logout and a new sign-in, the caller field starts empty rather than holding the
        // previous user's number.
        assertEquals("", midlet.callerField.getString());
    }

    @Test
    public void aPricedCallbackShowsItsCostsAndIsPlacedOnOk() throws Exception {
        openCalls("79004445566", "secret2", "10");
        State.user("79004445566").callMinutes = 0;
        String text = order("79004445566", "4930123456", midlet.priceCallCommand);
        assertTrue(text, text.startsWith("79004445566 (Russia) - 4930123456 (International)\n"));
        assertTrue(text, text.contains(Localization.translate("Call_MinuteCost") + ": 0.35\n"
                + Localization.translate("Call_ConnectCost") + ": 0.05\n" + Localization.translate("Call_MaxDuration") + ": 1250"));
        AppDriver.command(midlet.okCommand, midlet.callAlert);
        // alertText accepts any Alert, so the loop first lets the price alert go; otherwise the
        // price text would be read back.
        for (int i = 0; i < 400 && AppDriver.current() == midlet.callAlert; i++) {
            Thread.sleep(25);
        }
        assertEquals(Localization.translate("CallWasCreated"), AppDriver.alertText());
        assertEquals(new BigDecimal("499.60"), State.user("79004445566").balance("643").amount);

        AppDriver.dismiss();
        order("79004445566", "4930123456", midlet.priceCallCommand);
        // Cancel on the price alert places nothing, so the journal still lists only the call
        // placed on OK.
        AppDriver.command(midlet.cancelCommand, midlet.callAlert);
        List list = journal(midlet.journalCommand, AppDriver.waitFor(midlet.callForm));
        assertEquals(1, list.size());
    }

    @Test
    public void theJournalIsReadPageByPageAndACallIsDeleted() throws Exception {
        openCalls("79007778899", "secret3", "2");
        for (int i = 1; i <= 3; i++) {
            // Orders calls to 79000000001, 79000000002 and 79000000003; with page size 2 these
            // fill two pages, newest first.
            order("79007778899", "7900000000" + i, midlet.orderCallCommand);
            AppDriver.dismiss();
        }
        // an expired session is renewed and the page asked again
        State.expire(AuthManager.userAuth.sessionKey);
        List list = journal(midlet.journalCommand, AppDriver.waitFor(midlet.callForm));
        assertEquals(Localization.translate("Call_Journal") + " 1/2", list.getTitle());
        assertEquals("79007778899 - 79000000003", list.getString(0));
        list = journal(midlet.smsNextCommand, list);
        assertEquals(Localization.translate("Call_Journal") + " 2/2", list.getTitle());
        assertEquals(1, list.size());
        list = journal(midlet.smsPreviousCommand, list);
        assertEquals("79007778899 - 79000000002", list.getString(1));

        list.setSelectedIndex(0, true);
        AppDriver.command(midlet.smsDeleteCommand, list);
        assertEquals(Localization.translate("SuccesfulDelete"), AppDriver.alertText());
        List old = list;
        AppDriver.dismiss();
        // The list built after the delete must be a new object showing the page again, with
        // 79000000002 as its only row.
        for (int i = 0; i < 400 && AppDriver.current() != midlet.callJournal; i++) {
            Thread.sleep(25);
        }
        list = AppDriver.waitFor(midlet.callJournal);
        assertTrue(list != old);
        assertEquals(1, list.size());
        assertEquals("79007778899 - 79000000002", list.getString(0));
    }
}
