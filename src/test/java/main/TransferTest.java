/*
 * Tests money transfers between users of backend.State: sending, the incoming and outgoing lists,
 * details, accepting with or without an unlock code, rejecting, cancelling and paging. newUser
 * makes a fresh user with 100 in currency 643, so the balances checked here start from a known
 * amount whatever other tests did. One midlet m is reused throughout, and signing in as the
 * recipient after the sender switches its session. The transfer menu, main-menu entry 2, is
 * reopened for each list, and results are read from alerts, the midlet's lists and transferStore's
 * pages.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.State;
import java.math.BigDecimal;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import org.junit.Test;
import unnamed.CallEntry;

public class TransferTest {
    /**
     * Counts the users made so far, so each newUser call gives a login not used before.
     */
    private static int users;

    /** A new user with 100 RUB, so each test starts from its own state. */
    private static String newUser() {
        // The first call gives 7966600 followed by 1001, that is 79666001001; the next ends in
        // 1002.
        String login = "7966600" + (1000 + ++users);
        // Credits 100 in currency 643, the currency that balance reads back.
        State.credit(State.addUser(login, "pw"), "643", new BigDecimal("100"));
        return login;
    }

    private static List openTransfers(W1Midlet m, int entry) throws Exception {
        AppDriver.openMenu(2);
        List menu = AppDriver.waitFor(m.transferMenu);
        // In the transfer menu, entry 0 is incoming, 1 is outgoing and 2 creates a transfer.
        menu.setSelectedIndex(entry, true);
        AppDriver.command(List.SELECT_COMMAND, menu);
        return menu;
    }

    private static String send(W1Midlet m, String to, String amount, String code) throws Exception {
        openTransfers(m, 2);
        m.dealRecipientField.setString(to);
        m.dealAmountField.setString(amount);
        // An empty code sends the transfer with no unlock code.
        m.dealUnlockField.setString(code);
        AppDriver.command(m.okCommand, AppDriver.waitFor(m.transferCreateForm));
        String text = AppDriver.alertText();
        AppDriver.dismiss();
        // A success alert, starting with Transfer, leads to the outgoing list; a refusal returns
        // to the form. Either way the helper then goes home.
        AppDriver.waitFor(text.startsWith("Transfer") ? W1Midlet.getOutgoingTransferList(m) : m.transferCreateForm);
        AppDriver.command(m.homeCommand, AppDriver.current());
        return text;
    }

    private static List open(W1Midlet m, int entry) throws Exception {
        openTransfers(m, entry);
        // Entry 0 waits for the incoming list; any other entry waits for the outgoing one.
        return AppDriver.waitFor(entry == 0 ? W1Midlet.getIncomingTransferList(m) : W1Midlet.getOutgoingTransferList(m));
    }

    /** Selects a row of a list and waits for the transfer's details (ListRefreshTask). */
    private static Form select(W1Midlet m, List list, int row) throws Exception {
        list.setSelectedIndex(row, true);
        AppDriver.command(List.SELECT_COMMAND, list);
        AppDriver.waitFor(Form.class);
        return AppDriver.waitFor(m.transferForm);
    }

    private static String alert(W1Midlet m) throws Exception {
        String text = AppDriver.alertText();
        AppDriver.dismiss();
        return text;
    }

    private static String balance(String login) {
        // stripTrailingZeros turns 60.00 into 60, so amounts compare as plain strings.
        return State.user(login).balance("643").amount.stripTrailingZeros().toPlainString();
    }

    @Test
    public void sentTransfersAreListedAndOpened() throws Exception {
        String sender = newUser();
        String recipient = newUser();
        W1Midlet m = AppDriver.signIn(sender, "pw");
        assertEquals("Transfer sent", send(m, recipient, "5", ""));
        // The outgoing list shows recipient, amount and RUB, with the newest first.
        assertEquals(recipient + ": 5 RUB", W1Midlet.getOutgoingTransferList(m).getString(0));
        assertEquals("Transfer sent", send(m, recipient, "6", "1234"));
        List list = open(m, 1);
        assertEquals(2, list.size());
        assertEquals(recipient + ": 6 RUB", list.getString(0));
        // Row 1 is the older transfer of 5.
        Form form = select(m, list, 1);
        assertEquals("5", m.transferStore.getTransfer().amount);
        assertEquals("outgoing", m.transferStore.getDirection());
        AppDriver.command(m.dealRefreshCommand, form);
        AppDriver.waitFor(Form.class);
        // Refreshing the details reloads the outgoing page, where row 1 is still Created because
        // nothing has been accepted.
        assertEquals("Created", m.transferStore.outgoingSet.getPage(0).itemAt(1).stateId);
        // one sent while the list is loaded is in it at once
        for (int i = 0; i < 400 && m.transferForm == form; i++) {
            Thread.sleep(25);
        }
        AppDriver.command(m.homeCommand, AppDriver.waitFor(m.transferForm));
        send(m, recipient, "7", "");
        // The list loaded earlier now holds the third transfer, first in line.
        assertEquals(3, W1Midlet.getOutgoingTransferList(m).size());
        assertEquals(recipient + ": 7 RUB", W1Midlet.getOutgoingTransferList(m).getString(0));
    }

    @Test
    public void anEmptyAmountOrRecipientIsRefused() throws Exception {
        W1Midlet m = AppDriver.signIn(newUser(), "pw");
        // Each missing field has its own message, and the form stays open.
        assertEquals("Enter the amount", send(m, "79001112233", "", ""));
        assertEquals("Enter the recipient", send(m, "", "3", ""));
    }

    @Test
    public void acceptingNeedsTheRightUnlockCodeAndMovesTheMoney() throws Exception {
        String sender = newUser();
        String recipient = newUser();
        W1Midlet m = AppDriver.signIn(sender, "pw");
        // One transfer is protected with 1234 and one has no code.
        send(m, recipient, "40", "1234");
        send(m, recipient, "10", "");
        AppDriver.signIn(recipient, "pw");
        List incoming = open(m, 0);
        // The menu entry shows how many incoming transfers are new.
        assertEquals("Incoming (2 new)", m.transferMenu.getString(0));
        // the protected transfer asks for its code
        AppDriver.command(m.dealAcceptCommand, select(m, incoming, 1));
        // An empty code is refused with its own message, and the box comes back for another try.
        AppDriver.waitFor(m.unlockBox).setString("");
        AppDriver.command(m.okCommand, m.unlockBox);
        assertEquals("Enter the unlock code", alert(m));
        AppDriver.waitFor(m.unlockBox).setString("9999");
        AppDriver.command(m.okCommand, m.unlockBox);
        // A wrong code is refused by the back end, with its fault code in brackets.
        assertEquals("Wrong unlock code [WRONG_UNLOCK_CODE]", alert(m));
        AppDriver.waitFor(m.unlockBox).setString("1234");
        AppDriver.command(m.okCommand, m.unlockBox);
        assertEquals("Transfer accepted", alert(m));
        AppDriver.waitFor(incoming);
        assertEquals("Accepted", m.transferStore.incomingSet.getPage(0).itemAt(1).stateId);
        // Money moves only on acceptance: of the 40 and 10 sent, only the accepted 40 has left, so
        // 100 - 40 = 60 and the recipient has 100 + 40 = 140.
        assertEquals("60", balance(sender));
        assertEquals("140", balance(recipient));
        // the other one needs no code
        AppDriver.command(m.dealAcceptCommand, select(m, incoming, 0));
        assertEquals("Transfer accepted", alert(m));
        // No unlock box is made for a transfer without a code, and the recipient reaches 150.
        assertNull(W1Midlet.getUnlockBox(m));
        assertEquals("150", balance(recipient));
    }

    @Test
    public void theRecipientRejectsAndTheSenderCancels() throws Exception {
        String sender = newUser();
        String recipient = newUser();
        W1Midlet m = AppDriver.signIn(sender, "pw");
        send(m, recipient, "1", "");
        send(m, recipient, "2", "");
        AppDriver.signIn(recipient, "pw");
        List incoming = open(m, 0);
        // Row 1 is the older transfer of 1.
        AppDriver.command(m.dealRejectCommand, select(m, incoming, 1));
        assertEquals("Transfer rejected", alert(m));
        AppDriver.waitFor(incoming);
        assertEquals("Rejected", m.transferStore.incomingSet.getPage(0).itemAt(1).stateId);
        // The rejected transfer stays in the list, still under the sender's login.
        assertTrue(incoming.getString(1).startsWith(sender));
        // the filter of the settings may hide the rejected one: the pending transfer comes first either way
        AppDriver.signIn(sender, "pw");
        // Row 0 of the outgoing list is the pending transfer of 2, which the sender cancels.
        AppDriver.command(m.dealRevokeCommand, select(m, open(m, 1), 0));
        assertEquals("Transfer cancelled", alert(m));
        CallEntry canceled = m.transferStore.outgoingSet.getPage(0).itemAt(0);
        assertEquals("Canceled", canceled.stateId);
        assertEquals("2", canceled.amount);
        // Neither transfer reached the recipient, whose balance stays at 100.
        assertEquals("100", balance(recipient));
    }

    @Test
    public void aListThatGrewSinceItWasReadOpensEachOfItsPages() throws Exception {
        String sender = newUser();
        String recipient = newUser();
        W1Midlet m = AppDriver.signIn(sender, "pw");
        // One transfer per page, so each transfer is its own page.
        W1Midlet.getConfig(m).pageSize = "1";
        try {
            send(m, recipient, "1", "");
            send(m, recipient, "2", "");
            AppDriver.signIn(recipient, "pw");
            List incoming = open(m, 0);
            // two more come in while the list is read: its third page was not counted then
            AppDriver.signIn(sender, "pw");
            send(m, recipient, "3", "");
            send(m, recipient, "4", "");
            AppDriver.signIn(recipient, "pw");
            // The list was read with 2 and 1 as two pages. With 4 and 3 added, newest first, Next
            // shows 3 on page 2 and then 2 on page 3, a page the old count did not hold.
            next(m, incoming, "3");
            next(m, incoming, "2");
        } finally {
            W1Midlet.getConfig(m).pageSize = "10";
        }
    }

    /**
     * Sends Next, then checks that the first row of the new page ends with the given amount.
     */
    private static void next(W1Midlet m, List list, String amount) throws Exception {
        String title = list.getTitle();
        AppDriver.command(m.dealNextCommand, list);
        // Polls up to 200 times at 25 ms, about 5 s, until the title changes and the list is
        // current again.
        for (int i = 0; i < 200 && (title.equals(list.getTitle()) || AppDriver.current() != list); i++) {
            Thread.sleep(25);
        }
        AppDriver.waitFor(list);
        assertTrue(list.getString(0), list.getString(0).endsWith(": " + amount + " RUB"));
    }

    @Test
    public void anUnlockCodeWithMarkupIsSentAsText() throws Exception {
        String recipient = newUser();
        W1Midlet m = AppDriver.signIn(newUser(), "pw");
        // The code holds <, & and >, which are markup in XML; the accept below succeeds only if
        // the code reached the back end as the same text.
        assertEquals("Transfer sent", send(m, recipient, "5", "<1&2>"));
        AppDriver.signIn(recipient, "pw");
        AppDriver.command(m.dealAcceptCommand, select(m, open(m, 0), 0));
        AppDriver.waitFor(m.unlockBox).setString("<1&2>");
        AppDriver.command(m.okCommand, m.unlockBox);
        assertEquals("Transfer accepted", alert(m));
    }
}
