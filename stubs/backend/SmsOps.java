package backend;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SMS service: drafts (CreateMessage) that PerformMessage sends, messages sent at once
 * (SendMessage), the history page by page and deletes. Sending takes a free SMS of the user's bonus
 * first, else the price from the native balance.
 */
final class SmsOps {
    static final BigDecimal PRICE = new BigDecimal("1.50");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static final class Message {
        String id;
        String phone;
        String text;
        String created;
        String sent = "";
        String state = "Created";
        String amount;
        String currencyId;
    }

    /** Sent messages per login, newest first. */
    private static final Map<String, List<Message>> SENT = new HashMap<>();
    private static final Map<String, Map<String, Message>> DRAFTS = new HashMap<>();
    private static int lastId = 1000;

    private SmsOps() {
    }

    static void register() {
        WalletServer.register("GetMessagesByPage", SmsOps::page);
        WalletServer.register("CreateMessage", call -> {
            State.User user = call.user();
            synchronized (SmsOps.class) {
                Message draft = message(call);
                draft.amount = user.smsLeft > 0 ? "0.00" : PRICE.toPlainString();
                DRAFTS.computeIfAbsent(user.login, login -> new HashMap<>()).put(draft.id, draft);
                return xml(draft);
            }
        });
        WalletServer.register("SendMessage", call -> {
            State.User user = call.user();
            synchronized (SmsOps.class) {
                return send(user, message(call));
            }
        });
        WalletServer.register("PerformMessage", call -> {
            State.User user = call.user();
            synchronized (SmsOps.class) {
                Message draft = DRAFTS.computeIfAbsent(user.login, login -> new HashMap<>()).get(call.required("MessageId"));
                if (draft == null) {
                    throw new Fault("MESSAGE_NOT_FOUND", "No such message");
                }
                String id = send(user, draft);
                DRAFTS.get(user.login).remove(id);
                return id;
            }
        });
        WalletServer.register("DeleteMessage", call -> {
            State.User user = call.user();
            String id = call.required("MessageId");
            synchronized (SmsOps.class) {
                Map<String, Message> drafts = DRAFTS.computeIfAbsent(user.login, login -> new HashMap<>());
                if (drafts.remove(id) == null && !sent(user).removeIf(message -> message.id.equals(id))) {
                    throw new Fault("MESSAGE_NOT_FOUND", "No such message");
                }
                return null;
            }
        });
    }

    private static Message message(Call call) throws Fault {
        Message message = new Message();
        message.phone = call.required("PhoneNumber");
        message.text = call.required("Text");
        message.id = String.valueOf(++lastId);
        message.created = LocalDateTime.now().format(DATE);
        message.currencyId = nativeCurrency(call.user());
        return message;
    }

    /** Charges the message (a free SMS first), files it as sent and returns its id. */
    private static String send(State.User user, Message message) throws Fault {
        synchronized (user) {
            if (user.smsLeft > 0) {
                user.smsLeft--;
                message.amount = "0.00";
            } else {
                State.debit(user, message.currencyId, PRICE);
                message.amount = PRICE.toPlainString();
            }
        }
        // Marking the message Sent is all that sending does here. No SMS goes to the phone, though
        // this service's messages are meant to be delivered by SMS.
        message.state = "Sent";
        message.sent = LocalDateTime.now().format(DATE);
        sent(user).add(0, message);
        return message.id;
    }

    private static String page(Call call) throws Fault {
        State.User user = call.user();
        int perPage = Math.max(1, call.number("ItemsPerPage", 10));
        int first = (Math.max(1, call.number("PageNumber", 1)) - 1) * perPage;
        synchronized (SmsOps.class) {
            List<Message> all = sent(user);
            StringBuilder items = new StringBuilder();
            for (int i = first; i < all.size() && i < first + perPage; i++) {
                items.append("<Message>").append(xml(all.get(i))).append("</Message>");
            }
            return Call.tag("TotalCount", all.size()) + (items.length() > 0 ? "<Items>" + items + "</Items>" : "");
        }
    }

    private static List<Message> sent(State.User user) {
        return SENT.computeIfAbsent(user.login, login -> new ArrayList<>());
    }

    static String nativeCurrency(State.User user) {
        synchronized (user) {
            for (Map.Entry<String, State.Balance> balance : user.balances.entrySet()) {
                if (balance.getValue().isNative) {
                    return balance.getKey();
                }
            }
        }
        return "643";
    }

    private static String xml(Message message) {
        return Call.tag("MessageId", message.id) + Call.tag("Text", message.text) + Call.tag("PhoneNumber", message.phone)
                + Call.tag("CreateDate", message.created) + Call.tag("SendDate", message.sent) + Call.tag("MessageState", message.state)
                + Call.tag("Amount", message.amount) + Call.tag("CurrencyId", message.currencyId) + Call.tag("Direction", "Outgoing");
    }
}
