package backend;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Element;

/**
 * Provider payments: the catalogue read from providers.txt beside this file (groups, providers and
 * each provider's forms), favourites per user, and payments made form by form; a payment whose last
 * form is sent is taken from the payer's balance in roubles, with the provider's commission.
 */
final class PaymentOps {
    private PaymentOps() {
    }

    static final String CURRENCY = "643";

    static final class Field {
        String id;
        String title;
        boolean list;
        int min;
        int max;
        String example;
        String defaultValue;
        final Map<String, String> items = new LinkedHashMap<>();
    }

    static final class Form {
        String id;
        String title;
        final List<Field> fields = new ArrayList<>();
    }

    static final class Provider {
        String groupId;
        String id;
        BigDecimal rate;
        String title;
        final List<Form> forms = new ArrayList<>();
    }

    static final class Payment {
        int id;
        State.User user;
        Provider provider;
        int step;
        String state = "Created";
        BigDecimal amount;
        BigDecimal cost;
        /** Field id to {title, type, value, list item title}, in the order they were sent. */
        final Map<String, String[]> params = new LinkedHashMap<>();
    }

    static final Map<String, String> GROUPS = new LinkedHashMap<>();
    static final Map<String, Provider> PROVIDERS = new LinkedHashMap<>();
    private static final Map<String, Set<String>> FAVOURITES = new HashMap<>();
    private static final Map<Integer, Payment> PAYMENTS = new HashMap<>();
    private static int lastPaymentId = 1000;

    static {
        try {
            Provider provider = null;
            Form form = null;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("wallet.providers", "stubs/backend/providers.txt")))) {
                String[] f = line.split("\\|", -1);
                if (line.startsWith("G|")) {
                    GROUPS.put(f[1], f[2]);
                } else if (line.startsWith("P|")) {
                    provider = new Provider();
                    provider.groupId = f[1];
                    provider.id = f[2];
                    provider.rate = new BigDecimal(f[3]);
                    provider.title = f[4];
                    PROVIDERS.put(provider.id, provider);
                } else if (line.startsWith("F|")) {
                    form = new Form();
                    form.id = f[1];
                    form.title = f[2];
                    provider.forms.add(form);
                } else if (line.startsWith("S|")) {
                    Field field = new Field();
                    field.id = f[1];
                    field.min = Integer.parseInt(f[2]);
                    field.max = Integer.parseInt(f[3]);
                    field.example = f[4];
                    field.defaultValue = f[5];
                    field.title = f[6];
                    form.fields.add(field);
                } else if (line.startsWith("L|")) {
                    Field field = new Field();
                    field.id = f[1];
                    field.title = f[2];
                    field.list = true;
                    for (String item : f[3].split(";")) {
                        String[] pair = item.split("=", 2);
                        field.items.put(pair[0], pair[1]);
                    }
                    form.fields.add(field);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the provider catalogue", e);
        }
    }

    static void register() {
        WalletServer.register("GetProviderGroups", call -> {
            call.user();
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, String> group : GROUPS.entrySet()) {
                list.append("<ProviderGroup ProviderGroupId=\"").append(Call.escape(group.getKey())).append("\">")
                        .append(Call.tag("Title", group.getValue())).append("</ProviderGroup>");
            }
            return list.toString();
        });
        WalletServer.register("GetProviders", call -> {
            call.user();
            String groupId = call.required("ProviderGroupId");
            StringBuilder list = new StringBuilder();
            for (Provider provider : PROVIDERS.values()) {
                if (provider.groupId.equals(groupId)) {
                    list.append("<Provider ProviderGroupId=\"").append(Call.escape(groupId)).append("\" ProviderId=\"")
                            .append(Call.escape(provider.id)).append("\">").append(Call.tag("Title", provider.title)).append("</Provider>");
                }
            }
            return list.toString();
        });
        WalletServer.register("FindProvider", call -> {
            call.user();
            String text = call.required("SearchString").toLowerCase(Locale.ROOT);
            List<Provider> found = new ArrayList<>();
            for (Provider provider : PROVIDERS.values()) {
                if (provider.title.toLowerCase(Locale.ROOT).contains(text)) {
                    found.add(provider);
                }
            }
            return providers(found);
        });
        WalletServer.register("GetFavouriteProviders", call -> {
            List<Provider> found = new ArrayList<>();
            for (String id : favourites(call.user())) {
                found.add(PROVIDERS.get(id));
            }
            return providers(found);
        });
        WalletServer.register("CreateFavouriteProvider", call -> {
            State.User user = call.user();
            favourites(user).add(provider(call).id);
            return "true";
        });
        WalletServer.register("DeleteFavouriteProvider", call -> {
            State.User user = call.user();
            favourites(user).remove(call.required("ProviderId"));
            return "true";
        });
        WalletServer.register("ProcessPayment", PaymentOps::processPayment);
        WalletServer.register("GetPayment", PaymentOps::getPayment);
    }

    private static String providers(List<Provider> providers) {
        StringBuilder list = new StringBuilder();
        for (Provider provider : providers) {
            list.append("<Provider ProviderId=\"").append(Call.escape(provider.id)).append("\">")
                    .append(Call.tag("Title", provider.title)).append("</Provider>");
        }
        return list.toString();
    }

    private static synchronized Set<String> favourites(State.User user) {
        return FAVOURITES.computeIfAbsent(user.login, login -> java.util.Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    private static Provider provider(Call call) throws Fault {
        Provider provider = PROVIDERS.get(call.required("ProviderId"));
        if (provider == null) {
            throw new Fault("PROVIDER_NOT_FOUND", "No provider " + call.text("ProviderId"));
        }
        return provider;
    }

    /**
     * Without a PaymentId a payment starts and its first form is answered; with one, the form
     * FormId is filled in from Params. PaymentId 0 is a saved payment sent again in one go.
     */
    private static String processPayment(Call call) throws Fault {
        State.User user = call.user();
        Provider provider = provider(call);
        String paymentId = call.text("PaymentId");
        synchronized (PaymentOps.class) {
            Payment payment;
            if (paymentId == null) {
                payment = newPayment(user, provider);
                return stepReply(payment);
            }
            if (paymentId.trim().equals("0")) {
                payment = new Payment();
                payment.user = user;
                payment.provider = provider;
            } else {
                payment = PAYMENTS.get(call.number("PaymentId", -1));
                if (payment == null || payment.user != user || payment.provider != provider || !payment.state.equals("Created")) {
                    throw new Fault("PAYMENT_NOT_FOUND", "No payment " + paymentId + " to continue");
                }
            }
            Form form = provider.forms.get(payment.step);
            if (!form.id.equals(call.text("FormId"))) {
                throw new Fault("WRONG_FORM", "The form " + call.text("FormId") + " is not the next one of the payment");
            }
            Map<String, String[]> params = new LinkedHashMap<>();
            for (Field field : form.fields) {
                params.put(field.id, param(call, field));
            }
            boolean last = payment.step + 1 == provider.forms.size();
            if (payment.id == 0 && !last) {
                throw new Fault("WRONG_FORM", "The payment needs more than one form");
            }
            if (last) {
                payment.params.putAll(params);
                pay(payment);
            }
            if (payment.id == 0) {
                payment.id = ++lastPaymentId;
                PAYMENTS.put(payment.id, payment);
            }
            payment.params.putAll(params);
            payment.step++;
            return stepReply(payment);
        }
    }

    private static Payment newPayment(State.User user, Provider provider) {
        Payment payment = new Payment();
        payment.id = ++lastPaymentId;
        payment.user = user;
        payment.provider = provider;
        PAYMENTS.put(payment.id, payment);
        return payment;
    }

    /** The value sent for one field of the form, checked against its limits or its items. */
    private static String[] param(Call call, Field field) throws Fault {
        for (Element param : call.findAll(field.list ? "ListParam" : "ScalarParam")) {
            if (!field.id.equals(param.getAttribute("FieldId"))) {
                continue;
            }
            Element valueElement = Call.find(param, "Value");
            String value = valueElement == null ? "" : valueElement.getTextContent();
            if (field.list) {
                if (!field.items.containsKey(value)) {
                    throw new Fault("WRONG_VALUE", field.title + ": no item " + value);
                }
                return new String[] {field.title, "List", value, field.items.get(value)};
            }
            if (value.length() < field.min || value.length() > field.max) {
                throw new Fault("WRONG_VALUE", field.title + " must have " + field.min + " to " + field.max + " characters");
            }
            return new String[] {field.title, "Scalar", value, null};
        }
        throw new Fault("WRONG_VALUE", field.title + " is missing");
    }

    /** Takes the amount and the commission from the payer; the payment is then paid. */
    private static void pay(Payment payment) throws Fault {
        String[] amount = payment.params.get("Amount");
        BigDecimal value = State.amount(amount == null ? "" : amount[2]);
        BigDecimal cost = value.multiply(payment.provider.rate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        State.debit(payment.user, CURRENCY, value.add(cost));
        payment.amount = value;
        payment.cost = cost;
        payment.state = "Paid";
    }

    private static String stepReply(Payment payment) {
        int stepCount = payment.provider.forms.size() + 1;
        StringBuilder reply = new StringBuilder(Call.tag("PaymentId", payment.id) + Call.tag("Step", payment.step + 1)
                + Call.tag("StepCount", stepCount));
        if (!payment.state.equals("Created")) {
            return reply.append(Call.tag("State", "Processing")).toString();
        }
        Form form = payment.provider.forms.get(payment.step);
        reply.append(Call.tag("State", "Created")).append("<Form FormId=\"").append(Call.escape(form.id)).append("\">")
                .append(Call.tag("Title", form.title)).append("<Fields>");
        for (Field field : form.fields) {
            if (field.list) {
                reply.append("<ListField FieldId=\"").append(Call.escape(field.id)).append("\">").append(Call.tag("Title", field.title)).append("<Items>");
                for (Map.Entry<String, String> item : field.items.entrySet()) {
                    reply.append("<Item>").append(Call.tag("Title", item.getValue())).append(Call.tag("Value", item.getKey())).append("</Item>");
                }
                reply.append("</Items></ListField>");
            } else {
                reply.append("<ScalarField FieldId=\"").append(Call.escape(field.id)).append("\">").append(Call.tag("Title", field.title))
                        .append(Call.tag("MaxLength", field.max)).append(Call.tag("MinLength", field.min))
                        .append(field.example.isEmpty() ? "" : Call.tag("Example", field.example))
                        .append(field.defaultValue.isEmpty() ? "" : Call.tag("DefaultValue", field.defaultValue)).append("</ScalarField>");
            }
        }
        return reply.append("</Fields></Form>").toString();
    }

    private static String getPayment(Call call) throws Fault {
        State.User user = call.user();
        synchronized (PaymentOps.class) {
            Payment payment = PAYMENTS.get(call.number("PaymentId", -1));
            if (payment == null || payment.user != user || payment.params.isEmpty()) {
                throw new Fault("PAYMENT_NOT_FOUND", "No payment " + call.text("PaymentId"));
            }
            boolean paid = payment.state.equals("Paid");
            StringBuilder reply = new StringBuilder("<State PaymentStateId=\"" + payment.state + "\" StateDescription=\""
                    + (paid ? "Paid" : "Waiting for the next form") + "\"/>");
            reply.append("<Provider ProviderId=\"").append(Call.escape(payment.provider.id)).append("\" ProviderGroupId=\"")
                    .append(Call.escape(payment.provider.groupId)).append("\">").append(Call.tag("Title", payment.provider.title))
                    .append("<Commission>").append(Call.tag("CommissionRate", payment.provider.rate.toPlainString()))
                    .append(Call.tag("CostAmount", paid ? payment.cost.toPlainString() : "0")).append("</Commission></Provider><Params>");
            for (Map.Entry<String, String[]> param : payment.params.entrySet()) {
                String[] p = param.getValue();
                reply.append("<Param FieldId=\"").append(Call.escape(param.getKey())).append("\" FieldType=\"").append(p[1])
                        .append("\" FieldTitle=\"").append(Call.escape(p[0])).append(p[1].equals("Scalar") ? "\" Value=\"" : "\" ListItemTitle=\"")
                        .append(Call.escape(p[1].equals("Scalar") ? p[2] : p[3])).append("\"/>");
            }
            reply.append("</Params>");
            return " PaymentId=\"" + payment.id + "\" CurrencyId=\"" + CURRENCY + "\" WrittenOffAmount=\""
                    + (paid ? payment.amount.add(payment.cost).toPlainString() : "0") + "\" Amount=\""
                    + (paid ? payment.amount.toPlainString() : "0") + "\"" + reply;
        }
    }
}
