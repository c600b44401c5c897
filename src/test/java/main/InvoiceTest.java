package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.State;
import java.math.BigDecimal;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import org.junit.Test;
import unnamed.Invoice;

public class InvoiceTest {
    private static int users;

    /** A new user with 100 RUB, so each test starts from its own state. */
    private static String newUser() {
        // The counter gives logins 79555001001, 79555001002 and so on, one per call for the life
        // of the JVM; 643 is the code the tests use for RUB.
        String login = "7955500" + (1000 + ++users);
        State.credit(State.addUser(login, "pw"), "643", new BigDecimal("100"));
        return login;
    }

    private static List openInvoices(W1Midlet m, int entry) throws Exception {
        AppDriver.openMenu(1);
        List menu = AppDriver.waitFor(W1Midlet.getInvoiceMenu(m));
        menu.setSelectedIndex(entry, true);
        // Returns the invoice menu, not the screen the entry opens; callers wait for that screen
        // themselves.
        AppDriver.command(List.SELECT_COMMAND, menu);
        return menu;
    }

    private static String create(W1Midlet m, String to, String amount) throws Exception {
        return create(m, to, amount, "");
    }

    private static String create(W1Midlet m, String to, String amount, String description) throws Exception {
        openInvoices(m, 2);
        m.dealDescriptionField.setString(description);
        m.dealRecipientField.setString(to);
        m.dealAmountField.setString(amount);
        m.dealOrderField.setString("order-1");
        AppDriver.command(m.okCommand, AppDriver.waitFor(m.invoiceCreateForm));
        String text = AppDriver.alertText();
        AppDriver.dismiss();
        // Success alerts start with "Invoice" and lead to the outgoing list; a refusal returns to
        // the create form.
        AppDriver.waitFor(text.startsWith("Invoice") ? W1Midlet.getOutgoingInvoiceList(m) : m.invoiceCreateForm);
        AppDriver.command(m.homeCommand, AppDriver.current());
        return text;
    }

    private static List open(W1Midlet m, int entry) throws Exception {
        openInvoices(m, entry);
        return AppDriver.waitFor(entry == 0 ? W1Midlet.getIncomingInvoiceList(m) : W1Midlet.getOutgoingInvoiceList(m));
    }

    /** Selects a row of a list and waits for the invoice's form. */
    private static Form select(W1Midlet m, List list, int row) throws Exception {
        list.setSelectedIndex(row, true);
        AppDriver.command(List.SELECT_COMMAND, list);
        // Waits for any Form first, then for the invoice form itself, so a different form shown
        // first makes the second wait fail naming its title.
        AppDriver.waitFor(Form.class);
        return AppDriver.waitFor(m.invoiceForm);
    }

    private static String state(String login) {
        // Trailing zeros are dropped, so 75.00 reads "75".
        return State.user(login).balance("643").amount.stripTrailingZeros().toPlainString();
    }

    @Test
    public void createdInvoicesAreListedPageByPage() throws Exception {
        String payee = newUser();
        String payer = newUser();
        W1Midlet m = AppDriver.signIn(payee, "pw");
        assertEquals("Invoice created", create(m, payer, "5"));
        assertEquals("Invoice created", create(m, payer, "7"));
        assertEquals("Invoice created", create(m, payer, "9"));
        W1Midlet.getConfig(m).pageSize = "2";
        List list = open(m, 1);
        assertEquals(2, list.size());
        // Newest first: with page size 2 the first page holds 9 and 7, and 5 is left for a second
        // page.
        assertEquals(payer + ": 9 RUB", list.getString(0));
        assertEquals(2, W1Midlet.getInvoices(m).outgoing.pageCount);
        AppDriver.command(m.dealNextCommand, list);
        // The same List is refilled in place, so waitFor passes at once; the loop waits up to 100
        // × 20 ms for it to shrink to the one row of page two.
        AppDriver.waitFor(list);
        for (int i = 0; i < 100 && list.size() != 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(payer + ": 5 RUB", list.getString(0));
        W1Midlet.getConfig(m).pageSize = "10";
    }

    @Test
    public void aNewInvoiceIsListedAtOnceAndTheNextUserStartsAfresh() throws Exception {
        String payee = newUser();
        String payer = newUser();
        W1Midlet m = AppDriver.signIn(payee, "pw");
        create(m, payer, "5");
        open(m, 1);
        AppDriver.command(m.homeCommand, AppDriver.current());
        create(m, payer, "7");
        // The list read before the second invoice already holds it, newest first, without being
        // opened again.
        assertEquals(2, W1Midlet.getOutgoingInvoiceList(m).size());
        assertEquals(payer + ": 7 RUB", W1Midlet.getOutgoingInvoiceList(m).getString(0));
        // after Logout the next user's invoice is shown without the previous user's ones
        AppDriver.command(m.logoutCommand, AppDriver.waitFor(m.mainMenu));
        AppDriver.signIn(payer, "pw");
        create(m, payee, "3");
        // After Logout the payer's outgoing list holds only their own new invoice.
        assertEquals(1, W1Midlet.getOutgoingInvoiceList(m).size());
        assertEquals(payee + ": 3 RUB", W1Midlet.getOutgoingInvoiceList(m).getString(0));
    }

    @Test
    public void anEmptyAmountOrRecipientIsRefused() throws Exception {
        W1Midlet m = AppDriver.signIn(newUser(), "pw");
        assertEquals("Enter the amount", create(m, "79001112233", ""));
        assertEquals("Enter the recipient", create(m, "", "3"));
        // A recipient the server does not know is refused by the server, whose fault code ends the
        // alert.
        assertTrue(create(m, "nobody", "3").endsWith("[WRONG_RECIPIENT]"));
    }

    @Test
    public void theRecipientSeesTheNewCountOpensAndAcceptsAnInvoice() throws Exception {
        String payee = newUser();
        String payer = newUser();
        W1Midlet m = AppDriver.signIn(payee, "pw");
        create(m, payer, "25");
        create(m, payer, "30");
        AppDriver.signIn(payer, "pw");
        openInvoices(m, 0);
        assertEquals("Incoming (2 new)", W1Midlet.getInvoiceMenu(m).getString(0));
        List list = AppDriver.waitFor(W1Midlet.getIncomingInvoiceList(m));
        // Row 1 is the older invoice, for 25, as rows run newest first.
        Form form = select(m, list, 1);
        assertTrue(form.size() > 5);
        Invoice invoice = W1Midlet.getInvoices(m).incoming.getPage(0).getElement(1);
        assertEquals("25", invoice.amount);
        assertEquals("order-1", invoice.orderId);
        AppDriver.command(m.dealRefreshCommand, form);
        form = AppDriver.waitFor(Form.class);
        AppDriver.command(m.dealAcceptCommand, AppDriver.waitFor(m.invoiceForm));
        assertEquals("Invoice accepted", AppDriver.alertText());
        AppDriver.dismiss();
        AppDriver.waitFor(list);
        assertEquals("Accepted", W1Midlet.getInvoices(m).incoming.getPage(0).getElement(1).stateId);
        // Accepting moves 25 RUB: the payer goes from 100 to 75 and the payee from 100 to 125.
        assertEquals("75", state(payer));
        assertEquals("125", state(payee));
        // an answered invoice cannot be answered again
        select(m, list, 1);
        AppDriver.command(m.dealRejectCommand, m.invoiceForm);
        assertTrue(AppDriver.alertText().endsWith("[WRONG_STATE]"));
        AppDriver.dismiss();
    }

    @Test
    public void theRecipientRejectsAndTheSenderCancels() throws Exception {
        String payee = newUser();
        String payer = newUser();
        W1Midlet m = AppDriver.signIn(payee, "pw");
        create(m, payer, "1");
        create(m, payer, "2");
        List outgoing = open(m, 1);
        // Row 0 of the sender's list is the newer invoice, for 2, which the sender withdraws.
        AppDriver.command(m.dealRevokeCommand, select(m, outgoing, 0));
        assertEquals("Invoice cancelled", AppDriver.alertText());
        AppDriver.dismiss();
        assertEquals("Canceled", W1Midlet.getInvoices(m).outgoing.getPage(0).getElement(0).stateId);
        AppDriver.signIn(payer, "pw");
        List incoming = open(m, 0);
        // Row 1 of the payer's list is the invoice for 1; rejecting it leaves the payer's 100 RUB
        // untouched.
        AppDriver.command(m.dealRejectCommand, select(m, incoming, 1));
        assertEquals("Invoice rejected", AppDriver.alertText());
        AppDriver.dismiss();
        assertEquals("Rejected", W1Midlet.getInvoices(m).incoming.getPage(0).getElement(1).stateId);
        assertEquals("100", state(payer));
    }

    @Test
    public void markupInTheTextsIsSentAsText() throws Exception {
        W1Midlet m = AppDriver.signIn(newUser(), "pw");
        // The description keeps its ampersand and angle brackets as typed, and a recipient with an
        // ampersand reaches the server and is refused as unknown.
        assertEquals("Invoice created", create(m, newUser(), "5", "Tom & Jerry <b>"));
        assertEquals("Tom & Jerry <b>", W1Midlet.getInvoices(m).outgoing.getPage(0).getElement(0).description);
        assertTrue(create(m, "a&b", "3").endsWith("[WRONG_RECIPIENT]"));
    }

    @Test
    public void newInvoicesKeepTheirPagesAndEveryPageOpens() throws Exception {
        String payer = newUser();
        W1Midlet m = AppDriver.signIn(newUser(), "pw");
        W1Midlet.getConfig(m).pageSize = "1";
        // Opening the list once, while it is empty, reads its page count before the invoices below
        // exist.
        List list = open(m, 1);
        AppDriver.command(m.homeCommand, list);
        create(m, payer, "5");
        create(m, payer, "7");
        // the invoice pushed off the full last page opens a new page
        assertEquals("5", W1Midlet.getInvoices(m).outgoing.getPage(1).getElement(0).amount);
        AppDriver.command(m.homeCommand, open(m, 1));
        create(m, payer, "9");
        // the third page, which the list did not count when it was read, is read too
        next(m, list, payer + ": 7 RUB");
        next(m, list, payer + ": 5 RUB");
        W1Midlet.getConfig(m).pageSize = "10";
    }

    private static void next(W1Midlet m, List list, String first) throws Exception {
        AppDriver.command(m.dealNextCommand, list);
        // Waits up to 200 × 25 ms for the first row to become the expected one, since the list is
        // refilled in place.
        for (int i = 0; i < 200 && !(list.size() > 0 && first.equals(list.getString(0))); i++) {
            Thread.sleep(25);
        }
        assertEquals(first, list.getString(0));
    }
}
