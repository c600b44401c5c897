package backend;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Invoices between users. Deals also keeps the transfers of TransferOps, which differ only in the
 * element names, the unlock code and who pays: the recipient of an invoice pays it on Accept, the
 * sender of a transfer pays it when the recipient accepts it.
 */
final class InvoiceOps {
    private InvoiceOps() {
    }

    static final Deals INVOICES = new Deals("Invoice", false);

    static void register() {
        INVOICES.register();
    }

    /** One kind of deal (Invoice or Transfer) with its operations and state. */
    static final class Deals {
        private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        final String kind;
        final boolean senderPays;
        private final List<Deal> deals = new ArrayList<>();
        private int lastId;

        Deals(String kind, boolean senderPays) {
            this.kind = kind;
            this.senderPays = senderPays;
        }

        final class Deal {
            String id;
            State.User from;
            State.User to;
            String amount;
            String currency;
            String orderId;
            String description;
            String created;
            String updated;
            String expires;
            String state = "Created";
            String unlockCode;

            String xml() {
                return Call.tag(kind + "Id", id) + Call.tag("Amount", amount) + Call.tag("CurrencyId", currency)
                        + Call.tag("FromUserId", from.login) + Call.tag("ToUserId", to.login)
                        + Call.tag("FromUserTitle", from.name) + Call.tag("ToUserTitle", to.name)
                        + Call.tag(kind + "StateId", state) + Call.tag("ToUserType", "User") + Call.tag("FromUserType", "User")
                        + Call.tag("CreateDate", created) + Call.tag("UpdateDate", updated)
                        + (expires == null ? "" : Call.tag("ExpireDate", expires))
                        + (description == null ? "" : Call.tag("Description", description))
                        + (orderId == null ? "" : Call.tag("OrderId", orderId))
                        + (senderPays ? Call.tag("HasUnlockCode", unlockCode != null) : "");
            }
        }

        void register() {
            WalletServer.register("Create" + kind, this::create);
            WalletServer.register("Get" + kind, call -> find(call, null).xml());
            WalletServer.register("Accept" + kind, this::accept);
            WalletServer.register("Reject" + kind, call -> answer(call, false, "Rejected"));
            WalletServer.register("Cancel" + kind, call -> answer(call, true, "Canceled"));
            WalletServer.register("Get" + kind + "sByPage", this::page);
            WalletServer.register("Get" + kind + "Count", call -> Call.tag("New", newCount(call.user())));
        }

        private static String now() {
            return LocalDateTime.now(ZoneOffset.UTC).format(UTC);
        }

        private static String optional(Call call, String name) {
            String text = call.text(name);
            return text == null || text.trim().isEmpty() ? null : text.trim();
        }

        private synchronized String create(Call call) throws Fault {
            State.User user = call.user();
            State.User to = State.user(call.required("ToUserId"));
            if (to == null || to == user) {
                throw new Fault("WRONG_RECIPIENT", "Unknown recipient " + call.text("ToUserId"));
            }
            Deal deal = new Deal();
            deal.amount = State.amount(call.required("Amount")).toPlainString();
            deal.currency = call.required("CurrencyId");
            if (!State.CURRENCIES.containsKey(deal.currency)) {
                throw new Fault("WRONG_CURRENCY", "Unknown currency " + deal.currency);
            }
            deal.id = String.valueOf(++lastId);
            deal.from = user;
            deal.to = to;
            deal.orderId = optional(call, "OrderId");
            deal.description = optional(call, "Description");
            deal.expires = optional(call, "ExpireDate");
            deal.unlockCode = optional(call, "UnlockCode");
            deal.created = now();
            deal.updated = deal.created;
            deals.add(deal);
            return deal.xml();
        }

        /** The deal of the id sent, if the user is its sender (bySender), its recipient (false) or either (null). */
        private synchronized Deal find(Call call, Boolean bySender) throws Fault {
            State.User user = call.user();
            String id = call.required(kind + "Id");
            for (Deal deal : deals) {
                if (deal.id.equals(id) && (bySender == null ? deal.from == user || deal.to == user
                        : bySender ? deal.from == user : deal.to == user)) {
                    return deal;
                }
            }
            throw new Fault(kind.toUpperCase() + "_NOT_FOUND", kind + " " + id + " not found");
        }

        private synchronized Deal open(Call call, boolean bySender) throws Fault {
            Deal deal = find(call, bySender);
            if (!deal.state.equals("Created")) {
                throw new Fault("WRONG_STATE", kind + " is already " + deal.state);
            }
            return deal;
        }

        private synchronized String answer(Call call, boolean bySender, String state) throws Fault {
            Deal deal = open(call, bySender);
            deal.state = state;
            deal.updated = now();
            return deal.xml();
        }

        private synchronized String accept(Call call) throws Fault {
            Deal deal = open(call, false);
            if (deal.unlockCode != null && !deal.unlockCode.equals(optional(call, "UnlockCode"))) {
                throw new Fault("WRONG_UNLOCK_CODE", "Wrong unlock code");
            }
            BigDecimal amount = new BigDecimal(deal.amount);
            State.debit(senderPays ? deal.from : deal.to, deal.currency, amount);
            State.credit(senderPays ? deal.to : deal.from, deal.currency, amount);
            deal.state = "Accepted";
            deal.updated = now();
            return deal.xml();
        }

        /** Newest first, filtered by ToUserId or FromUserId (and the state if sent); pages count from 1. */
        private synchronized String page(Call call) throws Fault {
            State.User user = call.user();
            boolean incoming = call.text("ToUserId") != null;
            String state = optional(call, kind + "StateId");
            List<Deal> found = new ArrayList<>();
            for (int i = deals.size() - 1; i >= 0; i--) {
                Deal deal = deals.get(i);
                if ((incoming ? deal.to : deal.from) == user && (state == null || state.equals(deal.state))) {
                    found.add(deal);
                }
            }
            int size = Math.max(1, call.number("ItemsPerPage", 10));
            int first = (Math.max(1, call.number("PageNumber", 1)) - 1) * size;
            StringBuilder items = new StringBuilder();
            for (int i = first; i < found.size() && i < first + size; i++) {
                items.append("<").append(kind).append(">").append(found.get(i).xml()).append("</").append(kind).append(">");
            }
            return Call.tag("TotalCount", found.size()) + "<Items>" + items + "</Items>";
        }

        /** The user's incoming deals still waiting for an answer. */
        synchronized int newCount(State.User user) {
            int count = 0;
            for (Deal deal : deals) {
                if (deal.to == user && deal.state.equals("Created")) {
                    count++;
                }
            }
            return count;
        }
    }
}
