/*
 * Drives the whole user interface of a wallet client. startApp builds the commands and the login
 * form once. commandAction then routes each command by the identity of the command and the screen:
 * first the shared ones (alert dismiss, exit, logout, home), then the login, register, remind and
 * password forms and the main menu, and last featureCommand, which asks each feature's handler in
 * turn until one claims the screen. Slow work goes through runTask, which hands an action to one
 * reused BackgroundTask behind the wait screen along with a screen to fall back to. Tasks call the
 * static accessors, with the MIDlet as first argument, to build result screens and set
 * previousScreen, the screen an alert's dismissal returns to. Logout clears the per-user state,
 * and the chat section also receives the XMPP session's callbacks.
 */
package main;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import unnamed.*;

/**
 * The wallet MIDlet: owns the display, the wait screen that runs every task, the screens,
 * commands and stores, and is the chat session's listener. Every member the tasks use is static,
 * with the MIDlet as first argument.
 */
public final class W1Midlet extends MIDlet implements CommandListener, EventListener {
    /**
     * Set only on the first startApp; the null check tells a first start from a resume after
     * pauseApp.
     */
    private Display display;
    /**
     * The one wait screen shared by every task; runTask resets its task, its next screen and its
     * error screen on every call.
     */
    private LoadingScreen waitScreen;
    /**
     * Reused for every runTask call; each call replaces the action it runs.
     */
    private BackgroundTask backgroundTask;
    /**
     * The screen that Alert.DISMISS_COMMAND returns to in commandAction. runTask sets it, and so
     * do setPreviousScreen and several handlers just before they show an alert.
     */
    private Displayable previousScreen;
    /**
     * Set by tasks through setResultScreen. The call handler clears it before it orders a call and
     * later uses it as the screen the priced-call alert goes back to.
     */
    private Displayable resultScreen;
    private LanguageSelector languages;
    /**
     * Set by tasks; openTransfers reads newCounts[0] and openInvoices reads newCounts[1] from it.
     */
    private ImageInfo countsAndCulture;
    /**
     * The chat session. It is closed at logout, and createChat closes it again before a new
     * sign-in builds a fresh chat.
     */
    private XmppSession connection;

    /**
     * Built once in startApp with labels in the chosen language. Handlers compare commands by
     * identity, so every screen must be given these same instances.
     */
    Command okCommand;
    Command cancelCommand;
    Command backCommand;
    Command exitCommand;
    Command logoutCommand;
    Command homeCommand;
    Command loginCommand;
    Command registerCommand;
    Command remindCommand;

    /**
     * Built once by getLoginForm and never rebuilt, so its fields keep their typed text between
     * visits.
     */
    Form loginForm;
    TextField loginField;
    TextField passwordField;
    Form registerForm;
    TextField walletField;
    Form remindForm;
    TextField remindField;
    /**
     * Replaced by each createCaptchaField call; the register handler reads whichever field was
     * made last.
     */
    TextField captchaField;
    Form passwordForm;
    TextField oldPasswordField;
    TextField newPasswordField;
    /**
     * Built once by createMainMenu; its rows follow MENU.
     */
    List mainMenu;

    protected void startApp() {
        // On a resume the display already exists, so only the last line runs and the login form is
        // shown again.
        if (this.display == null) {
            this.display = Display.getDisplay(this);
            this.waitScreen = new LoadingScreen(this.display);
            this.backgroundTask = new BackgroundTask();
            this.languages = new LanguageSelector();
            // the language saved in the settings is applied at the start
            if (getConfig(this).languageIndex >= 0) {
                // A negative saved index means no language was chosen yet, and the locale is left
                // as it is.
                this.languages.selectByIndex(getConfig(this).languageIndex);
                Localization.loadLocale(this.languages.getCurrent().value);
            }
            // The commands are made after the locale loads so that their labels come out in the
            // saved language.
            this.okCommand = new Command(Localization.translate("Ok"), Command.OK, 1);
            this.cancelCommand = new Command(Localization.translate("Cancel"), Command.CANCEL, 2);
            this.backCommand = new Command(Localization.translate("Back"), Command.BACK, 2);
            this.exitCommand = new Command(Localization.translate("Exit"), Command.EXIT, 3);
            this.logoutCommand = new Command(Localization.translate("Logout"), Command.EXIT, 3);
            this.homeCommand = new Command(Localization.translate("Home"), Command.SCREEN, 4);
            this.loginCommand = new Command(Localization.translate("Login"), Command.OK, 1);
            this.registerCommand = new Command(Localization.translate("Register"), Command.SCREEN, 2);
            this.remindCommand = new Command(Localization.translate("Remind"), Command.SCREEN, 3);
            // The saved user data is loaded before the form is shown; when a login was saved, the
            // form is built early so that its login field can be filled in.
            AuthManager.loadUserData();
            if (AuthManager.userAuth.login != null) {
                // Called here only to create loginField. The commands above must already exist,
                // because getLoginForm adds them and Displayable.addCommand rejects null.
                getLoginForm(this);
                this.loginField.setString(AuthManager.userAuth.login);
            }
        }
        // Runs on every start and every resume.
        this.display.setCurrent(getLoginForm(this));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }

    /**
     * Runs a task behind the wait screen. The screen to go back to is shown when the task ends
     * without choosing a next screen, behind an error's alert, and when an alert is dismissed.
     */
    void runTask(final InterruptibleAction task, final String text, final Displayable back) {
        // The order matters. The task is set, the wait screen is pointed at it, and both its
        // success screen and its error screen default to back. Callers that want a different
        // success screen call waitScreen.finish again after runTask returns, as the remind and
        // password handlers do.
        this.backgroundTask.setTask(task);
        this.waitScreen.task = this.backgroundTask;
        this.waitScreen.finish(back);
        this.waitScreen.setErrorScreen(back);
        // Resetting this on every task means an alert raised during or after the task returns to
        // back unless the caller overrides it later.
        this.previousScreen = back;
        // Progress starts at zero with the caller's text before the wait screen is shown.
        this.waitScreen.showProgress(text, 0);
        this.display.setCurrent(this.waitScreen);
    }

    /**
     * The shared commands are tested before any screen, so Home, Logout and Exit behave the same
     * on every screen that carries them, and the feature handlers never see them.
     */
    public void commandAction(final Command c, final Displayable d) {
        // Alerts from createAlertFor have a listener set, so MIDP delivers their default dismiss
        // command here; previousScreen decides where the user lands.
        if (c == Alert.DISMISS_COMMAND) {
            this.display.setCurrent(this.previousScreen);
        } else if (c == this.exitCommand) {
            notifyDestroyed();
        } else if (c == this.logoutCommand) {
            AuthManager.expireSessionKey();
            // the next user reads their own attributes, culture, lists and calls, and has their own chat
            this.fieldEditor.store = null;
            this.cultureEditor.field = null;
            this.invoices = new MessageHistory();
            this.transferStore = new MessageSession();
            this.incomingInvoiceList = this.outgoingInvoiceList = this.incomingTransferList = this.outgoingTransferList = null;
            this.smsStore = null;
            this.smsForm = null;
            this.callState = null;
            this.callForm = null;
            // The field keeps the closed session until setConnection replaces it.
            if (this.connection != null) {
                this.connection.close();
            }
            // The login form comes back with the login and password still typed.
            this.display.setCurrent(getLoginForm(this));
        } else if (c == this.homeCommand) {
            this.display.setCurrent(createMainMenu(this));
        } else if (d == this.loginForm) {
            if (c == this.loginCommand) {
                // The MIDlet is passed twice to StartConnection. If sign-in fails, the error goes
                // back to the login form.
                runTask(new StartConnection(this, this.loginField.getString(), this.passwordField.getString(), this),
                        Localization.translate("waitScreenText_Load"), this.loginForm);
            } else if (c == this.registerCommand) {
                // The form is rebuilt on each visit so that it starts empty, and it is shown
                // through ShowForm rather than directly. Its OK reads captchaField, which only
                // createCaptchaField sets.
                this.registerForm = new Form(Localization.translate("Register"));
                this.walletField = new TextField(Localization.translate("PhoneNumber"), "", 20, TextField.PHONENUMBER);
                this.registerForm.append(this.walletField);
                addCommands(this, this.registerForm, this.okCommand, this.backCommand);
                runTask(new ShowForm(this, this.registerForm), Localization.translate("waitScreenText_Load"), this.loginForm);
            } else if (c == this.remindCommand) {
                this.remindForm = new Form(Localization.translate("Remind"));
                // The remind form starts with whatever login is typed on the login form, limited
                // to 20 characters.
                this.remindField = new TextField(Localization.translate("LoginField"), this.loginField.getString(), 20, TextField.ANY);
                this.remindForm.append(this.remindField);
                addCommands(this, this.remindForm, this.okCommand, this.backCommand);
                runTask(new ShowForm(this, this.remindForm), Localization.translate("waitScreenText_Load"), this.loginForm);
            }
        } else if (d == this.registerForm || d == this.remindForm) {
            // Both forms share this branch: OK on the register form registers, OK on the remind
            // form asks for a reminder, and any other command returns to the login form.
            if (c == this.okCommand && d == this.registerForm) {
                runTask(new RegisterWallet(this, this.walletField.getString(), this.captchaField.getString()),
                        Localization.translate("waitScreenText_Load"), this.registerForm);
            } else if (c == this.okCommand) {
                // The alert is made before runTask. The finish(sent) call after it replaces the
                // default success screen, so a success shows the alert, and previousScreen is then
                // pointed at the login form, so dismissing the alert goes there. A failure still
                // returns to remindForm through the error screen that runTask set.
                final Alert sent = createAlertFor(this, Localization.translate("PasswordSent"));
                runTask(new SaveValue(this, this.remindField.getString()), Localization.translate("waitScreenText_Load"), this.remindForm);
                this.waitScreen.finish(sent);
                this.previousScreen = getLoginForm(this);
            } else {
                this.display.setCurrent(getLoginForm(this));
            }
        } else if (d == this.passwordForm) {
            if (c == this.okCommand) {
                // Same pattern as the remind form: success shows the "saved" alert, whose
                // dismissal returns to the main menu, while an error returns to the password form.
                final Alert saved = createAlertFor(this, Localization.translate("SuccesfulSave"));
                runTask(new StoreCredentials(this, this.oldPasswordField.getString(), this.newPasswordField.getString()),
                        Localization.translate("waitScreenText_Load"), this.passwordForm);
                this.waitScreen.finish(saved);
                this.previousScreen = createMainMenu(this);
            } else {
                this.display.setCurrent(createMainMenu(this));
            }
        } else if (d == this.mainMenu && c == List.SELECT_COMMAND) {
            // Only SELECT reaches here, because the menu's only other command is Logout, which is
            // handled above.
            openMenuEntry(this.mainMenu.getSelectedIndex());
        } else {
            // Any other command or screen goes to the feature handlers.
            featureCommand(c, d);
        }
    }

    /** Adds the commands to a screen (the second may be null) and listens to them. */
    static void addCommands(final W1Midlet midlet, final Displayable screen, final Command first, final Command second) {
        // Any number of calls may add commands to one screen; each call also sets this MIDlet as
        // the screen's only listener.
        screen.addCommand(first);
        if (second != null) {
            screen.addCommand(second);
        }
        screen.setCommandListener(midlet);
    }

    static LoadingScreen getWaitScreen(final W1Midlet midlet) {
        return midlet.waitScreen;
    }

    static void setPreviousScreen(final W1Midlet midlet, final Displayable screen) {
        midlet.previousScreen = screen;
    }

    static void setResultScreen(final W1Midlet midlet, final Displayable screen) {
        // Set by tasks; callCommand clears it and later returns to it.
        midlet.resultScreen = screen;
    }

    static Displayable getResultScreen(final W1Midlet midlet) {
        return midlet.resultScreen;
    }

    static Displayable getCurrentScreen(final W1Midlet midlet) {
        return midlet.display.getCurrent();
    }

    static LanguageSelector getLanguages(final W1Midlet midlet) {
        return midlet.languages;
    }

    static void setCountsAndCulture(final W1Midlet midlet, final ImageInfo countsAndCulture) {
        midlet.countsAndCulture = countsAndCulture;
    }

    static ImageInfo getCountsAndCulture(final W1Midlet midlet) {
        return midlet.countsAndCulture;
    }

    static void setConnection(final W1Midlet midlet, final XmppSession connection) {
        midlet.connection = connection;
    }

    static XmppSession getConnection(final W1Midlet midlet) {
        return midlet.connection;
    }

    static Command getOkCommand(final W1Midlet midlet) {
        return midlet.okCommand;
    }

    static Command getCancelCommand(final W1Midlet midlet) {
        return midlet.cancelCommand;
    }

    static Command getLogoutCommand(final W1Midlet midlet) {
        return midlet.logoutCommand;
    }

    static Command getHomeCommand(final W1Midlet midlet) {
        return midlet.homeCommand;
    }

    static Form getLoginForm(final W1Midlet midlet) {
        // Built on first use only; later calls return the same form.
        if (midlet.loginForm == null) {
            midlet.loginForm = new Form(Localization.translate("LoginTitle"));
            // Login and password are each limited to 32 characters.
            midlet.loginField = new TextField(Localization.translate("LoginField"), "", 32, TextField.ANY);
            midlet.passwordField = new TextField(Localization.translate("PasswordField"), "", 32, TextField.PASSWORD);
            midlet.loginForm.append(midlet.loginField);
            midlet.loginForm.append(midlet.passwordField);
            midlet.loginForm.addCommand(midlet.loginCommand);
            midlet.loginForm.addCommand(midlet.registerCommand);
            midlet.loginForm.addCommand(midlet.remindCommand);
            midlet.loginForm.addCommand(midlet.exitCommand);
            midlet.loginForm.setCommandListener(midlet);
        }
        return midlet.loginForm;
    }

    static TextField createCaptchaField(final W1Midlet midlet) {
        // A new field on every call, so a register form must get its field from the call made for
        // it.
        midlet.captchaField = new TextField(Localization.translate("Captcha"), "", 10, TextField.ANY);
        return midlet.captchaField;
    }

    static TextField getCaptchaField(final W1Midlet midlet) {
        return midlet.captchaField;
    }

    /** An alert that stays until dismissed, then shows the screen set by setPreviousScreen. */
    static Alert createAlertFor(final W1Midlet midlet, final String text) {
        final Alert alert = new Alert(Localization.translate("Info"), text, null, AlertType.INFO);
        // FOREVER keeps the alert up until the user dismisses it, and that dismissal goes through
        // commandAction's first branch.
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(midlet);
        return alert;
    }

    static List createMainMenu(final W1Midlet midlet) {
        // Built once. Its rows follow MENU, and openMenuEntry maps rows to features by position,
        // so MENU and the switch there must stay in step.
        if (midlet.mainMenu == null) {
            midlet.mainMenu = new List(Localization.translate("MainMenu"), Choice.IMPLICIT);
            for (int i = 0; i < MENU.length; ++i) {
                midlet.mainMenu.append(Localization.translate(MENU[i]), null);
            }
            midlet.mainMenu.addCommand(midlet.logoutCommand);
            midlet.mainMenu.setCommandListener(midlet);
        }
        return midlet.mainMenu;
    }

    static Displayable getMainScreen(final W1Midlet midlet) {
        // The same list as createMainMenu.
        return createMainMenu(midlet);
    }

    /**
     * Thirteen keys; the last one, Menu_Password, is reached through the switch's default case.
     */
    private static final String[] MENU = {"Menu_Balance", "Menu_Invoices", "Menu_Transfers", "Menu_Payments",
        "Menu_Contacts", "Menu_PhoneBook", "Menu_Chat", "Menu_Profile", "Menu_Photo", "Menu_Sms", "Menu_Calls",
        "Menu_Settings", "Menu_Password"};

    private void openMenuEntry(final int index) {
        // A row's index picks the feature. Index 12 and any index not listed fall to the password
        // form.
        switch (index) {
            case 0: openBalance(); break;
            case 1: openInvoices(); break;
            case 2: openTransfers(); break;
            case 3: openPayments(); break;
            case 4: openAddressBook(); break;
            case 5: openPhoneBook(); break;
            case 6: openChat(); break;
            case 7: openProfile(); break;
            case 8: openPhoto(); break;
            case 9: openSms(); break;
            case 10: openCalls(); break;
            case 11: openSettings(); break;
            default: openPasswordForm(); break;
        }
    }

    private void openPasswordForm() {
        // A new form each time, so both password fields start empty; it is shown directly, without
        // a task.
        this.passwordForm = new Form(Localization.translate("Menu_Password"));
        this.oldPasswordField = new TextField(Localization.translate("OldPassword"), "", 32, TextField.PASSWORD);
        this.newPasswordField = new TextField(Localization.translate("NewPassword"), "", 32, TextField.PASSWORD);
        this.passwordForm.append(this.oldPasswordField);
        this.passwordForm.append(this.newPasswordField);
        addCommands(this, this.passwordForm, this.okCommand, this.backCommand);
        this.display.setCurrent(this.passwordForm);
    }

    /** Each feature of the app takes the commands of its own screens. */
    private void featureCommand(final Command c, final Displayable d) {
        // Each handler returns true when it owns the screen, and the && chain stops at the first
        // one that does. Settings is asked last and its result is ignored, so a command no handler
        // claims does nothing.
        if (!chatCommand(c, d) && !balanceCommand(c, d) && !invoiceCommand(c, d) && !transferCommand(c, d)
                && !paymentCommand(c, d) && !addressBookCommand(c, d) && !phoneBookCommand(c, d)
                && !profileCommand(c, d) && !photoCommand(c, d) && !smsCommand(c, d) && !callCommand(c, d)) {
            settingsCommand(c, d);
        }
    }

    // ---- chat ----

    List chatList;
    /** Bare JIDs of the roster, in the order of chatList. */
    private Vector chatJids;
    /**
     * Maps a bare JID to its display name, or to the JID itself when the roster gave no name.
     */
    private Hashtable chatNames;
    /**
     * Maps a bare JID to its presence value; a contact starts at "offline" when it is added.
     */
    private Hashtable chatStatuses;
    /** Contacts whose new messages have not been opened yet. */
    private Hashtable chatUnread;
    /**
     * Holds every message sent and received in this chat session.
     */
    private MessageLog messageLog;
    IconSet icons;
    /**
     * The user's own bare JID, set at onAuth. It keys the messages the user sends in the log.
     */
    private String chatSelf;
    /**
     * The last connection or sign-in failure as shown to the user. While it is not null, openChat
     * shows it instead of the roster.
     */
    private String chatError;
    /**
     * The JID of the open conversation, or null. Incoming messages from it refresh the form
     * instead of being marked unread.
     */
    private String chatJid;
    Form chatForm;
    TextBox replyBox;
    Command replyCommand;
    /**
     * The JID of the subscription request the form on screen answers; each new request replaces
     * it.
     */
    private String subscriber;
    Form subscribeForm;
    /**
     * The screen shown before the first pending subscription request; the request form returns to
     * it.
     */
    private Displayable subscribeBack;

    /**
     * Synchronized with chatFailed, so a failure being recorded and the choice of screen here do
     * not interleave.
     */
    private synchronized void openChat() {
        if (this.chatError != null) {
            // Dismissing the failure alert lands on the main menu.
            this.previousScreen = createMainMenu(this);
            this.display.setCurrent(createAlertFor(this, this.chatError));
        } else {
            this.display.setCurrent(this.chatList);
        }
    }

    private boolean chatCommand(final Command c, final Displayable d) {
        if (d == this.chatList) {
            // A row's position maps straight into chatJids. Back, and a SELECT with no row, return
            // to the main menu.
            if (c == List.SELECT_COMMAND && this.chatList.getSelectedIndex() >= 0) {
                openContact((String) this.chatJids.elementAt(this.chatList.getSelectedIndex()));
            } else {
                this.display.setCurrent(createMainMenu(this));
            }
        } else if (d == this.chatForm) {
            if (c == this.replyCommand) {
                // The reply box takes the contact's name as its title and up to 500 characters.
                this.replyBox = new TextBox(this.chatForm.getTitle(), "", 500, TextField.ANY);
                addCommands(this, this.replyBox, this.okCommand, this.backCommand);
                this.display.setCurrent(this.replyBox);
            } else {
                // Leaving the conversation clears chatJid, so later messages from that contact are
                // marked unread.
                this.chatJid = null;
                this.display.setCurrent(this.chatList);
            }
        } else if (d == this.replyBox) {
            // A reply that is empty or only spaces (for example "  ", which trims to length 0)
            // shows an alert that returns to the reply box; the early return skips sending.
            if (c == this.okCommand && this.replyBox.getString().trim().length() == 0) {
                this.previousScreen = this.replyBox;
                this.display.setCurrent(createAlertFor(this, Localization.translate("error_NoFieldValue")));
                return true;
            }
            if (c == this.okCommand) {
                // The text is sent, logged under the user's own JID and shown again in the form.
                // Back skips all three and only returns to the conversation.
                this.connection.sendMessage(this.chatJid, this.replyBox.getString());
                this.messageLog.addMessageWithKey(this.chatJid, this.chatSelf, this.replyBox.getString());
                fillChat();
            }
            this.display.setCurrent(this.chatForm);
        } else if (d == this.subscribeForm) {
            // an accepted request is answered with a request for the contact's presence in turn
            this.connection.sendPresence(this.subscriber, c == this.okCommand ? "subscribed" : "unsubscribed");
            if (c == this.okCommand) {
                this.connection.sendPresence(this.subscriber, "subscribe");
            }
            // Returns to whatever was showing before the first request arrived.
            this.display.setCurrent(this.subscribeBack);
        } else {
            return false;
        }
        return true;
    }

    private void openContact(final String jid) {
        this.chatJid = jid;
        // The unread mark is removed before showContacts runs, so the contact's icon goes back to
        // its presence.
        this.chatUnread.remove(jid);
        // The form's title is the name from chatNames.
        this.chatForm = new Form((String) this.chatNames.get(jid));
        addCommands(this, this.chatForm, this.replyCommand, this.backCommand);
        fillChat();
        showContacts();
        this.display.setCurrent(this.chatForm);
    }

    /** Shows the messages from and to the open contact, oldest first. */
    private void fillChat() {
        final MessageRecord[] records = this.messageLog.findMessages(this.chatJid, this.chatSelf);
        // The form is cleared and rebuilt on every call. Each record adds two items: an image item
        // labelled with its date, then its text.
        this.chatForm.deleteAll();
        for (int i = 0; i < records.length; ++i) {
            this.chatForm.append(new ImageItem(records[i].date, records[i].icon, ImageItem.LAYOUT_DEFAULT, null));
            this.chatForm.append(new StringItem(null, records[i].text));
        }
    }

    /** Rebuilds the contact list: the new-message icon, else the presence icon. */
    private void showContacts() {
        // Locks chatJids, as onContactEvent does, so that a roster callback cannot change the list
        // during the rebuild.
        synchronized (this.chatJids) {
            this.chatList.deleteAll();
            for (int i = 0; i < this.chatJids.size(); ++i) {
                final String jid = (String) this.chatJids.elementAt(i);
                final String status = (String) this.chatStatuses.get(jid);
                // The offline icon is the default; any status not named below, such as "offline"
                // itself, keeps it.
                Image icon = this.icons.getOffline();
                // An unread message wins over presence. For example, a contact who is "online"
                // with an unread message shows the new-message icon.
                if (this.chatUnread.containsKey(jid)) {
                    icon = this.icons.getNewMessage();
                } else if (status.equals("online")) {
                    icon = this.icons.getOnline();
                } else if (status.equals("away")) {
                    icon = this.icons.getAway();
                } else if (status.equals("dnd")) {
                    icon = this.icons.getDnd();
                } else if (status.equals("xa")) {
                    icon = this.icons.getNa();
                } else if (status.equals("chat")) {
                    icon = this.icons.getChat();
                }
                this.chatList.append((String) this.chatNames.get(jid), icon);
            }
        }
    }

    /**
     * Keeps a failure for the chat menu entry, and shows it at once when a chat screen is shown: on
     * the display's thread, after the screens asked for before it (openChat takes the same lock).
     */
    private synchronized void chatFailed(final String error) {
        // The text is built as the translated prefix followed by the error in parentheses, and it
        // stays until onAuth clears it.
        this.chatError = Localization.translate("ChatUnavailable") + " (" + error + ")";
        // The check runs later on the display's thread. Only a user who is on a chat screen is
        // moved to the alert; others see it the next time they open the chat menu entry.
        this.display.callSerially(new Runnable() {
            public void run() {
                final Displayable current = W1Midlet.this.display.getCurrent();
                if (current == W1Midlet.this.chatList || current == W1Midlet.this.chatForm || current == W1Midlet.this.replyBox) {
                    openChat();
                }
            }
        });
    }

    public void onConnFailed(final String error) {
        // A failed connection and a failed sign-in both end up in chatFailed.
        chatFailed(error);
    }

    public void onAuth(final String jid) {
        // The resource is dropped, so "name@host/phone" becomes "name@host"; a JID without a slash
        // is kept as it is.
        this.chatSelf = jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'));
        // A successful sign-in clears the last failure, so the menu entry opens the roster again.
        this.chatError = null;
    }

    public void onAuthFailed(final String error) {
        chatFailed(error);
    }

    public void onMessageEvent(final String from, final String body, final String stamp) {
        // Every message is logged, whether or not its conversation is open.
        this.messageLog.addMessage(from, body, stamp);
        if (!this.chatJids.contains(from)) {
            // An unknown sender is added to the roster view with no name, so it shows as its JID
            // and starts offline.
            onContactEvent(from, null, null, "none");
        }
        // The conversation is refreshed only if it is the open one and its form is on screen. A
        // message that arrives while the user types in the reply box is marked unread instead.
        if (from.equals(this.chatJid) && this.display.getCurrent() == this.chatForm) {
            fillChat();
        } else {
            this.chatUnread.put(from, Boolean.TRUE);
            showContacts();
        }
    }

    public void onContactEvent(final String jid, final String name, final String group, final String subscription) {
        synchronized (this.chatJids) {
            // "remove" takes the JID out of the order but keeps its name and status entries.
            // Nothing is redrawn here; onContactOverEvent redraws the list.
            if ("remove".equals(subscription)) {
                this.chatJids.removeElement(jid);
                return;
            }
            // A known JID keeps its place and status; only its name is updated.
            if (!this.chatJids.contains(jid)) {
                this.chatJids.addElement(jid);
                this.chatStatuses.put(jid, "offline");
            }
            this.chatNames.put(jid, name == null ? jid : name);
        }
    }

    public void onContactOverEvent() {
        // Redraws the list once at the end of a roster batch, not once per contact.
        showContacts();
    }

    public void onStatusEvent(final String jid, final String status, final String text) {
        // Presence from a JID that is not on the roster is ignored.
        if (this.chatJids.contains(jid)) {
            this.chatStatuses.put(jid, status);
            showContacts();
        }
    }

    public void onSubscribeEvent(final String jid) {
        // The return screen is recorded only when the request form is not already up. A second
        // request arriving while the user answers the first keeps the original screen, but it
        // replaces the subscriber that the form answers.
        if (this.display.getCurrent() != this.subscribeForm) {
            this.subscribeBack = this.display.getCurrent();
        }
        this.subscriber = jid;
        this.subscribeForm = new Form(Localization.translate("Menu_Chat"));
        this.subscribeForm.append(jid + " " + Localization.translate("ChatSubscribe"));
        addCommands(this, this.subscribeForm, this.okCommand, this.cancelCommand);
        this.display.setCurrent(this.subscribeForm);
    }

    /** A contact that ends its subscription is taken off the roster; the roster push updates the list. */
    public void onUnsubscribeEvent(final String jid) {
        this.connection.removeContact(jid);
    }

    /** The chat's roster screen and message log, new at each sign-in. */
    static void createChat(final W1Midlet midlet) {
        if (midlet.connection != null) {
            // a new sign-in ends the previous chat session
            midlet.connection.close();
        }
        // The roster list and the maps must exist before the session's callbacks arrive, because
        // those callbacks use them directly.
        midlet.chatList = new List(Localization.translate("Menu_Chat"), Choice.IMPLICIT);
        // Back is the only command added; choosing a row arrives as List.SELECT_COMMAND.
        addCommands(midlet, midlet.chatList, midlet.backCommand, null);
        midlet.chatJids = new Vector();
        midlet.chatNames = new Hashtable();
        midlet.chatStatuses = new Hashtable();
        midlet.chatUnread = new Hashtable();
        midlet.messageLog = new MessageLog();
        midlet.icons = new IconSet();
        // Made again at each sign-in, so its label follows the current language.
        midlet.replyCommand = new Command(Localization.translate("Reply"), Command.SCREEN, 1);
        midlet.chatError = null;
        midlet.chatJid = null;
    }

    // ---- balance ----

    private TimeAllowance bonusInfo;
    Form balanceForm;
    /**
     * Made on the first balance form and reused afterwards.
     */
    Command nativeCommand;
    List currencyList;

    private void openBalance() {
        // If loading fails, the user returns to the main menu.
        runTask(new LoadProvidersAction(this), Localization.translate("waitScreenText_Load"), createMainMenu(this));
    }

    /** The balance form's command opens the choice of the native currency, whose OK sets it. */
    private boolean balanceCommand(final Command c, final Displayable d) {
        if (d == this.balanceForm && c == this.nativeCommand) {
            // Preselects every currency whose name matches the currency of a native row. For
            // example, with names {"USD","EUR"} and a native EUR row, index 1 is selected. The
            // list is exclusive, so if several rows match, the last one stays selected.
            final String[] names = Session.getCurrencyNames();
            this.currencyList = new List(Localization.translate("Balance_SetNative"), Choice.EXCLUSIVE, names, null);
            for (int i = 0; i < names.length; ++i) {
                for (int j = 0; j < Session.account.getRowCount(); ++j) {
                    if (Session.account.rows[j].isNative && names[i].equals(Session.account.rows[j].currency)) {
                        this.currencyList.setSelectedIndex(i, true);
                    }
                }
            }
            addCommands(this, this.currencyList, this.okCommand, this.backCommand);
            this.display.setCurrent(this.currencyList);
            return true;
        }
        if (d == this.currencyList) {
            if (c == this.okCommand) {
                // The selected position is turned back into a currency id by the same index, so
                // the list must keep Session's order.
                runTask(new ServiceTask(this, Session.getCurrencyId(this.currencyList.getSelectedIndex())),
                        Localization.translate("waitScreenText_Load"), this.currencyList);
            } else {
                // Back returns to the balance form already built, without loading it again.
                this.display.setCurrent(this.balanceForm);
            }
            return true;
        }
        return false;
    }

    static void setBonusInfo(final W1Midlet midlet, final TimeAllowance bonusInfo) {
        midlet.bonusInfo = bonusInfo;
    }

    /** Every currency's amounts, the native one marked, then the bonuses while they are not expired. */
    static Form createBalanceForm(final W1Midlet midlet, final Account account) {
        // Each call replaces balanceForm, the instance that balanceCommand matches.
        midlet.balanceForm = new Form(Localization.translate("Menu_Balance"));
        for (int i = 0; i < account.getRowCount(); ++i) {
            final Account.Entry row = account.rows[i];
            // The native row's label gets a marker. Each row's text holds amount, overdraft, hold
            // and safe, one per line.
            midlet.balanceForm.append(new StringItem(row.isNative ? row.currency + " (" + Localization.translate("Balance_Native") + ")" : row.currency,
                    Localization.translate("Balance_Amount") + ": " + row.amount + "\n" + Localization.translate("Balance_Overdraft") + ": " + row.overdraft
                    + "\n" + Localization.translate("Balance_Hold") + ": " + row.hold + "\n" + Localization.translate("Balance_Safe") + ": " + row.safe + "\n"));
        }
        // The bonus block is left out when no bonus is set or its date has passed; otherwise its
        // date is parsed and formatted again for display.
        if (midlet.bonusInfo != null && midlet.bonusInfo.isBeforeDate()) {
            midlet.balanceForm.append(new StringItem(Localization.translate("Balance_Bonus"),
                    Localization.translate("Balance_SmsLeft") + ": " + midlet.bonusInfo.smsLeft + "\n" + Localization.translate("Balance_CallTime") + ": "
                    + midlet.bonusInfo.formatHours() + "\n" + Localization.translate("Balance_BonusExpire") + ": "
                    + TextUtil.formatDate(TextUtil.parseDate(midlet.bonusInfo.dateString), false)));
        }
        if (midlet.nativeCommand == null) {
            midlet.nativeCommand = new Command(Localization.translate("Balance_SetNative"), Command.SCREEN, 1);
        }
        addCommands(midlet, midlet.balanceForm, midlet.nativeCommand, midlet.homeCommand);
        return midlet.balanceForm;
    }

    // ---- invoices ----

    MessageHistory invoices = new MessageHistory();
    /**
     * Rebuilt on every openInvoices, so the count of new invoices is current.
     */
    List invoiceMenu;
    /**
     * Built once by createDealList and nulled at logout, so a new user gets fresh lists.
     */
    List incomingInvoiceList;
    List outgoingInvoiceList;
    /**
     * The detail form built last; invoiceCommand recognises it by identity.
     */
    Form invoiceForm;
    Form invoiceCreateForm;
    /**
     * The create-invoice and send-transfer forms share these fields. createDealForm overwrites
     * them, so only the form built last is read.
     */
    TextField dealRecipientField;
    TextField dealAmountField;
    ChoiceGroup dealCurrencyChoice;
    TextField dealOrderField;
    TextField dealDescriptionField;
    DateField dealExpireField;
    /**
     * Invoices and transfers share these commands; each handler tells them apart by the screen
     * they came from.
     */
    Command dealAcceptCommand;
    Command dealRejectCommand;
    Command dealRevokeCommand;
    Command dealRefreshCommand;
    Command dealNextCommand;
    Command dealPreviousCommand;

    /** The commands of the invoice and transfer screens. */
    private void createDealCommands() {
        // Made once; later calls keep the first instances, which the existing screens already
        // carry.
        if (this.dealAcceptCommand == null) {
            this.dealAcceptCommand = new Command(Localization.translate("Accept"), Command.SCREEN, 1);
            this.dealRejectCommand = new Command(Localization.translate("Reject"), Command.SCREEN, 2);
            this.dealRevokeCommand = new Command(Localization.translate("Revoke"), Command.SCREEN, 2);
            this.dealRefreshCommand = new Command(Localization.translate("Refresh"), Command.SCREEN, 3);
            this.dealNextCommand = new Command(Localization.translate("NextPage"), Command.SCREEN, 4);
            this.dealPreviousCommand = new Command(Localization.translate("PreviousPage"), Command.SCREEN, 5);
        }
    }

    /** The menu of invoices or transfers: incoming with the count of new ones, outgoing, create. */
    List createDealMenu(final String title, final int newCount, final String create) {
        final List menu = new List(Localization.translate(title), Choice.IMPLICIT);
        // Rows 0, 1 and 2 mean incoming, outgoing and create in both invoiceCommand and
        // transferCommand. For example, with 3 new items the first row reads "Incoming (3
        // <NewCount>)" in translated words.
        menu.append(Localization.translate("Incoming") + " (" + newCount + " " + Localization.translate("NewCount") + ")", null);
        menu.append(Localization.translate("Outgoing"), null);
        menu.append(Localization.translate(create), null);
        addCommands(this, menu, this.backCommand, null);
        return menu;
    }

    /** The form to create an invoice or a transfer; a transfer also asks for an unlock code. */
    Form createDealForm(final String title, final TextField unlock) {
        final Form form = new Form(Localization.translate(title));
        this.dealRecipientField = new TextField(Localization.translate("Recipient"), "", 32, TextField.ANY);
        // The amount is limited to 12 characters of decimal input.
        this.dealAmountField = new TextField(Localization.translate("Amount"), "", 12, TextField.DECIMAL);
        // The currency choice follows Session's order, so dealCurrency can map the position back
        // to an id.
        this.dealCurrencyChoice = new ChoiceGroup(Localization.translate("Currency"), Choice.EXCLUSIVE, Session.getCurrencyNames(), null);
        this.dealOrderField = new TextField(Localization.translate("OrderId"), "", 32, TextField.ANY);
        this.dealDescriptionField = new TextField(Localization.translate("Description"), "", 100, TextField.ANY);
        this.dealExpireField = new DateField(Localization.translate("ExpireDate"), DateField.DATE_TIME);
        form.append(this.dealRecipientField);
        form.append(this.dealAmountField);
        form.append(this.dealCurrencyChoice);
        form.append(this.dealOrderField);
        form.append(this.dealDescriptionField);
        form.append(this.dealExpireField);
        // Invoices pass null and get no unlock field; transfers pass their unlock field.
        if (unlock != null) {
            form.append(unlock);
        }
        addCommands(this, form, this.okCommand, this.backCommand);
        return form;
    }

    /** The typed text, or null when the field is empty. */
    private static String dealTextOrNull(final TextField field) {
        // For example, "" becomes null and "A1" stays "A1". Only invoice creation uses this;
        // transfer creation passes the raw text.
        return field.getString().length() == 0 ? null : field.getString();
    }

    private String dealCurrency() {
        return Session.getCurrencyId(this.dealCurrencyChoice.getSelectedIndex());
    }

    private String dealExpireDate() {
        // A DateField returns null until the user sets a date; after that the date is sent as ISO
        // date-time text.
        return this.dealExpireField.getDate() == null ? null : TextUtil.formatIsoDateTime(this.dealExpireField.getDate());
    }

    /** A list of incoming or outgoing invoices or transfers with the paging commands. */
    List createDealList(final List list, final String title) {
        // An existing list is returned unchanged. Callers store the result, so each list is built
        // once until logout nulls it.
        if (list != null) {
            return list;
        }
        final List created = new List(Localization.translate(title), Choice.IMPLICIT);
        created.addCommand(this.dealRefreshCommand);
        created.addCommand(this.dealNextCommand);
        created.addCommand(this.dealPreviousCommand);
        addCommands(this, created, this.backCommand, null);
        return created;
    }

    /** Refills a list, keeping the selected row where it still exists. */
    private static void fillDealList(final List list, final String title, final int page, final int pageCount,
            final Vector texts, final Vector states) {
        // The row selected before the refill is selected again if it still exists. For example,
        // row 4 stays selected only if the new page has at least five rows.
        final int selected = list.getSelectedIndex();
        list.deleteAll();
        for (int i = 0; i < texts.size(); i++) {
            // texts and states are parallel: each row's status icon comes from the state at the
            // same position.
            list.append((String) texts.elementAt(i), PaymentInfo.getPaymentStatusIcon((String) states.elementAt(i)));
        }
        // The page index is zero-based but shown one-based: page 0 of 3 reads "1/3", and a list
        // with no pages reads "0/0".
        list.setTitle(Localization.translate(title) + " " + (pageCount == 0 ? 0 : page + 1) + "/" + pageCount);
        if (selected >= 0 && selected < list.size()) {
            list.setSelectedIndex(selected, true);
        }
    }

    /** One row: the other user, the amount and the currency. */
    private static String dealText(final String user, final String amount, final String currencyId) {
        // For example, "Bob: 10.50 USD", where the currency's name is looked up by its id.
        return user + ": " + amount + " " + Session.getCurrencies().findKeyByValue(currencyId);
    }

    /** One line of a detail form; empty values are left out. */
    private static void appendDealDetail(final Form form, final String label, final String value) {
        // Only null values are left out. Values built by concatenation, such as the sender and
        // recipient lines, are never null and are always shown.
        if (value != null) {
            final StringItem item = new StringItem(Localization.translate(label) + ": ", value);
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            form.append(item);
        }
    }

    private void openInvoices() {
        createDealCommands();
        // Reads newCounts[1] from the object set through setCountsAndCulture.
        this.invoiceMenu = createDealMenu("Menu_Invoices", getCountsAndCulture(this).newCounts[1], "CreateInvoice");
        this.display.setCurrent(this.invoiceMenu);
    }

    static MessageHistory getInvoices(final W1Midlet midlet) {
        return midlet.invoices;
    }

    static List getInvoiceMenu(final W1Midlet midlet) {
        return midlet.invoiceMenu;
    }

    /** The incoming invoices. */
    static List getIncomingInvoiceList(final W1Midlet midlet) {
        midlet.incomingInvoiceList = midlet.createDealList(midlet.incomingInvoiceList, "IncomingInvoices");
        return midlet.incomingInvoiceList;
    }

    /** The outgoing invoices. */
    static List getOutgoingInvoiceList(final W1Midlet midlet) {
        midlet.outgoingInvoiceList = midlet.createDealList(midlet.outgoingInvoiceList, "OutgoingInvoices");
        return midlet.outgoingInvoiceList;
    }

    /** Shows the current page of the incoming or outgoing invoices in their list. */
    static List buildInvoiceList(final W1Midlet midlet, final PagedList list, final String mode) {
        // Any mode other than "incoming" is treated as outgoing.
        final boolean incoming = mode.equals("incoming");
        final List screen = incoming ? getIncomingInvoiceList(midlet) : getOutgoingInvoiceList(midlet);
        final Vector texts = new Vector();
        final Vector states = new Vector();
        // offset is the index of the current page. A page that is not loaded yet gives an empty
        // list that still carries its page title.
        final Page page = list.getPage(list.offset);
        for (int i = 0; page != null && i < page.getCount(); i++) {
            final Invoice invoice = page.getElement(i);
            texts.addElement(dealText(incoming ? invoice.fromUserTitle : invoice.toUserTitle, invoice.amount, invoice.currencyId));
            states.addElement(invoice.stateId);
        }
        fillDealList(screen, incoming ? "IncomingInvoices" : "OutgoingInvoices", list.offset, list.pageCount, texts, states);
        return screen;
    }

    /** The invoice at that row of the current page, with the commands its direction allows. */
    static Form createInvoiceForm(final W1Midlet midlet, final int index, final PagedList list) {
        // index is a row of the current page, as shown by buildInvoiceList.
        final Invoice invoice = list.getPage(list.offset).getElement(index);
        final Form form = new Form(Localization.translate("Invoice"));
        appendDealDetail(form, "Sender", invoice.fromUserTitle + " (" + invoice.fromUserId + ")");
        appendDealDetail(form, "Recipient", invoice.toUserTitle + " (" + invoice.toUserId + ")");
        appendDealDetail(form, "Amount", invoice.amount);
        appendDealDetail(form, "Currency", Session.getCurrencies().findKeyByValue(invoice.currencyId));
        appendDealDetail(form, "OrderId", invoice.orderId);
        appendDealDetail(form, "Description", invoice.description);
        appendDealDetail(form, "CreateDate", invoice.createDate);
        appendDealDetail(form, "UpdateDate", invoice.updateDate);
        appendDealDetail(form, "ExpireDate", invoice.expireDate);
        appendDealDetail(form, "State", invoice.stateId);
        // The direction is decided by whether the list is the incoming PagedList itself. Incoming
        // invoices can be accepted or rejected; any other can be revoked.
        if (list == midlet.invoices.incoming) {
            form.addCommand(midlet.dealAcceptCommand);
            form.addCommand(midlet.dealRejectCommand);
        } else {
            form.addCommand(midlet.dealRevokeCommand);
        }
        form.addCommand(midlet.dealRefreshCommand);
        addCommands(midlet, form, midlet.backCommand, null);
        midlet.invoiceForm = form;
        return form;
    }

    private void runInvoiceTask(final String action, final Displayable back) {
        // The action strings used are "incoming_refresh", "outgoing_refresh", "incoming",
        // "outgoing", "refresh", "accept", "reject" and "cancel".
        runTask(new InvoiceActionTask(this, action), Localization.translate("waitScreenText_Load"), back);
    }

    /** Pages through a list: the next or previous page is fetched unless it was loaded before. */
    private boolean turnInvoicePage(final Command c, final PagedList list, final String mode, final Displayable d) {
        // Next moves only when another page exists. For example, offset 1 with pageCount 2 gives 2
        // < 2, which is false, so nothing moves. The offset is changed before the task runs, and
        // the task runs with the direction as its action.
        if (c == this.dealNextCommand && list.offset + 1 < list.pageCount) {
            list.offset++;
        } else if (c == this.dealPreviousCommand && list.offset > 0) {
            list.offset--;
        } else {
            return false;
        }
        runInvoiceTask(mode, d);
        return true;
    }

    private boolean invoiceCommand(final Command c, final Displayable d) {
        if (d == this.invoiceMenu) {
            // SELECT on rows 0 and 1 loads that direction, and row 2 opens an empty create form;
            // any other command, that is Back, returns to the main menu.
            if (c == List.SELECT_COMMAND && this.invoiceMenu.getSelectedIndex() == 0) {
                runInvoiceTask("incoming_refresh", d);
            } else if (c == List.SELECT_COMMAND && this.invoiceMenu.getSelectedIndex() == 1) {
                runInvoiceTask("outgoing_refresh", d);
            } else if (c == List.SELECT_COMMAND) {
                this.invoiceCreateForm = createDealForm("CreateInvoice", null);
                this.display.setCurrent(this.invoiceCreateForm);
            } else {
                this.display.setCurrent(createMainMenu(this));
            }
        } else if ((d == this.incomingInvoiceList || d == this.outgoingInvoiceList)) {
            final boolean incoming = d == this.incomingInvoiceList;
            // The list the command came from decides both the pages and the action string.
            final PagedList list = incoming ? this.invoices.incoming : this.invoices.outgoing;
            final String mode = incoming ? "incoming" : "outgoing";
            if (c == List.SELECT_COMMAND && ((List) d).getSelectedIndex() >= 0) {
                // The chosen invoice, its row and its direction are recorded first; "refresh" then
                // loads it. The detail form's Back later reads that direction.
                this.invoices.configure(list.getPage(list.offset).getElement(((List) d).getSelectedIndex()),
                        ((List) d).getSelectedIndex(), mode);
                runInvoiceTask("refresh", d);
            } else if (c == this.dealRefreshCommand) {
                runInvoiceTask(mode + "_refresh", d);
            } else if (!turnInvoicePage(c, list, mode, d) && c == this.backCommand) {
                this.display.setCurrent(this.invoiceMenu);
            }
        } else if (d == this.invoiceForm) {
            // Back returns to the list of the direction recorded by configure.
            final Displayable list = this.invoices.getDirection().equals("incoming") ? this.incomingInvoiceList : this.outgoingInvoiceList;
            if (c == this.dealAcceptCommand) {
                runInvoiceTask("accept", d);
            } else if (c == this.dealRejectCommand) {
                runInvoiceTask("reject", d);
            } else if (c == this.dealRevokeCommand) {
                // Revoking is sent as the "cancel" action.
                runInvoiceTask("cancel", d);
            } else if (c == this.dealRefreshCommand) {
                runInvoiceTask("refresh", d);
            } else {
                this.display.setCurrent(list);
            }
        } else if (d == this.invoiceCreateForm) {
            if (c == this.okCommand) {
                // Empty order id and description are sent as null, and so is an unset expiry.
                runTask(new CreateInvoiceTask(this, this.dealRecipientField.getString(), this.dealAmountField.getString(), dealCurrency(),
                        dealTextOrNull(this.dealOrderField), dealTextOrNull(this.dealDescriptionField), dealExpireDate()),
                        Localization.translate("waitScreenText_Load"), d);
            } else {
                this.display.setCurrent(this.invoiceMenu);
            }
        } else {
            return false;
        }
        return true;
    }

    // ---- transfers ----

    MessageSession transferStore = new MessageSession();
    List transferMenu;
    List incomingTransferList;
    List outgoingTransferList;
    Form transferForm;
    Form transferCreateForm;
    /**
     * A new unlock field comes with each send-transfer form.
     */
    TextField dealUnlockField;
    /**
     * Set when an accept needs an unlock code, and nulled when it does not, so getUnlockBox tells
     * the task which case applies.
     */
    TextBox unlockBox;

    private void openTransfers() {
        createDealCommands();
        // Reads newCounts[0], where openInvoices reads newCounts[1].
        this.transferMenu = createDealMenu("Menu_Transfers", getCountsAndCulture(this).newCounts[0], "SendTransfer");
        this.display.setCurrent(this.transferMenu);
    }

    static MessageSession getTransferStore(final W1Midlet midlet) {
        return midlet.transferStore;
    }

    /** The incoming transfers. */
    static List getIncomingTransferList(final W1Midlet midlet) {
        midlet.incomingTransferList = midlet.createDealList(midlet.incomingTransferList, "IncomingTransfers");
        return midlet.incomingTransferList;
    }

    /** The outgoing transfers. */
    static List getOutgoingTransferList(final W1Midlet midlet) {
        midlet.outgoingTransferList = midlet.createDealList(midlet.outgoingTransferList, "OutgoingTransfers");
        return midlet.outgoingTransferList;
    }

    /** The unlock code typed to accept a transfer, or null when the transfer needs none. */
    static TextBox getUnlockBox(final W1Midlet midlet) {
        return midlet.unlockBox;
    }

    /** Shows the current page of the incoming or outgoing transfers in their list. */
    static List buildTransferList(final W1Midlet midlet, final TransferPager pager, final String mode) {
        final boolean incoming = mode.equals("incoming");
        final List screen = incoming ? getIncomingTransferList(midlet) : getOutgoingTransferList(midlet);
        final Vector texts = new Vector();
        final Vector states = new Vector();
        final UtilityService page = pager.getPage(pager.currentPage);
        // The loop also stops at the first null item. For example, a page of five whose item at
        // index 3 is null shows three rows.
        for (int i = 0; page != null && i < page.count() && page.itemAt(i) != null; i++) {
            final CallEntry transfer = page.itemAt(i);
            texts.addElement(dealText(incoming ? transfer.fromUserTitle : transfer.toUserTitle, transfer.amount, transfer.currencyId));
            states.addElement(transfer.stateId);
        }
        fillDealList(screen, incoming ? "IncomingTransfers" : "OutgoingTransfers", pager.currentPage, pager.pageCount, texts, states);
        return screen;
    }

    /** The selected transfer (fields as TransferService.parseTransfer fills them). */
    static Form createTransferDetailForm(final W1Midlet midlet) {
        // Works on the transfer selected in transferStore, not on a row index.
        final CallEntry transfer = midlet.transferStore.getTransfer();
        final Form form = new Form(Localization.translate("Transfer"));
        appendDealDetail(form, "Sender", transfer.fromUserTitle + " (" + transfer.fromUserId + ")");
        appendDealDetail(form, "Recipient", transfer.toUserTitle + " (" + transfer.toUserId + ")");
        appendDealDetail(form, "Amount", transfer.amount);
        appendDealDetail(form, "Currency", Session.getCurrencies().findKeyByValue(transfer.currencyId));
        appendDealDetail(form, "OrderId", transfer.orderId);
        appendDealDetail(form, "Description", transfer.description);
        appendDealDetail(form, "CreateDate", transfer.createDate);
        appendDealDetail(form, "UpdateDate", transfer.updateDate);
        appendDealDetail(form, "ExpireDate", transfer.expireDate);
        appendDealDetail(form, "State", transfer.stateId);
        // Extra parameters follow the fixed details, each shown as its title and value.
        for (int i = 0; transfer.params != null && i < transfer.params.length; i++) {
            form.append(new StringItem(transfer.params[i].title + ": ", transfer.params[i].value));
        }
        // Unlike invoices, the direction comes from the direction string recorded at selection.
        if (midlet.transferStore.getDirection().equals("incoming")) {
            form.addCommand(midlet.dealAcceptCommand);
            form.addCommand(midlet.dealRejectCommand);
        } else {
            form.addCommand(midlet.dealRevokeCommand);
        }
        form.addCommand(midlet.dealRefreshCommand);
        addCommands(midlet, form, midlet.backCommand, null);
        midlet.transferForm = form;
        return form;
    }

    private void runTransferTask(final String action, final Displayable back) {
        runTask(new TransferActionTask(this, action), Localization.translate("waitScreenText_Load"), back);
    }

    /** Pages through a list: the next or previous page is fetched unless it was loaded before. */
    private boolean turnTransferPage(final Command c, final TransferPager pager, final String mode, final Displayable d) {
        // Bounded the same way as turnInvoicePage, using currentPage and pageCount.
        if (c == this.dealNextCommand && pager.currentPage + 1 < pager.pageCount) {
            pager.currentPage++;
        } else if (c == this.dealPreviousCommand && pager.currentPage > 0) {
            pager.currentPage--;
        } else {
            return false;
        }
        runTransferTask(mode, d);
        return true;
    }

    private boolean transferCommand(final Command c, final Displayable d) {
        if (d == this.transferMenu) {
            if (c == List.SELECT_COMMAND && this.transferMenu.getSelectedIndex() == 0) {
                runTransferTask("incoming_refresh", d);
            } else if (c == List.SELECT_COMMAND && this.transferMenu.getSelectedIndex() == 1) {
                runTransferTask("outgoing_refresh", d);
            } else if (c == List.SELECT_COMMAND) {
                // The unlock code is limited to 16 characters.
                this.dealUnlockField = new TextField(Localization.translate("UnlockCode"), "", 16, TextField.ANY);
                this.transferCreateForm = createDealForm("SendTransfer", this.dealUnlockField);
                this.display.setCurrent(this.transferCreateForm);
            } else {
                this.display.setCurrent(createMainMenu(this));
            }
        } else if (d == this.incomingTransferList || d == this.outgoingTransferList) {
            final boolean incoming = d == this.incomingTransferList;
            final TransferPager pager = incoming ? this.transferStore.incomingSet : this.transferStore.outgoingSet;
            final String mode = incoming ? "incoming" : "outgoing";
            if (c == List.SELECT_COMMAND && ((List) d).getSelectedIndex() >= 0) {
                // The transfer, its row and its direction are recorded first; ListRefreshTask then
                // loads the details.
                this.transferStore.selectTransfer(pager.getPage(pager.currentPage).itemAt(((List) d).getSelectedIndex()),
                        ((List) d).getSelectedIndex(), mode);
                runTask(new ListRefreshTask(this), Localization.translate("waitScreenText_Load"), d);
            } else if (c == this.dealRefreshCommand) {
                runTransferTask(mode + "_refresh", d);
            } else if (!turnTransferPage(c, pager, mode, d) && c == this.backCommand) {
                this.display.setCurrent(this.transferMenu);
            }
        } else if (d == this.transferForm) {
            // A transfer with an unlock code first asks for the code; the code box's OK then sends
            // "accept", with the box as the screen to return to on error. Without a code,
            // unlockBox is nulled and the accept is sent at once.
            if (c == this.dealAcceptCommand && this.transferStore.getTransfer().hasUnlockCode) {
                this.unlockBox = new TextBox(Localization.translate("UnlockCode"), "", 16, TextField.ANY);
                addCommands(this, this.unlockBox, this.okCommand, this.backCommand);
                this.display.setCurrent(this.unlockBox);
            } else if (c == this.dealAcceptCommand) {
                this.unlockBox = null;
                runTransferTask("accept", d);
            } else if (c == this.dealRejectCommand) {
                runTransferTask("reject", d);
            } else if (c == this.dealRevokeCommand) {
                // Revoking is sent as "cancel", as for invoices.
                runTransferTask("cancel", d);
            } else if (c == this.dealRefreshCommand) {
                runTransferTask("refresh", d);
            } else {
                // Back returns to the list of the recorded direction.
                this.display.setCurrent(this.transferStore.getDirection().equals("incoming") ? this.incomingTransferList : this.outgoingTransferList);
            }
        } else if (d == this.unlockBox) {
            if (c == this.okCommand) {
                runTransferTask("accept", d);
            } else {
                this.display.setCurrent(this.transferForm);
            }
        } else if (d == this.transferCreateForm) {
            if (c == this.okCommand) {
                // Unlike invoices, empty optional fields are sent as empty strings, not null.
                runTask(new CreateTransferTask(this, this.dealRecipientField.getString(), this.dealAmountField.getString(), dealCurrency(),
                        this.dealOrderField.getString(), this.dealDescriptionField.getString(), dealExpireDate(), this.dealUnlockField.getString()),
                        Localization.translate("waitScreenText_Load"), d);
            } else {
                this.display.setCurrent(this.transferMenu);
            }
        } else {
            return false;
        }
        return true;
    }

    /** Where a sent transfer's alert returns to: the outgoing transfers, shown from their pages. */
    static Displayable getOutgoingTransfersScreen(final W1Midlet midlet) {
        // Rebuilds the outgoing list from the current page of outgoingSet, creating the list first
        // if it does not exist.
        return buildTransferList(midlet, midlet.transferStore.outgoingSet, "outgoing");
    }

    // ---- payments ----

    ContextHolder payCatalog;
    /**
     * Made on first use by getPaymentStore. It holds the current payment, the saved payment
     * records, lastError and the loaded payment state.
     */
    PaymentStore payStore;
    List payProviderMenu;
    List payGroupList;
    List payProviderList;
    List payFavoritesList;
    List payFindList;
    List paySavedPaymentsList;
    TextBox payFindBox;
    Form payAmountForm;
    TextField payAmountField;
    TextBox payNameBox;
    Form payStateForm;
    Form payMessageForm;
    /**
     * The screen the error form's Back returns to, set with each error form.
     */
    Displayable payMessageBack;
    Alert payResultAlert;
    /**
     * Favourite delete and saved-payment delete share a label but are separate instances, so each
     * list's handler can tell them apart.
     */
    Command payFavoriteAddCommand;
    Command payFavoriteDeleteCommand;
    Command payDeleteCommand;
    Command payBackCommand;
    /**
     * Pay, Next and Send are separate instances handed to CreatePaymentTask. The handler tests
     * only Back and Next by identity; on a list step, any other command sends the form.
     */
    Command payOkCommand;
    Command payNextCommand;
    Command paySendCommand;
    Command payStateCommand;
    Command paySaveCommand;

    private void createPaymentCommands() {
        // Keyed on payBackCommand, so all nine commands are made together, once.
        if (this.payBackCommand == null) {
            this.payFavoriteAddCommand = new Command(Localization.translate("Payment_AddFavorite"), Command.SCREEN, 1);
            this.payFavoriteDeleteCommand = new Command(Localization.translate("Payment_Delete"), Command.SCREEN, 1);
            this.payDeleteCommand = new Command(Localization.translate("Payment_Delete"), Command.SCREEN, 1);
            this.payBackCommand = new Command(Localization.translate("Back"), Command.BACK, 2);
            this.payOkCommand = new Command(Localization.translate("Payment_Pay"), Command.OK, 1);
            this.payNextCommand = new Command(Localization.translate("Payment_Next"), Command.OK, 1);
            this.paySendCommand = new Command(Localization.translate("Payment_Pay"), Command.OK, 1);
            this.payStateCommand = new Command(Localization.translate("Payment_State"), Command.SCREEN, 1);
            this.paySaveCommand = new Command(Localization.translate("Payment_Save"), Command.SCREEN, 2);
        }
    }

    private void openPayments() {
        this.display.setCurrent(getProviderMenu(this));
    }

    static ContextHolder getProviderCatalog(final W1Midlet midlet) {
        if (midlet.payCatalog == null) {
            midlet.payCatalog = new ContextHolder();
        }
        return midlet.payCatalog;
    }

    static PaymentStore getPaymentStore(final W1Midlet midlet) {
        if (midlet.payStore == null) {
            midlet.payStore = new PaymentStore();
        }
        return midlet.payStore;
    }

    /** Provider groups, favourites, finding a provider and the saved payments. */
    static List getProviderMenu(final W1Midlet midlet) {
        // Rows 0 to 3 are groups, favourites, find and saved payments, matched by position in
        // paymentCommand.
        if (midlet.payProviderMenu == null) {
            midlet.createPaymentCommands();
            midlet.payProviderMenu = new List(Localization.translate("Menu_Payments"), Choice.IMPLICIT);
            midlet.payProviderMenu.append(Localization.translate("ProviderMenuTitle"), null);
            midlet.payProviderMenu.append(Localization.translate("Favorites"), null);
            midlet.payProviderMenu.append(Localization.translate("Payment_Find"), null);
            midlet.payProviderMenu.append(Localization.translate("Payment_Saved"), null);
            addCommands(midlet, midlet.payProviderMenu, midlet.backCommand, null);
        }
        return midlet.payProviderMenu;
    }

    static List getGroupList(final W1Midlet midlet) {
        return midlet.payGroupList;
    }

    static List getFavoritesList(final W1Midlet midlet) {
        return midlet.payFavoritesList;
    }

    /** The text to find providers by. */
    static TextBox getFindBox(final W1Midlet midlet) {
        // Built once, so the last search text stays between searches.
        if (midlet.payFindBox == null) {
            midlet.payFindBox = new TextBox(Localization.translate("Payment_Find"), "", 50, TextField.ANY);
            addCommands(midlet, midlet.payFindBox, midlet.okCommand, midlet.backCommand);
        }
        return midlet.payFindBox;
    }

    /** The amount of a saved payment made again. */
    static TextField getAmountField(final W1Midlet midlet) {
        // Built once with Send and Back; the handler clears the amount before each use.
        if (midlet.payAmountForm == null) {
            midlet.payAmountForm = new Form(Localization.translate("Payment_Saved"));
            midlet.payAmountField = new TextField(Localization.translate("Payment_Amount"), "", 12, TextField.DECIMAL);
            midlet.payAmountForm.append(midlet.payAmountField);
            addCommands(midlet, midlet.payAmountForm, midlet.paySendCommand, midlet.backCommand);
        }
        return midlet.payAmountField;
    }

    /** A form with a message whose Back command returns to the given screen. */
    static Form createErrorForm(final W1Midlet midlet, final String message, final Displayable back) {
        midlet.payMessageForm = new Form(Localization.translate("Error"));
        midlet.payMessageForm.append(message);
        // Any command on the error form returns here, through the first branch of paymentCommand.
        midlet.payMessageBack = back;
        addCommands(midlet, midlet.payMessageForm, midlet.backCommand, null);
        return midlet.payMessageForm;
    }

    /** The list of one provider action: groups, a group's providers, favourites or found providers. */
    static List createCatalogList(final W1Midlet midlet, final String action, final String[] items, final String title) {
        midlet.createPaymentCommands();
        final List list = new List(title, Choice.IMPLICIT, items, null);
        // The action decides which field keeps the list and which commands it gets. "group" gets
        // Back only; "favorite" gets Delete and Back; "provider" and any other action (the search)
        // get Add-to-favourites and Back.
        if (action.equals("group")) {
            midlet.payGroupList = list;
            addCommands(midlet, list, midlet.backCommand, null);
        } else if (action.equals("favorite")) {
            midlet.payFavoritesList = list;
            addCommands(midlet, list, midlet.payFavoriteDeleteCommand, midlet.backCommand);
        } else {
            if (action.equals("provider")) {
                midlet.payProviderList = list;
            } else {
                midlet.payFindList = list;
            }
            addCommands(midlet, list, midlet.payFavoriteAddCommand, midlet.backCommand);
        }
        return list;
    }

    /** The screen of the payment form's step at that depth; the form's screens report to the MIDlet. */
    static Displayable getPaymentFormScreen(final W1Midlet midlet, final int formIndex, final int depth) {
        final FormDefinition form = getPaymentStore(midlet).getPayment().getForm(formIndex);
        // The listener is set on every screen of the form on each call, so their commands reach
        // paymentCommand. depth must be within form.screens.
        for (int i = 0; i < form.screens.length; ++i) {
            form.screens[i].setCommandListener(midlet);
        }
        return form.screens[depth];
    }

    /** The payment's id after the text; a payment made through its forms can be saved. */
    static Alert createResultAlert(final W1Midlet midlet, final String text, final boolean canSave) {
        // The text is followed by the store's lastError, the same value that the State command
        // later passes to LoadDataTask.
        midlet.payResultAlert = new Alert(Localization.translate("Info"), text + " " + getPaymentStore(midlet).lastError, null, AlertType.INFO);
        midlet.payResultAlert.setTimeout(Alert.FOREVER);
        // Adding commands to an alert removes its default dismiss command, so the alert closes
        // only through State, Save or Home, and Home is handled in commandAction.
        midlet.payResultAlert.addCommand(midlet.payStateCommand);
        if (canSave) {
            midlet.payResultAlert.addCommand(midlet.paySaveCommand);
        }
        addCommands(midlet, midlet.payResultAlert, midlet.homeCommand, null);
        return midlet.payResultAlert;
    }

    /** The state of the payment loaded last. */
    static Form createStateForm(final W1Midlet midlet) {
        final Connection payment = getPaymentStore(midlet).connection;
        midlet.payStateForm = new Form(payment.providerTitle);
        // The state id and its description go on one line, with the status icon as its own item.
        midlet.payStateForm.append(new StringItem(Localization.translate("Payment_State"), payment.paymentStateId + " " + payment.stateDescription));
        midlet.payStateForm.append(new ImageItem(null, PaymentInfo.getPaymentStatusIcon(payment.paymentStateId), Item.LAYOUT_DEFAULT, null));
        midlet.payStateForm.append(new StringItem(Localization.translate("Payment_WrittenOff"), payment.writtenOffAmount + " " + payment.currencyId));
        // The commission is shown as the rate with a percent sign, followed by the cost amount.
        midlet.payStateForm.append(new StringItem(Localization.translate("Payment_Commission"), payment.commissionRate + "% " + payment.costAmount));
        for (int i = 0; i < payment.params.length; ++i) {
            midlet.payStateForm.append(new StringItem(payment.params[i].title, payment.params[i].value));
        }
        addCommands(midlet, midlet.payStateForm, midlet.backCommand, midlet.homeCommand);
        return midlet.payStateForm;
    }

    /** The saved payments, read again from the store. */
    static List createSavedPaymentsList(final W1Midlet midlet) throws Exception {
        final PaymentStore store = getPaymentStore(midlet);
        // The records are loaded again on every call, and any error from loading goes to the
        // calling task. Rows are in paymentRecords order, which the handler indexes by row.
        store.loadPayments();
        midlet.paySavedPaymentsList = new List(Localization.translate("Payment_Saved"), Choice.IMPLICIT);
        for (int i = 0; store.paymentRecords != null && i < store.paymentRecords.length; ++i) {
            midlet.paySavedPaymentsList.append(store.paymentRecords[i].paymentName + " (" + store.paymentRecords[i].provider.value + ")", null);
        }
        addCommands(midlet, midlet.paySavedPaymentsList, midlet.payDeleteCommand, midlet.backCommand);
        return midlet.paySavedPaymentsList;
    }

    private void startPayment(final PaymentInfo provider, final Displayable back) {
        // The chosen provider is recorded before the task starts a new payment with it; the wait
        // text is the provider's own value.
        getPaymentStore(this).setPaymentInfo(provider);
        runTask(new CreatePaymentTask(this, null, 0, this.payBackCommand, this.payOkCommand, this.payNextCommand, this.paySendCommand),
                provider.value, back);
    }

    private void sendPaymentForm(final Displayable d) {
        // The same task as startPayment, but it follows the payment already held by the store and
        // shows the generic wait text.
        runTask(new CreatePaymentTask(this, null, 0, this.payBackCommand, this.payOkCommand, this.payNextCommand, this.paySendCommand),
                Localization.translate("waitScreenText_Load"), d);
    }

    private boolean paymentCommand(final Command c, final Displayable d) {
        // Selected row of a list screen, or -1 for any other screen.
        final int index = d instanceof List ? ((List) d).getSelectedIndex() : -1;
        final PaymentProvider payment = this.payStore == null ? null : this.payStore.getPayment();
        // form stays null when there is no payment, when its current form index is 0, or while the
        // payment is "Processing". The form-screen branch below applies only when form is not
        // null.
        final FormDefinition form = payment == null || payment.getCurrentForm() == 0 || payment.getState().equals("Processing")
                ? null : payment.getForm(payment.getCurrentForm());
        if (d == this.payMessageForm) {
            this.display.setCurrent(this.payMessageBack);
        } else if (d == this.payProviderMenu) {
            if (c == this.backCommand) {
                this.display.setCurrent(createMainMenu(this));
            } else if (index == 0) {
                // Rows of the provider menu by position: groups, favourites, the find box, then
                // saved payments.
                runTask(new ProviderAction(this, "group"), Localization.translate("waitScreenText_ProvidersGroup"), d);
            } else if (index == 1) {
                runTask(new ProviderAction(this, "favorite"), Localization.translate("waitScreenText_FavoriteProviders"), d);
            } else if (index == 2) {
                this.display.setCurrent(getFindBox(this));
            } else {
                runTask(new ShowPayments(this), Localization.translate("waitScreenText_Load"), d);
            }
        } else if (d == this.payFindBox) {
            if (c == this.okCommand) {
                runTask(new ProviderAction(this, "find"), Localization.translate("waitScreenText_FindProviders"), d);
            } else {
                this.display.setCurrent(this.payProviderMenu);
            }
        } else if (d == this.payGroupList) {
            if (c == this.backCommand) {
                this.display.setCurrent(this.payProviderMenu);
            } else if (index >= 0) {
                runTask(new ProviderAction(this, "provider"), Localization.translate("waitScreenText_Load"), d);
            }
        } else if (d == this.payProviderList || d == this.payFavoritesList || d == this.payFindList) {
            final ListHolder state = getProviderCatalog(this).providers;
            if (c == this.backCommand) {
                // Back goes from a group's providers to the groups, and from favourites or search
                // results to the provider menu.
                this.display.setCurrent(d == this.payProviderList ? this.payGroupList : this.payProviderMenu);
                return true;
            } else if (index < 0) {
                return true;
            }
            // Each list reads the same catalog differently: a group's providers by group row and
            // provider row, favourites by row, and search results by row.
            final PaymentInfo provider = d == this.payProviderList ? state.getEntry(this.payGroupList.getSelectedIndex(), index)
                    : d == this.payFavoritesList ? state.getItem(index) : state.getExtra(index);
            if (c == List.SELECT_COMMAND) {
                startPayment(provider, d);
            } else if (c == this.payFavoriteAddCommand) {
                runTask(new FavoriteAction(this, "create", provider.name), Localization.translate("waitScreenText_AddFavorite"), d);
            } else if (c == this.payFavoriteDeleteCommand) {
                runTask(new FavoriteAction(this, "delete", provider.name), Localization.translate("waitScreenText_DeleteFavorite"), d);
            }
        } else if (form != null && form.screens != null && form.depth < form.screens.length && d == form.screens[form.depth]) {
            if (c == this.payBackCommand) {
                // Back on the first step drops the payment and returns to the provider menu; on a
                // later step it steps back one screen, and the screen at the new depth is shown.
                if (form.depth == 0) {
                    getPaymentStore(this).clearPayment(payment);
                    this.display.setCurrent(this.payProviderMenu);
                } else {
                    this.display.setCurrent(form.screens[form.decrementDepth()]);
                }
            } else if (d instanceof List) {
                // On a list step the chosen row is stored for that depth. Next then shows the
                // following screen, and any other command sends the form.
                form.selectListValue(form.depth, index);
                if (c == this.payNextCommand) {
                    this.display.setCurrent(form.screens[form.incrementDepth()]);
                } else {
                    sendPaymentForm(d);
                }
            } else {
                try {
                    // Field values are copied by position from the form's items, each cast to
                    // TextField. Any error from a cast or from setFieldValue is shown in an alert
                    // that returns to this screen, and nothing is sent.
                    for (int i = 0; i < form.getFields().length; ++i) {
                        form.setFieldValue(i, ((TextField) ((Form) d).get(i)).getString());
                    }
                } catch (Throwable e) {
                    setPreviousScreen(this, d);
                    this.display.setCurrent(createAlertFor(this, e.getMessage()));
                    return true;
                }
                sendPaymentForm(d);
            }
        } else if (d == this.payResultAlert) {
            if (c == this.payStateCommand) {
                // State loads the payment named by lastError and returns to the provider menu;
                // Save asks for a name before storing it.
                runTask(new LoadDataTask(this, getPaymentStore(this).lastError), Localization.translate("waitScreenText_Load"), this.payProviderMenu);
            } else if (c == this.paySaveCommand) {
                this.payNameBox = new TextBox(Localization.translate("Payment_Name"), "", 30, TextField.ANY);
                addCommands(this, this.payNameBox, this.okCommand, this.backCommand);
                this.display.setCurrent(this.payNameBox);
            }
        } else if (d == this.payNameBox) {
            if (c == this.okCommand) {
                runTask(new CompletePayment(this, this.payNameBox.getString()), Localization.translate("waitScreenText_Load"), this.payProviderMenu);
            } else {
                this.display.setCurrent(this.payResultAlert);
            }
        } else if (d == this.payStateForm) {
            this.display.setCurrent(this.payProviderMenu);
        } else if (d == this.paySavedPaymentsList) {
            if (c == this.backCommand) {
                this.display.setCurrent(this.payProviderMenu);
            } else if (index >= 0 && c == this.payDeleteCommand) {
                // The record is deleted at once on the display's thread, and then the list is
                // loaded again by a task.
                PaymentStore.deletePayment(getPaymentStore(this).paymentRecords[index].paymentId);
                runTask(new ShowPayments(this), Localization.translate("waitScreenText_Load"), this.payProviderMenu);
            } else if (index >= 0) {
                // The amount starts empty and the form takes the saved payment's name; Send later
                // reads the row still selected in the saved list.
                getAmountField(this).setString("");
                this.payAmountForm.setTitle(getPaymentStore(this).paymentRecords[index].paymentName);
                this.display.setCurrent(this.payAmountForm);
            }
        } else if (d == this.payAmountForm) {
            if (c == this.paySendCommand) {
                runTask(new CreatePayment(this, getPaymentStore(this).paymentRecords[this.paySavedPaymentsList.getSelectedIndex()]),
                        Localization.translate("waitScreenText_Load"), d);
            } else {
                this.display.setCurrent(this.paySavedPaymentsList);
            }
        } else {
            return false;
        }
        return true;
    }

    // ---- addressbook ----

    /** The address book of the signed-in user (contactUser); a new user starts a new one. */
    ContactData contactData = new ContactData();
    /**
     * The user id the current contactData belongs to.
     */
    private String contactUser;
    Command newGroupCommand;
    Command renameCommand;
    Command deleteCommand;
    Command findCommand;
    Command importCommand;
    Command editCommand;
    Command phonesCommand;
    Command addCommand;
    Command detailsCommand;
    List contactList;
    List groupScreen;
    List infoList;
    List resultList;
    List detailList;
    List phoneList;
    Form groupForm;
    /**
     * Set with each group form; it decides whether OK creates a group or renames one.
     */
    private boolean renamingGroup;
    TextField groupField;
    Form findForm;
    TextField findField;
    Form contactForm;
    TextField contactTitleField;
    ChoiceGroup contactGroupChoice;
    Form contactAttributeForm;
    ChoiceGroup contactTypeChoice;
    TextField contactValueField;
    TextField contactCommentField;
    /**
     * Label keys for new attributes; a position in contactTypeChoice maps back to one of these.
     */
    private static final String[] CONTACT_ATTRIBUTE_TYPES = {"PhoneNumber", "Email", "Icq", "Url"};

    private void openAddressBook() {
        // Keyed on newGroupCommand, so all nine commands are made together, once.
        if (this.newGroupCommand == null) {
            this.newGroupCommand = new Command(Localization.translate("Contacts_NewGroup"), Command.SCREEN, 2);
            this.renameCommand = new Command(Localization.translate("Contacts_Rename"), Command.SCREEN, 3);
            this.deleteCommand = new Command(Localization.translate("Contacts_Delete"), Command.SCREEN, 4);
            this.findCommand = new Command(Localization.translate("Contacts_Find"), Command.SCREEN, 5);
            this.importCommand = new Command(Localization.translate("Contacts_Import"), Command.SCREEN, 6);
            this.editCommand = new Command(Localization.translate("Contacts_Edit"), Command.SCREEN, 2);
            this.phonesCommand = new Command(Localization.translate("Contacts_Phones"), Command.SCREEN, 5);
            this.addCommand = new Command(Localization.translate("Contacts_Add"), Command.SCREEN, 2);
            this.detailsCommand = new Command(Localization.translate("Detail"), Command.SCREEN, 3);
        }
        // A user other than the last one gets a new address book. On the first visit contactUser
        // is null, equals gives false, and a new one is made.
        if (!AuthManager.userAuth.userId.equals(this.contactUser)) {
            this.contactUser = AuthManager.userAuth.userId;
            this.contactData = new ContactData();
        }
        runTask(new CacheWarmupTask(this), Localization.translate("waitScreenText_Load"), createMainMenu(this));
    }

    /** The contact groups, each with its count of contacts. */
    static List createContactList(final W1Midlet midlet) {
        final List list = new List(Localization.translate("Menu_Contacts"), Choice.IMPLICIT);
        // Rows follow the group order, which the handler uses to find a group by position, each
        // with its contact count.
        for (int i = 0; i < midlet.contactData.groups.size(); ++i) {
            final PaymentWebService group = midlet.contactData.groups.getItem(i);
            list.append(group.title + " (" + group.getContactCount() + ")", null);
        }
        list.addCommand(midlet.newGroupCommand);
        list.addCommand(midlet.renameCommand);
        list.addCommand(midlet.deleteCommand);
        list.addCommand(midlet.findCommand);
        list.addCommand(midlet.importCommand);
        addCommands(midlet, list, midlet.homeCommand, null);
        midlet.contactList = list;
        return list;
    }

    /** The contacts of the group at that position in the group list. */
    static List createGroupScreen(final W1Midlet midlet, final int index) {
        final PaymentWebService group = midlet.contactData.groups.getItem(index);
        // Both the selected group and the working group are set to this group; chosenContact and
        // the info list read groupId.
        midlet.contactData.selectedGroupId = group.groupId;
        midlet.contactData.groupId = group.groupId;
        final List list = new List(group.title, Choice.IMPLICIT);
        // Rows are the group's contacts in order, so chosenContact can index contacts by row.
        for (int i = 0; group.contacts != null && i < group.contacts.length; ++i) {
            list.append(group.contacts[i].title, null);
        }
        list.addCommand(midlet.editCommand);
        list.addCommand(midlet.deleteCommand);
        list.addCommand(midlet.phonesCommand);
        addCommands(midlet, list, midlet.backCommand, null);
        midlet.groupScreen = list;
        return list;
    }

    /** The contact's edit form: its title and its group. */
    static Form createContactForm(final W1Midlet midlet) {
        midlet.contactForm = new Form(midlet.contactData.contact.title);
        midlet.contactTitleField = new TextField(Localization.translate("Contacts_Title"), midlet.contactData.contact.title, 64, TextField.ANY);
        midlet.contactGroupChoice = new ChoiceGroup(Localization.translate("Contacts_Group"), Choice.POPUP);
        for (int i = 0; i < midlet.contactData.groups.size(); ++i) {
            midlet.contactGroupChoice.append(midlet.contactData.groups.getItem(i).title, null);
        }
        // The group choice starts at the contact's current group; OK maps the chosen position back
        // to a group id.
        midlet.contactGroupChoice.setSelectedIndex(midlet.contactData.groups.indexOf(midlet.contactData.groupId), true);
        midlet.contactForm.append(midlet.contactTitleField);
        midlet.contactForm.append(midlet.contactGroupChoice);
        addCommands(midlet, midlet.contactForm, midlet.okCommand, midlet.backCommand);
        return midlet.contactForm;
    }

    /** The contact's attributes: those its user shows, then those of the contact (editable). */
    static List getInfoList(final W1Midlet midlet) {
        final Option contact = midlet.contactData.groups.findContact(midlet.contactData.groupId, midlet.contactData.contact.name);
        midlet.infoList = new List(contact.title, Choice.IMPLICIT);
        // The user's own attributes come first, then the contact's. selectedContactAttribute
        // relies on this order.
        for (int i = 0; contact.primary != null && i < contact.primary.items.length; ++i) {
            midlet.infoList.append(contactAttributeText(contact.primary.items[i]), null);
        }
        for (int i = 0; contact.secondary != null && i < contact.secondary.items.length; ++i) {
            midlet.infoList.append(contactAttributeText(contact.secondary.items[i]), null);
        }
        midlet.infoList.addCommand(midlet.addCommand);
        midlet.infoList.addCommand(midlet.editCommand);
        midlet.infoList.addCommand(midlet.deleteCommand);
        addCommands(midlet, midlet.infoList, midlet.backCommand, null);
        return midlet.infoList;
    }

    static List getUpdatedInfoList(final W1Midlet midlet) {
        return getInfoList(midlet);
    }

    private static String contactAttributeText(final Record attribute) {
        return Localization.translate(attribute.label) + ": " + attribute.value;
    }

    /** The contact attribute chosen in the info list, or null when a user attribute is chosen. */
    private Record selectedContactAttribute() {
        final Option contact = this.contactData.groups.findContact(this.contactData.groupId, this.contactData.contact.name);
        // The primary rows are skipped. For example, with 2 primary items, row 3 gives secondary
        // item 1, while row 1 gives -1 and so null, because user attributes are not edited here.
        final int index = this.infoList.getSelectedIndex() - (contact.primary == null ? 0 : contact.primary.items.length);
        return index < 0 || contact.secondary == null ? null : contact.secondary.items[index];
    }

    private void showAttributeForm(final Record attribute) {
        // The record being edited is kept in contactData for the save task.
        this.contactData.attribute = attribute;
        this.contactAttributeForm = new Form(Localization.translate("Attribute"));
        this.contactTypeChoice = new ChoiceGroup(Localization.translate("Contacts_Type"), Choice.POPUP);
        for (int i = 0; i < CONTACT_ATTRIBUTE_TYPES.length; ++i) {
            this.contactTypeChoice.append(Localization.translate(CONTACT_ATTRIBUTE_TYPES[i]), null);
        }
        this.contactValueField = new TextField(Localization.translate("Contacts_Value"), attribute.value, 64, TextField.ANY);
        this.contactCommentField = new TextField(Localization.translate("Contacts_Comment"), attribute.comment, 64, TextField.ANY);
        // The type can be chosen only for a new attribute, whose name is null; an existing one
        // keeps its label.
        if (attribute.name == null) {
            this.contactAttributeForm.append(this.contactTypeChoice);
        }
        this.contactAttributeForm.append(this.contactValueField);
        this.contactAttributeForm.append(this.contactCommentField);
        // The pick command opens the phone book to fill in the value field.
        this.contactAttributeForm.addCommand(getPickCommand(this));
        addCommands(this, this.contactAttributeForm, this.okCommand, this.backCommand);
        this.display.setCurrent(this.contactAttributeForm);
    }

    static List getResultList(final W1Midlet midlet) {
        return midlet.resultList;
    }

    /** The users found; each can be looked at or added to the group chosen in the group list. */
    static List createResultList(final W1Midlet midlet) {
        midlet.resultList = new List(Localization.translate("Founded"), Choice.IMPLICIT);
        for (int i = 0; i < midlet.contactData.foundUsers.length; ++i) {
            midlet.resultList.append(midlet.contactData.foundUsers[i].title, null);
        }
        // Add and Details are offered only when at least one user was found.
        if (midlet.contactData.foundUsers.length > 0) {
            midlet.resultList.addCommand(midlet.addCommand);
            midlet.resultList.addCommand(midlet.detailsCommand);
        }
        addCommands(midlet, midlet.resultList, midlet.backCommand, null);
        return midlet.resultList;
    }

    /** The attributes a found user shows. */
    static List createDetailList(final W1Midlet midlet) {
        // The list takes its title from the row selected in the results; its rows come from the
        // attributes that a task loaded into contactData.
        midlet.detailList = new List(midlet.resultList.getString(midlet.resultList.getSelectedIndex()), Choice.IMPLICIT);
        for (int i = 0; i < midlet.contactData.attributes.items.length; ++i) {
            midlet.detailList.append(contactAttributeText(midlet.contactData.attributes.items[i]), null);
        }
        addCommands(midlet, midlet.detailList, midlet.backCommand, null);
        return midlet.detailList;
    }

    /** The contact's phone numbers. */
    static List createPhoneList(final W1Midlet midlet) {
        midlet.phoneList = new List(Localization.translate("Contacts_Phones"), Choice.IMPLICIT);
        // A null list of numbers gives an empty list with Back only.
        for (int i = 0; midlet.contactData.phoneNumbers != null && i < midlet.contactData.phoneNumbers.length; ++i) {
            midlet.phoneList.append(midlet.contactData.phoneNumbers[i], null);
        }
        addCommands(midlet, midlet.phoneList, midlet.backCommand, null);
        return midlet.phoneList;
    }

    /** Tells which group a found user was added to. */
    static Alert createAlertFor(final W1Midlet midlet, final PaymentWebService group) {
        return createAlertFor(midlet, Localization.translate("Contacts_Added") + " " + group.title);
    }

    Form createTextForm(final String title, final TextField field) {
        final Form form = new Form(title);
        form.append(field);
        addCommands(this, form, this.okCommand, this.backCommand);
        // The form is shown at once and returned, so the caller can keep it for matching by
        // identity.
        this.display.setCurrent(form);
        return form;
    }

    private Option chosenContact() {
        // Takes the contact at the selected row of the group with groupId, and records it as both
        // contact and selectedContact for the tasks.
        final Option contact = this.contactData.groups.findItem(this.contactData.groupId).contacts[this.groupScreen.getSelectedIndex()];
        this.contactData.contact = contact;
        this.contactData.selectedContact = contact;
        return contact;
    }

    private boolean addressBookCommand(final Command c, final Displayable d) {
        // All tasks here share the generic wait text except adding a found user.
        final String wait = Localization.translate("waitScreenText_Load");
        if (d == this.contactList) {
            final int index = this.contactList.getSelectedIndex();
            if (index >= 0) {
                // The selected group is recorded for every command on the list, so delete and find
                // act on it.
                this.contactData.selectedGroupId = this.contactData.groups.getItem(index).groupId;
            }
            if (c == List.SELECT_COMMAND && index >= 0) {
                this.display.setCurrent(createGroupScreen(this, index));
            } else if (c == this.newGroupCommand || (c == this.renameCommand && index >= 0)) {
                this.groupField = new TextField(Localization.translate("Contacts_Title"),
                        c == this.renameCommand ? this.contactData.groups.getItem(index).title : "", 64, TextField.ANY);
                this.groupForm = createTextForm(c.getLabel(), this.groupField);
                this.renamingGroup = c == this.renameCommand;
            } else if (c == this.deleteCommand && index >= 0) {
                runTask(new RemoveItemTask(this), wait, this.contactList);
            } else if (c == this.findCommand) {
                // Find searches the selected group, or "0" when no row is selected.
                this.contactData.groupId = index >= 0 ? this.contactData.selectedGroupId : "0";
                this.findField = new TextField(Localization.translate("Contacts_Find"), "", 64, TextField.ANY);
                this.findForm = createTextForm(c.getLabel(), this.findField);
            } else if (c == this.importCommand) {
                importPhoneContacts();
            }
        } else if (d == this.groupForm) {
            if (c == this.okCommand && !this.renamingGroup) {
                runTask(new ProgressTask(this, this.groupField.getString()), wait, this.groupForm);
            } else if (c == this.okCommand) {
                runTask(new SaveFieldIndexTask(this, this.groupField.getString()), wait, this.groupForm);
            } else {
                this.display.setCurrent(this.contactList);
            }
        } else if (d == this.groupScreen) {
            if (c == this.backCommand) {
                // Back rebuilds the group list so that the counts are current.
                this.display.setCurrent(createContactList(this));
            } else if (this.groupScreen.getSelectedIndex() < 0) {
                return true;
            } else if (c == List.SELECT_COMMAND) {
                chosenContact();
                // Opening a contact and editing it both load through LoadViewTask, with "contact"
                // and "user" as their modes.
                runTask(new LoadViewTask(this, "contact"), wait, this.groupScreen);
            } else if (c == this.editCommand) {
                chosenContact();
                runTask(new LoadViewTask(this, "user"), wait, this.groupScreen);
            } else if (c == this.deleteCommand) {
                chosenContact();
                runTask(new LoadItemTask(this), wait, this.groupScreen);
            } else if (c == this.phonesCommand) {
                chosenContact();
                runTask(new CollectPhoneNumbersAction(this), wait, this.groupScreen);
            }
        } else if (d == this.contactForm) {
            if (c == this.okCommand) {
                // The group chosen in the form is turned back into its id by position.
                runTask(new SaveFieldTask(this, this.contactTitleField.getString(),
                        this.contactData.groups.getItem(this.contactGroupChoice.getSelectedIndex()).groupId), wait, this.contactForm);
            } else {
                this.display.setCurrent(this.groupScreen);
            }
        } else if (d == this.infoList) {
            // null when nothing is selected or the row is a user attribute, so Edit, SELECT and
            // Delete do nothing on those rows.
            final Record attribute = this.infoList.getSelectedIndex() < 0 ? null : selectedContactAttribute();
            if (c == this.backCommand) {
                // Back rebuilds the screen of the group the contact belongs to.
                this.display.setCurrent(createGroupScreen(this, this.contactData.groups.indexOf(this.contactData.groupId)));
            } else if (c == this.addCommand) {
                showAttributeForm(new Record());
            } else if ((c == this.editCommand || c == List.SELECT_COMMAND) && attribute != null) {
                showAttributeForm(attribute);
            } else if (c == this.deleteCommand && attribute != null) {
                this.contactData.attribute = attribute;
                runTask(new DeleteAttributeAction(this), wait, this.infoList);
            }
        } else if (d == this.contactAttributeForm) {
            if (c == this.okCommand) {
                final Record attribute = this.contactData.attribute;
                if (attribute.name == null) {
                    // Only a new attribute takes its type from the choice. An empty comment is
                    // stored as null.
                    attribute.label = CONTACT_ATTRIBUTE_TYPES[this.contactTypeChoice.getSelectedIndex()];
                }
                attribute.value = this.contactValueField.getString();
                attribute.comment = this.contactCommentField.getString().length() == 0 ? null : this.contactCommentField.getString();
                runTask(new SaveAttributeAction(this), wait, this.contactAttributeForm);
            } else if (c == this.backCommand) {
                this.display.setCurrent(this.infoList);
            } else {
                // The only other command on this form is the pick command; the picked number fills
                // the value field and the user returns to this form.
                pickPhoneNumber(this.contactValueField, this.contactAttributeForm);
            }
        } else if (d == this.findForm) {
            if (c == this.okCommand) {
                runTask(new FindContactAction(this, this.findField.getString()), wait, this.findForm);
            } else {
                this.display.setCurrent(createContactList(this));
            }
        } else if (d == this.resultList) {
            if (c == this.backCommand) {
                this.display.setCurrent(this.findForm);
            } else if (c == this.addCommand) {
                // Adds the found user to the group chosen in the group list, with its own wait
                // text.
                runTask(new SaveFieldAction(this), Localization.translate("waitScreenText_CreateContact"), this.resultList);
            } else if (c == this.detailsCommand || c == List.SELECT_COMMAND) {
                runTask(new CreateRecordAction(this), wait, this.resultList);
            }
        } else if (d == this.detailList) {
            // Back is the only command on the detail and phone lists.
            this.display.setCurrent(this.resultList);
        } else if (d == this.phoneList) {
            this.display.setCurrent(this.groupScreen);
        } else {
            return false;
        }
        return true;
    }

    // ---- phonebook ----

    private ContactInfo phoneContacts;
    /**
     * Set and read by tasks through setPim and getPim.
     */
    private javax.microedition.pim.PIM pim;
    List importList;
    ContactGroupList phoneBook;
    Command pickCommand;
    /** The field that takes the number of the contact picked in the phone book; null when only browsing. */
    TextField pickField;
    /**
     * The screen the phone-book browser returns to.
     */
    private Displayable pickScreen;

    /** Browses the phone's address book from the main menu. */
    private void openPhoneBook() {
        pickPhoneNumber(null, createMainMenu(this));
    }

    /** Opens the phone-book browser; a contact picked there puts its first number into the field. */
    private void pickPhoneNumber(final TextField field, final Displayable back) {
        // pickField null means browsing only; otherwise the picked number goes into that field.
        this.pickField = field;
        this.pickScreen = back;
        // A new browser on every call, given the display; this method itself does not call
        // setCurrent.
        this.phoneBook = new ContactGroupList(this.display);
        // Home when browsing, Cancel when picking; Home is handled first by commandAction, so it
        // goes to the main menu.
        this.phoneBook.addCommand(field == null ? this.homeCommand : this.cancelCommand);
        this.phoneBook.setCommandListener(this);
    }

    static Command getPickCommand(final W1Midlet midlet) {
        if (midlet.pickCommand == null) {
            midlet.pickCommand = new Command(Localization.translate("Menu_PhoneBook"), Command.SCREEN, 3);
        }
        return midlet.pickCommand;
    }

    /** Lists the phone's contacts, all ticked, to import the ticked ones into the address book. */
    private void importPhoneContacts() {
        this.phoneContacts = new ContactInfo();
        // A multiple-choice list with OK only; LoadContactsAction fills it and phoneContacts, and
        // returns to the contact groups on error.
        this.importList = new List(Localization.translate("Contacts_Import"), Choice.MULTIPLE);
        addCommands(this, this.importList, this.okCommand, null);
        runTask(new LoadContactsAction(this), Localization.translate("waitScreenText_Load"), this.contactList);
    }

    static List getImportList(final W1Midlet midlet) {
        return midlet.importList;
    }

    static ContactInfo getPhoneContacts(final W1Midlet midlet) {
        return midlet.phoneContacts;
    }

    static javax.microedition.pim.PIM getPim(final W1Midlet midlet) {
        return midlet.pim;
    }

    static void setPim(final W1Midlet midlet, final javax.microedition.pim.PIM pim) {
        midlet.pim = pim;
    }

    private boolean phoneBookCommand(final Command c, final Displayable d) {
        if (d == this.importList) {
            if (c == this.okCommand) {
                // Imports the rows ticked in importList and returns to the contact groups.
                runTask(new ImportContactsAction(this), Localization.translate("waitScreenText_Load"), this.contactList);
            } else {
                this.display.setCurrent(this.contactList);
            }
        } else if (d == this.phoneBook) {
            final javax.microedition.pim.PIMItem item = this.phoneBook.getSelectedItem();
            // Any command other than the browser's select, such as Cancel, returns to the screen
            // the browser was opened from.
            if (c != ContactGroupList.selectCommand) {
                this.display.setCurrent(this.pickScreen);
            } else if (item == null) {
                return true;
            } else if (this.pickField != null) {
                // The contact's first phone number, or empty text when it has none.
                this.pickField.setString(item.countValues(javax.microedition.pim.Contact.TEL) > 0
                        ? item.getString(javax.microedition.pim.Contact.TEL, 0) : "");
                this.display.setCurrent(this.pickScreen);
            } else {
                // While browsing, an alert shows the name and first number, and dismissing it
                // returns to the browser.
                setPreviousScreen(this, this.phoneBook);
                this.display.setCurrent(createAlertFor(this, item.getString(javax.microedition.pim.Contact.FORMATTED_NAME, 0)
                        + (item.countValues(javax.microedition.pim.Contact.TEL) > 0 ? " " + item.getString(javax.microedition.pim.Contact.TEL, 0) : "")));
            }
        } else {
            return false;
        }
        return true;
    }

    // ---- profile ----

    FieldEditor fieldEditor = new FieldEditor();
    /** The Culture attribute, saved by the settings. */
    FieldEditor cultureEditor = new FieldEditor();
    /**
     * The location whose children RefreshCulture loads.
     */
    CartEntry locationSearch = new CartEntry();
    List attributeList;
    List attributeTypeList;
    /**
     * Labels parallel to the rows of attributeTypeList.
     */
    Vector attributeTypes;
    Form profileForm;
    TextField profileValueField;
    TextField profileCommentField;
    Form verifyForm;
    TextField codeField;
    List locationList;
    /**
     * Locations parallel to the rows of locationList.
     */
    ProductList shownLocations;
    Command addAttributeCommand;
    Command deleteAttributeCommand;
    Command sendCodeCommand;
    Command enterCodeCommand;
    Command locationSearchCommand;
    /**
     * The add list offers attribute types group by group, in this order.
     */
    private static final String[] FIELD_GROUPS = {"myself", "passport", "connect", "card", "bonus", "avatar", "location"};

    private void openProfile() {
        // Keyed on addAttributeCommand, so all five commands are made together, once.
        if (this.addAttributeCommand == null) {
            this.addAttributeCommand = new Command(Localization.translate("Add"), Command.SCREEN, 2);
            this.deleteAttributeCommand = new Command(Localization.translate("Delete"), Command.SCREEN, 3);
            this.sendCodeCommand = new Command(Localization.translate("SendCode"), Command.SCREEN, 4);
            this.enterCodeCommand = new Command(Localization.translate("EnterCode"), Command.SCREEN, 5);
            this.locationSearchCommand = new Command(Localization.translate("Search"), Command.SCREEN, 2);
        }
        // InitSession loads the attributes; if it fails, the user returns to the main menu.
        runTask(new InitSession(this), Localization.translate("waitScreenText_Load"), createMainMenu(this));
    }

    private boolean profileCommand(final Command c, final Displayable d) {
        final String wait = Localization.translate("waitScreenText_Load");
        if (d == this.attributeList) {
            // Rows match fieldEditor.store.items, because getAttributeList appends them in that
            // order.
            final Record selected = this.fieldEditor.store.items[this.attributeList.getSelectedIndex()];
            if (c == this.addAttributeCommand) {
                this.attributeTypeList = new List(Localization.translate("Add"), Choice.IMPLICIT);
                this.attributeTypes = new Vector();
                for (int g = 0; g < FIELD_GROUPS.length; ++g) {
                    final Vector fields = new ProfileFields().getFieldsByGroup(FIELD_GROUPS[g]);
                    for (int i = 0; i < fields.size(); ++i) {
                        final FieldOption option = (FieldOption) fields.elementAt(i);
                        // A type is offered only while the user has fewer than its maximum. For
                        // example, with a maximum of 1 and one attribute of that type already
                        // present, it is left out.
                        if (countAttributes(option.label) < option.maxCount) {
                            this.attributeTypes.addElement(option.label);
                            this.attributeTypeList.append(Localization.translate(option.label), null);
                        }
                    }
                }
                addCommands(this, this.attributeTypeList, this.backCommand, null);
                this.display.setCurrent(this.attributeTypeList);
            } else if (c == this.deleteAttributeCommand) {
                this.fieldEditor.field = selected;
                runTask(new DeleteAttribute(this), wait, this.attributeList);
            } else if (c == this.sendCodeCommand) {
                this.fieldEditor.field = selected;
                runTask(new SendSecurityCode(this), wait, this.attributeList);
            } else if (c == this.enterCodeCommand) {
                this.fieldEditor.field = selected;
                this.verifyForm = new Form(Localization.translate("SecurityCode"));
                this.codeField = new TextField(Localization.translate("SecurityCode"), "", 10, TextField.NUMERIC);
                this.verifyForm.append(this.codeField);
                addCommands(this, this.verifyForm, this.okCommand, this.backCommand);
                this.display.setCurrent(this.verifyForm);
            } else {
                // SELECT edits a copy, so Back leaves the stored record unchanged, and
                // SaveAttribute saves the copy.
                this.fieldEditor.field = new Record(selected.name, selected.label, selected.visibility, selected.verificationState, selected.enabled,
                        selected.value, selected.comment, selected.note);
                showAttributeForm();
            }
        } else if (d == this.attributeTypeList) {
            if (c == List.SELECT_COMMAND) {
                // A new attribute takes the type chosen by its row.
                this.fieldEditor.setFieldType((String) this.attributeTypes.elementAt(this.attributeTypeList.getSelectedIndex()));
                showAttributeForm();
            } else {
                this.display.setCurrent(this.attributeList);
            }
        } else if (d == this.profileForm) {
            // a location's comment is kept for the OK of the location list too
            this.fieldEditor.field.comment = this.profileCommentField.getString().length() == 0 ? null : this.profileCommentField.getString();
            if (c == this.okCommand) {
                // The value is taken only on OK. A location gets its value from the location list
                // instead.
                this.fieldEditor.field.value = this.profileValueField.getString();
                runTask(new SaveAttribute(this), wait, this.profileForm);
            } else if (c == this.locationSearchCommand) {
                // The search text of a location form goes to SetCulture.
                runTask(new SetCulture(this, this.profileValueField.getString()), wait, this.profileForm);
            } else {
                this.display.setCurrent(this.attributeList);
            }
        } else if (d == this.verifyForm) {
            if (c == this.okCommand) {
                runTask(new CommitAttribute(this), wait, this.verifyForm);
            } else {
                this.display.setCurrent(this.attributeList);
            }
        } else if (d == this.locationList) {
            if (c == List.SELECT_COMMAND || c == this.okCommand) {
                final Product location = this.shownLocations.items[this.locationList.getSelectedIndex()];
                // SELECT on a location that has children opens them; OK, or SELECT on a leaf,
                // saves the location's id as the value.
                if (c == List.SELECT_COMMAND && location.childCount > 0) {
                    this.locationSearch.location = location;
                    runTask(new RefreshCulture(this), wait, this.locationList);
                } else {
                    this.fieldEditor.field.value = location.locationId;
                    runTask(new SaveAttribute(this), wait, this.locationList);
                }
            } else {
                // Any other command returns to the attribute form.
                this.display.setCurrent(this.profileForm);
            }
        } else {
            return false;
        }
        return true;
    }

    /** How many of the user's attributes have this type. */
    private int countAttributes(final String type) {
        int count = 0;
        // Counts by label. For example, two Email attributes give 2.
        for (int i = 0; i < this.fieldEditor.store.items.length; ++i) {
            if (this.fieldEditor.store.items[i].label.equals(type)) {
                ++count;
            }
        }
        return count;
    }

    /** The form of the attribute in fieldEditor.field; a location is found by a search text. */
    private void showAttributeForm() {
        final Record field = this.fieldEditor.field;
        final boolean location = field.label.equals("Location");
        this.profileForm = new Form(Localization.translate(field.label));
        // A location starts with an empty search text instead of its stored value, and Search
        // replaces OK.
        this.profileValueField = new TextField(Localization.translate(location ? "Search" : "Value"),
                location ? "" : field.value, 200, TextField.ANY);
        this.profileCommentField = new TextField(Localization.translate("Comment"), field.comment, 100, TextField.ANY);
        this.profileForm.append(this.profileValueField);
        this.profileForm.append(this.profileCommentField);
        addCommands(this, this.profileForm, location ? this.locationSearchCommand : this.okCommand, this.backCommand);
        this.display.setCurrent(this.profileForm);
    }

    /** The user's own attributes, as loaded by InitSession and changed since. */
    static List getAttributeList(final W1Midlet midlet) {
        // Built once; its commands go on in two addCommands calls plus Home. The rows are cleared
        // and rebuilt on every call.
        if (midlet.attributeList == null) {
            midlet.attributeList = new List(Localization.translate("Menu_Profile"), Choice.IMPLICIT);
            addCommands(midlet, midlet.attributeList, midlet.addAttributeCommand, midlet.deleteAttributeCommand);
            addCommands(midlet, midlet.attributeList, midlet.sendCodeCommand, midlet.enterCodeCommand);
            midlet.attributeList.addCommand(midlet.homeCommand);
        }
        midlet.attributeList.deleteAll();
        final Record[] items = midlet.fieldEditor.store.items;
        for (int i = 0; i < items.length; ++i) {
            // A payload that is a Product shows its title instead of the value, and a payload that
            // is an Image becomes the row's icon.
            final String value = items[i].payload instanceof Product ? ((Product) items[i].payload).title : items[i].value;
            midlet.attributeList.append(Localization.translate(items[i].label) + ": " + value
                    + (items[i].verificationState.equals("Unverifiable") ? "" : " (" + Localization.translate(items[i].verificationState) + ")"),
                    items[i].payload instanceof Image ? (Image) items[i].payload : null);
        }
        return midlet.attributeList;
    }

    /** Where an attribute's alert returns to: the refreshed list of attributes. */
    static List getUpdatedAttributeList(final W1Midlet midlet) {
        return getAttributeList(midlet);
    }

    static TextField getCodeField(final W1Midlet midlet) {
        return midlet.codeField;
    }

    /** The locations found or the children of one: select opens a location's children, OK takes it. */
    static List createLocationList(final W1Midlet midlet, final ProductList locations) {
        midlet.shownLocations = locations;
        midlet.locationList = new List(Localization.translate("Location"), Choice.IMPLICIT);
        for (int i = 0; i < locations.items.length; ++i) {
            // Locations that have children are marked with " >". Only OK is added; SELECT comes
            // from the implicit list.
            midlet.locationList.append(locations.items[i].title + (locations.items[i].childCount > 0 ? " >" : ""), null);
        }
        addCommands(midlet, midlet.locationList, midlet.okCommand, null);
        return midlet.locationList;
    }

    static List getLocationList(final W1Midlet midlet) {
        return midlet.locationList;
    }

    // ---- photo ----

    List photoMenu;
    Form cameraForm;
    Form photoForm;
    CameraCapture cameraCapture;
    FileBrowser fileBrowser;
    Command captureCommand;
    Command openFileCommand;

    private void openPhoto() {
        // The menu and its commands are built once.
        if (this.photoMenu == null) {
            this.captureCommand = new Command(Localization.translate("Capture"), Command.OK, 1);
            this.openFileCommand = new Command(Localization.translate("Open"), Command.OK, 1);
            this.photoMenu = new List(Localization.translate("Menu_Photo"), Choice.IMPLICIT);
            this.photoMenu.append(Localization.translate("Camera"), null);
            this.photoMenu.append(Localization.translate("FromFile"), null);
            addCommands(this, this.photoMenu, this.homeCommand, null);
        }
        this.display.setCurrent(this.photoMenu);
    }

    private boolean photoCommand(final Command c, final Displayable d) {
        if (d == this.photoMenu) {
            // Only SELECT reaches here, since Home is handled in commandAction. Row 0 clears the
            // camera form and starts the camera through a task, and row 1 shows the file browser.
            if (this.photoMenu.getSelectedIndex() == 0) {
                getCameraForm(this).deleteAll();
                runTask(new AppendText(this), Localization.translate("waitScreenText_Load"), this.photoMenu);
            } else {
                getFileBrowser(this).show();
            }
        } else if (d == this.cameraForm) {
            if (c == this.captureCommand) {
                // Capture takes the photo behind the wait screen; if it fails, the user returns to
                // the camera form.
                runTask(new EnableCamera(this), Localization.translate("waitScreenText_Load"), this.cameraForm);
            } else {
                this.display.setCurrent(this.photoMenu);
            }
        } else if (d == this.fileBrowser) {
            if (c == this.openFileCommand) {
                runTask(new LoadImage(this), Localization.translate("waitScreenText_Load"), this.fileBrowser);
            } else {
                this.display.setCurrent(this.photoMenu);
            }
        } else if (d == this.photoForm) {
            // Cancel is removed and Logout put back before the user returns to the photo menu.
            // Logout itself is handled in commandAction.
            this.photoForm.removeCommand(this.cancelCommand);
            this.photoForm.addCommand(this.logoutCommand);
            this.display.setCurrent(this.photoMenu);
        } else {
            return false;
        }
        return true;
    }

    /** The camera's view, started by AppendText; Capture takes the photo. */
    static Form getCameraForm(final W1Midlet midlet) {
        // Built once with Capture and Back; openPhoto must have run first so that captureCommand
        // exists.
        if (midlet.cameraForm == null) {
            midlet.cameraForm = new Form(Localization.translate("Camera"));
            addCommands(midlet, midlet.cameraForm, midlet.captureCommand, midlet.backCommand);
        }
        return midlet.cameraForm;
    }

    /** The photo taken or loaded; its Cancel goes back to the photo menu. */
    static Form getPhotoForm(final W1Midlet midlet) {
        if (midlet.photoForm == null) {
            midlet.photoForm = new Form(Localization.translate("Menu_Photo"));
            addCommands(midlet, midlet.photoForm, midlet.logoutCommand, null);
        }
        return midlet.photoForm;
    }

    static CameraCapture getCamera(final W1Midlet midlet) {
        if (midlet.cameraCapture == null) {
            midlet.cameraCapture = new CameraCapture();
        }
        return midlet.cameraCapture;
    }

    static FileBrowser getFileBrowser(final W1Midlet midlet) {
        if (midlet.fileBrowser == null) {
            // Built once with the open command, plus Back.
            midlet.fileBrowser = new FileBrowser(midlet.display, midlet, midlet.openFileCommand);
            midlet.fileBrowser.addCommand(midlet.backCommand);
        }
        return midlet.fileBrowser;
    }

    // ---- sms ----

    private TemplateStore smsStore;
    List smsHistory;
    Form smsForm;
    TextField smsPhoneField;
    TextField smsTextField;
    List templateList;
    Alert smsPriceAlert;
    Command newSmsCommand;
    Command sendSmsCommand;
    Command priceSmsCommand;
    Command saveTemplateCommand;
    Command templatesCommand;
    Command smsDeleteCommand;
    Command smsNextCommand;
    Command smsPreviousCommand;
    Command smsRefreshCommand;

    /** Commands of the SMS and call screens, made on first use. */
    private void createPageCommands() {
        // Keyed on smsDeleteCommand. The call journal reuses the delete, paging and refresh
        // commands.
        if (this.smsDeleteCommand == null) {
            this.newSmsCommand = new Command(Localization.translate("Sms_New"), Command.SCREEN, 1);
            this.sendSmsCommand = new Command(Localization.translate("Sms_Send"), Command.OK, 1);
            this.priceSmsCommand = new Command(Localization.translate("Sms_Price"), Command.SCREEN, 2);
            this.saveTemplateCommand = new Command(Localization.translate("Template_Save"), Command.SCREEN, 3);
            this.templatesCommand = new Command(Localization.translate("Templates"), Command.SCREEN, 4);
            this.smsDeleteCommand = new Command(Localization.translate("Delete"), Command.SCREEN, 2);
            this.smsNextCommand = new Command(Localization.translate("Page_Next"), Command.SCREEN, 3);
            this.smsPreviousCommand = new Command(Localization.translate("Page_Previous"), Command.SCREEN, 3);
            this.smsRefreshCommand = new Command(Localization.translate("Refresh"), Command.SCREEN, 4);
        }
    }

    /** Opens the SMS history, loaded anew. */
    private void openSms() {
        // The store and the commands must exist before RefreshTask builds the history.
        getSmsStore(this);
        createPageCommands();
        runTask(new RefreshTask(this, "refresh"), Localization.translate("waitScreenText_Refresh"), createMainMenu(this));
    }

    static TemplateStore getSmsStore(final W1Midlet midlet) {
        if (midlet.smsStore == null) {
            midlet.smsStore = new TemplateStore();
        }
        return midlet.smsStore;
    }

    /** The form where an SMS is written. */
    static Form getSmsForm(final W1Midlet midlet) {
        // Built once per user, since logout nulls it. The text field holds at most 160 characters.
        if (midlet.smsForm == null) {
            midlet.smsForm = new Form(Localization.translate("Sms_New"));
            midlet.smsPhoneField = new TextField(Localization.translate("PhoneNumber"), "", 20, TextField.PHONENUMBER);
            midlet.smsTextField = new TextField(Localization.translate("Sms_Text"), "", 160, TextField.ANY);
            midlet.smsForm.append(midlet.smsPhoneField);
            midlet.smsForm.append(midlet.smsTextField);
            midlet.smsForm.addCommand(midlet.priceSmsCommand);
            midlet.smsForm.addCommand(midlet.saveTemplateCommand);
            midlet.smsForm.addCommand(midlet.templatesCommand);
            addCommands(midlet, midlet.smsForm, midlet.sendSmsCommand, midlet.backCommand);
        }
        return midlet.smsForm;
    }

    /** The SMS history, where the user goes back to after an SMS is sent from a draft. */
    static Displayable getSmsHistory(final W1Midlet midlet) {
        return midlet.smsHistory;
    }

    /** The loaded page of the SMS history. */
    static List createSmsHistory(final W1Midlet midlet, final MessagePager pager) {
        // The page is shown one-based: offset 0 with 4 pages reads "1/4".
        midlet.smsHistory = new List(Localization.translate("Menu_Sms") + " " + (pager.offset + 1) + "/" + pager.pageCount, Choice.IMPLICIT);
        final CallbackService page = pager.getPage(pager.offset);
        for (int i = 0; page != null && i < page.count(); ++i) {
            final ProfileData message = page.getMessage(i);
            // Each row shows number and text, with an icon for its sent state.
            midlet.smsHistory.append(message.phoneNumber + ": " + message.text, PaymentInfo.getSentStatusIcon(message.state));
        }
        midlet.smsHistory.addCommand(midlet.smsDeleteCommand);
        midlet.smsHistory.addCommand(midlet.smsNextCommand);
        midlet.smsHistory.addCommand(midlet.smsPreviousCommand);
        midlet.smsHistory.addCommand(midlet.smsRefreshCommand);
        midlet.smsHistory.addCommand(midlet.templatesCommand);
        addCommands(midlet, midlet.smsHistory, midlet.newSmsCommand, midlet.homeCommand);
        return midlet.smsHistory;
    }

    /** After a delete: an alert, then the page without the deleted SMS. */
    static Alert createAlertFor(final W1Midlet midlet, final MessagePager pager) {
        // previousScreen is pointed at the rebuilt page before the alert is returned, so
        // dismissing it shows the page without the deleted message.
        setPreviousScreen(midlet, createSmsHistory(midlet, pager));
        return createAlertFor(midlet, Localization.translate("SuccesfulDelete"));
    }

    /** The draft's price; OK sends it, Cancel drops it. */
    static Alert createAlertFor(final W1Midlet midlet, final ProfileData draft) {
        midlet.smsPriceAlert = new Alert(Localization.translate("Sms_Price"), Localization.translate("Sms_Price") + ": " + draft.amount
                + " (" + draft.currencyId + ")\n" + draft.phoneNumber + ": " + draft.text, null, AlertType.CONFIRMATION);
        midlet.smsPriceAlert.setTimeout(Alert.FOREVER);
        // OK and Cancel replace the default dismiss, so the handler decides what follows.
        addCommands(midlet, midlet.smsPriceAlert, midlet.okCommand, midlet.cancelCommand);
        return midlet.smsPriceAlert;
    }

    private void showTemplates() {
        // Templates are loaded again on each visit; the handler indexes store.templates by row.
        final NameCount[] templates = getSmsStore(this).loadTemplates();
        this.templateList = new List(Localization.translate("Templates"), Choice.IMPLICIT);
        for (int i = 0; templates != null && i < templates.length; ++i) {
            this.templateList.append(templates[i].name, null);
        }
        this.templateList.addCommand(this.smsDeleteCommand);
        addCommands(this, this.templateList, this.backCommand, null);
        this.display.setCurrent(this.templateList);
    }

    private void showSmsAlert(final String text, final Displayable back) {
        this.previousScreen = back;
        this.display.setCurrent(createAlertFor(this, text));
    }

    private boolean smsCommand(final Command c, final Displayable d) {
        final TemplateStore store = getSmsStore(this);
        if (d == this.smsHistory) {
            final MessagePager pager = store.history;
            if (c == this.newSmsCommand) {
                this.display.setCurrent(getSmsForm(this));
            } else if (c == this.templatesCommand) {
                showTemplates();
            } else if (c == this.homeCommand) {
                this.display.setCurrent(createMainMenu(this));
            } else if (c == this.smsRefreshCommand) {
                runTask(new RefreshTask(this, "refresh"), Localization.translate("waitScreenText_Refresh"), this.smsHistory);
            } else if (c == this.smsNextCommand && pager.offset + 1 < pager.pageCount) {
                pager.offset++;
                runTask(new RefreshTask(this, "page"), Localization.translate("waitScreenText_Load"), this.smsHistory);
            } else if (c == this.smsPreviousCommand && pager.offset > 0) {
                pager.offset--;
                runTask(new RefreshTask(this, "page"), Localization.translate("waitScreenText_Load"), this.smsHistory);
            } else if (this.smsHistory.getSelectedIndex() >= 0) {
                // Delete and SELECT act on the selected row of the current page. Delete runs
                // SmsSendTask with the message's id; SELECT shows the message in an alert that
                // returns to the history.
                final ProfileData message = pager.getPage(pager.offset).getMessage(this.smsHistory.getSelectedIndex());
                if (c == this.smsDeleteCommand) {
                    runTask(new SmsSendTask(this, message.messageId), Localization.translate("waitScreenText_Load"), this.smsHistory);
                } else if (c == List.SELECT_COMMAND) {
                    showSmsAlert(message.phoneNumber + "\n" + message.text + "\n" + message.state + " " + message.sendDate + "\n"
                            + Localization.translate("Sms_Price") + ": " + message.amount + " (" + message.currencyId + ")", this.smsHistory);
                }
            }
        } else if (d == this.smsForm) {
            final String text = this.smsTextField.getString();
            if (c == this.backCommand) {
                this.display.setCurrent(this.smsHistory);
            } else if (c == this.templatesCommand) {
                showTemplates();
            } else if (c == this.saveTemplateCommand) {
                try {
                    // Saving a template runs on the display's thread; an error's message is shown
                    // in the alert.
                    TemplateStore.saveTemplate(text);
                    showSmsAlert(Localization.translate("SuccesfulSave"), this.smsForm);
                } catch (Exception e) {
                    showSmsAlert(e.getMessage(), this.smsForm);
                }
            } else {
                // Send and Price both land here. The draft holds the typed number and text, or is
                // null when the text is empty; the task's flag is true only for Price.
                store.draft = text.length() == 0 ? null : new ProfileData(this.smsPhoneField.getString(), text, null, null, null, null, null, null, null);
                runTask(new SmsCreateTask(this, c == this.priceSmsCommand), Localization.translate("waitScreenText_Load"), this.smsForm);
            }
        } else if (d == this.smsPriceAlert) {
            if (c == this.okCommand) {
                // Confirming the price runs the same task with its flag true.
                runTask(new SmsCreateTask(this, true), Localization.translate("waitScreenText_Load"), this.smsForm);
            } else {
                // Cancel drops the draft and returns to the form.
                store.draft = null;
                this.display.setCurrent(this.smsForm);
            }
        } else if (d == this.templateList) {
            final int index = this.templateList.getSelectedIndex();
            // Back, or a command with no row selected, returns to the SMS form.
            if (c == this.backCommand || index < 0) {
                this.display.setCurrent(getSmsForm(this));
            } else if (c == this.smsDeleteCommand) {
                TemplateStore.deleteTemplate(store.templates[index].recordId);
                showTemplates();
            } else {
                // The form is made sure to exist before its text field is filled with the
                // template's value.
                getSmsForm(this);
                this.smsTextField.setString(store.templates[index].value);
                this.display.setCurrent(this.smsForm);
            }
        } else {
            return false;
        }
        return true;
    }

    // ---- calls ----

    private ClientState callState;
    Form callForm;
    TextField callerField;
    TextField calleeField;
    List callJournal;
    Alert callAlert;
    Command orderCallCommand;
    Command priceCallCommand;
    Command journalCommand;

    private void openCalls() {
        this.display.setCurrent(getCallForm(this));
    }

    static ClientState getCallState(final W1Midlet midlet) {
        if (midlet.callState == null) {
            midlet.callState = new ClientState();
        }
        return midlet.callState;
    }

    /** The form where a callback between two numbers is ordered. */
    static Form getCallForm(final W1Midlet midlet) {
        if (midlet.callForm == null) {
            // The paging commands are made first, because the journal reuses them.
            midlet.createPageCommands();
            midlet.orderCallCommand = new Command(Localization.translate("Call_Order"), Command.OK, 1);
            midlet.priceCallCommand = new Command(Localization.translate("Call_Price"), Command.SCREEN, 2);
            midlet.journalCommand = new Command(Localization.translate("Call_Journal"), Command.SCREEN, 3);
            midlet.callForm = new Form(Localization.translate("Menu_Calls"));
            midlet.callerField = new TextField(Localization.translate("Call_From"), "", 20, TextField.PHONENUMBER);
            midlet.calleeField = new TextField(Localization.translate("Call_To"), "", 20, TextField.PHONENUMBER);
            midlet.callForm.append(midlet.callerField);
            midlet.callForm.append(midlet.calleeField);
            midlet.callForm.addCommand(midlet.priceCallCommand);
            midlet.callForm.addCommand(midlet.journalCommand);
            addCommands(midlet, midlet.callForm, midlet.orderCallCommand, midlet.homeCommand);
        }
        return midlet.callForm;
    }

    /** The loaded page of the call journal. */
    static List createCallJournal(final W1Midlet midlet, final CallHistory history) {
        // The page is shown one-based, as in the SMS history.
        midlet.callJournal = new List(Localization.translate("Call_Journal") + " " + (history.pageIndex + 1) + "/" + history.pageCount, Choice.IMPLICIT);
        final AdTable page = history.getPage(history.pageIndex);
        for (int i = 0; page != null && i < page.size(); ++i) {
            final PaymentDetails call = page.getCall(i);
            midlet.callJournal.append(call.callingStationId + " - " + call.calledStationId, PaymentInfo.getOrderStatusIcon(call.callStateId));
        }
        midlet.callJournal.addCommand(midlet.smsDeleteCommand);
        midlet.callJournal.addCommand(midlet.smsNextCommand);
        midlet.callJournal.addCommand(midlet.smsPreviousCommand);
        midlet.callJournal.addCommand(midlet.smsRefreshCommand);
        addCommands(midlet, midlet.callJournal, midlet.backCommand, null);
        return midlet.callJournal;
    }

    /** After a delete: an alert, then the page without the deleted call. */
    static Alert createDeletedCallAlert(final W1Midlet midlet, final CallHistory history) {
        // previousScreen is pointed at the rebuilt page, so dismissing the alert shows the journal
        // without the deleted call.
        setPreviousScreen(midlet, createCallJournal(midlet, history));
        return createAlertFor(midlet, Localization.translate("SuccesfulDelete"));
    }

    /** The priced callback: costs and longest duration; OK places the call. */
    static Alert createCallAlert(final W1Midlet midlet, final PaymentRecord call) {
        midlet.callAlert = new Alert(Localization.translate("Call_Price"), call.callerPhone + " (" + call.callingDirection + ") - " + call.calleePhone + " ("
                + call.calledDirection + ")\n" + Localization.translate("Call_MinuteCost") + ": " + call.minuteCost + "\n"
                + Localization.translate("Call_ConnectCost") + ": " + call.connectCost + "\n"
                + Localization.translate("Call_MaxDuration") + ": " + call.maxDuration, null, AlertType.CONFIRMATION);
        midlet.callAlert.setTimeout(Alert.FOREVER);
        // OK places the call and Cancel returns to resultScreen.
        addCommands(midlet, midlet.callAlert, midlet.okCommand, midlet.cancelCommand);
        return midlet.callAlert;
    }

    private void loadCalls(final String action) {
        // If loading fails, the user returns to the call form.
        runTask(new CacheRefreshTask(this, action), Localization.translate("waitScreenText_Refresh"), getCallForm(this));
    }

    private boolean callCommand(final Command c, final Displayable d) {
        final ClientState state = getCallState(this);
        if (d == this.callForm) {
            if (c == this.journalCommand) {
                loadCalls("refresh");
            } else {
                // Any command other than Journal (Order or Price) builds a new order from both
                // fields. resultScreen is cleared first so that the task can set it; the flag is
                // true only for Price.
                state.callOrder = new PaymentRecord();
                state.callOrder.callerPhone = this.callerField.getString();
                state.callOrder.calleePhone = this.calleeField.getString();
                this.resultScreen = null;
                runTask(new CallStarter(this, c == this.priceCallCommand), Localization.translate("waitScreenText_Load"), this.callForm);
            }
        } else if (d == this.callAlert) {
            if (c == this.okCommand) {
                // OK places the priced call; on error the user returns to the screen the task set.
                runTask(new CallStarter(this, true), Localization.translate("waitScreenText_Load"), this.resultScreen);
            } else {
                this.display.setCurrent(this.resultScreen);
            }
        } else if (d == this.callJournal) {
            final CallHistory history = state.callHistory;
            if (c == this.backCommand) {
                this.display.setCurrent(this.callForm);
            } else if (c == this.smsRefreshCommand) {
                loadCalls("refresh");
            } else if (c == this.smsNextCommand && history.pageIndex + 1 < history.pageCount) {
                history.pageIndex++;
                loadCalls("page");
            } else if (c == this.smsPreviousCommand && history.pageIndex > 0) {
                history.pageIndex--;
                loadCalls("page");
            } else if (this.callJournal.getSelectedIndex() >= 0) {
                // Delete and SELECT act on the selected row of the current page. Delete runs
                // SendMessage with the call's id; SELECT shows the call in an alert that returns
                // to the journal.
                final PaymentDetails call = history.getPage(history.pageIndex).getCall(this.callJournal.getSelectedIndex());
                if (c == this.smsDeleteCommand) {
                    runTask(new SendMessage(this, call.callId), Localization.translate("waitScreenText_Load"), this.callJournal);
                } else if (c == List.SELECT_COMMAND) {
                    this.previousScreen = this.callJournal;
                    this.display.setCurrent(createAlertFor(this, call.callingStationId + " (" + call.callingDirection + ") - " + call.calledStationId + " ("
                            + call.calledDirection + ")\n" + call.callStateId + " " + call.startTime + "\n"
                            + Localization.translate("Sms_Price") + ": " + call.amount + " (" + call.currencyId + ")"));
                }
            }
        } else {
            return false;
        }
        return true;
    }

    // ---- settings ----

    private UserSettings config;

    /** The settings, read from RMS on first use (defaults while nothing was saved yet). */
    static UserSettings getConfig(final W1Midlet midlet) {
        if (midlet.config == null) {
            midlet.config = new UserSettings();
            // An error while loading is ignored, so the defaults of a new UserSettings stay in
            // use.
            try {
                midlet.config.load();
            } catch (Exception e) {
            }
        }
        return midlet.config;
    }

    List settingsMenu;
    Form statusForm;
    ChoiceGroup statusChoice;
    Form displayForm;
    TextField pageSizeField;
    ChoiceGroup orderChoice;
    ChoiceGroup optionChoice;
    ChoiceGroup filterChoice;
    Form notifyForm;
    ChoiceGroup notifyChoice;
    List languageList;
    Form trafficForm;
    Command resetCommand;

    /**
     * The order of these keys matches the cases of the switch in settingsCommand.
     */
    private static final String[] SETTINGS_MENU = {"Settings_Status", "Settings_Display", "Settings_Notify", "Settings_Language",
        "Settings_Traffic"};

    private void openSettings() {
        this.display.setCurrent(getSettingsMenu(this));
    }

    /** A ChoiceGroup of the translated items, selected as the flags say. */
    private static ChoiceGroup createChoice(final String title, final int type, final String[] keys, final boolean[] flags) {
        final ChoiceGroup choice = new ChoiceGroup(Localization.translate(title), type);
        // keys and flags are parallel; each item starts selected as its flag says.
        for (int i = 0; i < keys.length; ++i) {
            choice.append(Localization.translate(keys[i]), null);
            choice.setSelectedIndex(i, flags[i]);
        }
        return choice;
    }

    Form createSettingsForm(final String title, final Item[] items) {
        final Form form = new Form(Localization.translate(title));
        for (int i = 0; i < items.length; ++i) {
            form.append(items[i]);
        }
        addCommands(this, form, this.okCommand, this.backCommand);
        return form;
    }

    /** The settings screens show the saved values; their OK saves the group by SettingsSaveTask. */
    private boolean settingsCommand(final Command c, final Displayable d) {
        final UserSettings config = getConfig(this);
        // The menu carries an OK command, so OK opens the selected entry just as SELECT does.
        if (d == this.settingsMenu && (c == List.SELECT_COMMAND || c == this.okCommand)) {
            switch (this.settingsMenu.getSelectedIndex()) {
                case 0:
                    this.statusChoice = createChoice("Settings_Status", Choice.MULTIPLE, new String[] {"Settings_SaveProviders",
                        "Settings_AutoRefresh", "Settings_Hidden"}, new boolean[] {config.saveProviders, config.autoRefresh, config.hiddenStatus});
                    this.statusForm = createSettingsForm("Settings_Status", new Item[] {this.statusChoice});
                    this.display.setCurrent(this.statusForm);
                    break;
                case 1:
                    // The page size is at most three digits.
                    this.pageSizeField = new TextField(Localization.translate("Settings_PageSize"), config.pageSize, 3, TextField.NUMERIC);
                    this.orderChoice = createChoice("Settings_Order", Choice.MULTIPLE, new String[] {"Settings_ByDate", "Settings_Ascending"},
                            new boolean[] {config.byDate, config.ascending});
                    this.optionChoice = createChoice("Settings_Option", Choice.MULTIPLE, new String[] {"Settings_NewOnly"},
                            new boolean[] {config.newOnly});
                    this.filterChoice = createChoice("Settings_Filter", Choice.MULTIPLE, new String[] {"Settings_FilterOn"},
                            new boolean[] {config.filterOn});
                    this.displayForm = createSettingsForm("Settings_Display", new Item[] {this.pageSizeField, this.orderChoice, this.optionChoice,
                        this.filterChoice});
                    this.display.setCurrent(this.displayForm);
                    break;
                case 2:
                    this.notifyChoice = createChoice("Settings_Notify", Choice.MULTIPLE, new String[] {"Settings_NotifyIncoming",
                        "Settings_NotifyOutgoing", "Settings_NotifyChanges"}, new boolean[] {config.notifyIncoming, config.notifyOutgoing, config.notifyChanges});
                    this.notifyForm = createSettingsForm("Settings_Notify", new Item[] {this.notifyChoice});
                    this.display.setCurrent(this.notifyForm);
                    break;
                case 3:
                    // The current language is preselected by its index, which must match the rows
                    // of getLanguageList.
                    if (this.languages.getCurrent() != null) {
                        getLanguageList(this).setSelectedIndex(this.languages.getCurrent().index, true);
                    }
                    this.display.setCurrent(getLanguageList(this));
                    break;
                default:
                    showTraffic();
                    break;
            }
            return true;
        }
        // Reset clears the counters and shows the form again.
        if (d == this.trafficForm && c == this.resetCommand) {
            TrafficCounter.resetTraffic();
            showTraffic();
            return true;
        }
        if (d == this.statusForm || d == this.displayForm || d == this.notifyForm || d == this.languageList || d == this.trafficForm) {
            if (c == this.okCommand && d != this.trafficForm) {
                // OK saves the group of the form it came from: status as "save", display as
                // "display", notify as "notify" and language as "lang". The traffic form has no
                // OK, so any command there other than Reset returns to the menu.
                final String action = d == this.statusForm ? "save" : d == this.displayForm ? "display" : d == this.notifyForm ? "notify" : "lang";
                runTask(new SettingsSaveTask(this, action), Localization.translate("waitScreenText_Load"), d);
            } else {
                this.display.setCurrent(getSettingsMenu(this));
            }
            return true;
        }
        return false;
    }

    /** The bytes counted so far, in megabytes, with a command that resets them. */
    private void showTraffic() {
        // The counters are refreshed before their text is read.
        TrafficCounter.refreshTraffic();
        this.trafficForm = new Form(Localization.translate("Settings_Traffic"));
        this.trafficForm.append(new StringItem(Localization.translate("Traffic_Incoming"), TrafficCounter.incomingTraffic));
        this.trafficForm.append(new StringItem(Localization.translate("Traffic_Outgoing"), TrafficCounter.outgoingTraffic));
        this.trafficForm.append(new StringItem(Localization.translate("Traffic_Total"), TrafficCounter.totalTraffic));
        if (this.resetCommand == null) {
            // Made on the first visit and reused afterwards.
            this.resetCommand = new Command(Localization.translate("Traffic_Reset"), Command.SCREEN, 1);
        }
        addCommands(this, this.trafficForm, this.resetCommand, this.backCommand);
        this.display.setCurrent(this.trafficForm);
    }

    static List getSettingsMenu(final W1Midlet midlet) {
        // Built once; its rows follow SETTINGS_MENU.
        if (midlet.settingsMenu == null) {
            midlet.settingsMenu = new List(Localization.translate("Menu_Settings"), Choice.IMPLICIT);
            for (int i = 0; i < SETTINGS_MENU.length; ++i) {
                midlet.settingsMenu.append(Localization.translate(SETTINGS_MENU[i]), null);
            }
            addCommands(midlet, midlet.settingsMenu, midlet.okCommand, midlet.homeCommand);
        }
        return midlet.settingsMenu;
    }

    /** The list whose OK the filter setting swaps for the Home command: the settings menu. */
    static List getFilterMenu(final W1Midlet midlet) {
        return getSettingsMenu(midlet);
    }

    /** The languages of LanguageSelector, in its order. */
    static List getLanguageList(final W1Midlet midlet) {
        if (midlet.languageList == null) {
            // Four fixed names, whose positions must match the indexes of LanguageSelector.
            midlet.languageList = new List(Localization.translate("Settings_Language"), Choice.EXCLUSIVE,
                    new String[] {"Русский", "English", "中文", "Українська"}, null);
            addCommands(midlet, midlet.languageList, midlet.okCommand, midlet.backCommand);
        }
        return midlet.languageList;
    }

    static ChoiceGroup getStatusChoice(final W1Midlet midlet) {
        return midlet.statusChoice;
    }

    static TextField getPageSizeField(final W1Midlet midlet) {
        return midlet.pageSizeField;
    }

    static ChoiceGroup getOrderChoice(final W1Midlet midlet) {
        return midlet.orderChoice;
    }

    static ChoiceGroup getOptionChoice(final W1Midlet midlet) {
        return midlet.optionChoice;
    }

    static ChoiceGroup getFilterChoice(final W1Midlet midlet) {
        return midlet.filterChoice;
    }

    static ChoiceGroup getNotifyChoice(final W1Midlet midlet) {
        return midlet.notifyChoice;
    }
}
