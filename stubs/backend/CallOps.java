package backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The VoIP service: callbacks between two numbers, ordered at once (Callback) or priced first
 * (CallbackInitialize, then CallbackPerform), the journal page by page and deletes. Every call
 * lasts a minute here; it takes a free minute of the user's bonus first, else its price from the
 * native balance.
 */
final class CallOps {
    static final BigDecimal CALLING_MINUTE = new BigDecimal("0.1500");
    static final BigDecimal CALLED_MINUTE = new BigDecimal("0.2000");
    static final BigDecimal CONNECT = new BigDecimal("0.0500");

    private static final class Record {
        String id;
        String state = "Created";
        String amount = "0.00";
        String currencyId;
        String start = "";
        String end = "";
        String from;
        String to;
    }

    /** Calls per login, newest first; priced callbacks wait in PENDING until performed. */
    private static final Map<String, List<Record>> CALLS = new HashMap<>();
    private static final Map<String, Record> PENDING = new HashMap<>();
    private static int lastId = 5000;

    private CallOps() {
    }

    static void register() {
        WalletServer.register("Callback", call -> {
            State.User user = call.user();
            synchronized (CallOps.class) {
                place(user, record(call, user));
                return null;
            }
        });
        WalletServer.register("CallbackInitialize", call -> {
            State.User user = call.user();
            synchronized (CallOps.class) {
                Record record = record(call, user);
                PENDING.put(user.login + "/" + record.id, record);
                return " CallId=\"" + record.id + "\" CallingDirection=\"" + direction(record.from) + "\" CalledDirection=\""
                        + direction(record.to) + "\" MaxDuration=\"" + maxSeconds(user, record.currencyId) + "\" CallingMinuteCost=\""
                        + CALLING_MINUTE + "\" CalledMinuteCost=\"" + CALLED_MINUTE + "\" CallingConnectCost=\"0.0000\" CalledConnectCost=\""
                        + CONNECT + "\"";
            }
        });
        WalletServer.register("CallbackPerform", call -> {
            State.User user = call.user();
            synchronized (CallOps.class) {
                Record record = PENDING.remove(user.login + "/" + call.required("CallId"));
                if (record == null) {
                    throw new Fault("CALL_NOT_FOUND", "No such call");
                }
                place(user, record);
                return null;
            }
        });
        WalletServer.register("DeleteCall", call -> {
            State.User user = call.user();
            String id = call.required("CallId");
            synchronized (CallOps.class) {
                if (!calls(user).removeIf(record -> record.id.equals(id))) {
                    throw new Fault("CALL_NOT_FOUND", "No such call");
                }
                return null;
            }
        });
        WalletServer.register("GetCallsByPage", call -> {
            State.User user = call.user();
            int perPage = Math.max(1, call.number("ItemsPerPage", 10));
            int first = (Math.max(1, call.number("PageNumber", 1)) - 1) * perPage;
            synchronized (CallOps.class) {
                List<Record> all = calls(user);
                StringBuilder items = new StringBuilder();
                for (int i = first; i < all.size() && i < first + perPage; i++) {
                    Record r = all.get(i);
                    items.append("<Call CallId=\"").append(r.id).append("\" CallTypeId=\"Callback\" CallStateId=\"").append(r.state)
                            .append("\" Amount=\"").append(r.amount).append("\" CurrencyId=\"").append(r.currencyId)
                            .append("\" StartTime=\"").append(r.start).append("\" EndTime=\"").append(r.end)
                            .append("\" CallingStationId=\"").append(Call.escape(r.from)).append("\" CallingDirection=\"").append(direction(r.from))
                            .append("\" CallingStatusId=\"Answered\" CalledStationId=\"").append(Call.escape(r.to))
                            .append("\" CalledDirection=\"").append(direction(r.to)).append("\" CalledStatusId=\"Answered\"/>");
                }
                return Call.tag("TotalCount", all.size()) + (items.length() > 0 ? "<Items>" + items + "</Items>" : "");
            }
        });
    }

    private static Record record(Call call, State.User user) throws Fault {
        Record record = new Record();
        record.from = call.element.getAttribute("PhoneNumber1").trim();
        record.to = call.element.getAttribute("PhoneNumber2").trim();
        if (record.from.isEmpty() || record.to.isEmpty()) {
            throw new Fault("WRONG_PHONE_NUMBER", "Both phone numbers are required");
        }
        record.id = String.valueOf(++lastId);
        record.currencyId = SmsOps.nativeCurrency(user);
        return record;
    }

    /** The call takes place: a free minute first, else the minute and connect costs. */
    private static void place(State.User user, Record record) throws Fault {
        synchronized (user) {
            if (user.callMinutes > 0) {
                user.callMinutes--;
            } else {
                BigDecimal price = CALLING_MINUTE.add(CALLED_MINUTE).add(CONNECT).setScale(2, RoundingMode.HALF_UP);
                State.debit(user, record.currencyId, price);
                record.amount = price.toPlainString();
            }
        }
        LocalDateTime start = LocalDateTime.now();
        record.start = start.format(SmsOps.DATE);
        record.end = start.plusMinutes(1).format(SmsOps.DATE);
        record.state = "Completed";
        calls(user).add(0, record);
    }

    /** The free minutes and the minutes the native balance pays for, in seconds. */
    private static int maxSeconds(State.User user, String currencyId) {
        synchronized (user) {
            State.Balance balance = user.balance(currencyId);
            BigDecimal perMinute = CALLING_MINUTE.add(CALLED_MINUTE).add(CONNECT);
            int paid = balance.amount.add(balance.overdraft).divide(perMinute, 0, RoundingMode.DOWN).intValue();
            return (user.callMinutes + Math.max(0, paid)) * 60;
        }
    }

    private static String direction(String phone) {
        return phone.startsWith("7") || phone.startsWith("+7") || phone.startsWith("8") ? "Russia" : "International";
    }

    private static List<Record> calls(State.User user) {
        return CALLS.computeIfAbsent(user.login, login -> new ArrayList<>());
    }
}
