package backend;

import java.util.Map;

/** Balances, the native currency and the SMS and call bonuses of the signed-in user. */
final class BalanceOps {
    private BalanceOps() {
    }

    static void register() {
        WalletServer.register("GetUserBalance", call -> balances(call.user()));
        WalletServer.register("SetNativeCurrency", call -> {
            State.User user = call.user();
            String currencyId = call.required("CurrencyId");
            if (!State.CURRENCIES.containsKey(currencyId)) {
                throw new Fault("CURRENCY_NOT_FOUND", "Unknown currency " + currencyId);
            }
            synchronized (user) {
                user.balance(currencyId);
                for (Map.Entry<String, State.Balance> balance : user.balances.entrySet()) {
                    balance.getValue().isNative = balance.getKey().equals(currencyId);
                }
            }
            return balances(user);
        });
        // The SMS and the VoIP service answer under the same name; the namespace tells them apart.
        WalletServer.register("GetBonusParams", call -> {
            State.User user = call.user();
            synchronized (user) {
                String count = call.namespace.contains("SMS") ? Call.tag("MessageCountLeft", user.smsLeft)
                        : Call.tag("BonusCallDuration", user.callMinutes);
                return count + Call.tag("BonusExpireDate", user.bonusExpireDate);
            }
        });
    }

    private static String balances(State.User user) {
        StringBuilder list = new StringBuilder();
        synchronized (user) {
            for (Map.Entry<String, State.Balance> entry : user.balances.entrySet()) {
                State.Balance balance = entry.getValue();
                list.append("<Balance>").append(Call.tag("CurrencyId", entry.getKey()))
                        .append(Call.tag("Amount", balance.amount.toPlainString()))
                        .append(Call.tag("Overdraft", balance.overdraft.toPlainString()))
                        .append(Call.tag("HoldAmount", balance.hold.toPlainString()))
                        .append(Call.tag("SafeAmount", balance.safe.toPlainString()))
                        .append(Call.tag("VisibilityType", "Public"))
                        .append(Call.tag("IsNative", balance.isNative)).append("</Balance>");
            }
        }
        return list.toString();
    }
}
