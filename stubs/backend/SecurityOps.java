package backend;

import java.util.Map;

/**
 * Sign-in and registration: the Security and Registration services, the currency list and the
 * MultipleMethodCall batch that the app sends at sign-in.
 */
final class SecurityOps {
    private SecurityOps() {
    }

    static void register() {
        WalletServer.register("GetSessionTicket", SecurityOps::getSessionTicket);
        WalletServer.register("SetUserPassword", SecurityOps::setUserPassword);
        WalletServer.register("RemindPassword", SecurityOps::remindPassword);
        WalletServer.register("GetCaptcha", call -> {
            String id = State.newCaptcha();
            return Call.tag("CaptchaId", id) + Call.tag("ImageUrl", "http://127.0.0.1:" + WalletServer.currentPort() + "/captcha/" + id + ".png");
        });
        WalletServer.register("SetSessionKeyExpired", call -> {
            State.expire(call.text("SessionKey"));
            return null;
        });
        WalletServer.register("RegisterUser", SecurityOps::registerUser);
        WalletServer.register("GetCurrencyList", call -> {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, String> currency : State.CURRENCIES.entrySet()) {
                list.append("<Currency>").append(Call.tag("Code", currency.getKey())).append(Call.tag("Title", currency.getValue()))
                        .append(Call.tag("CurrencyId", currency.getKey())).append("</Currency>");
            }
            return list.toString();
        });
        WalletServer.register("MultipleMethodCall", call -> {
            call.user();
            StringBuilder items = new StringBuilder();
            for (Call inner : call.innerCalls()) {
                items.append(WalletServer.respond(inner));
            }
            return items.toString();
        });
    }

    private static String getSessionTicket(Call call) throws Fault {
        State.User user = State.user(call.required("Login"));
        if (user == null || !State.passwordMatches(user, call.required("Password"))) {
            throw new Fault("WRONG_PASSWORD", "Wrong login or password");
        }
        ChatAccounts.provision(user.login, user.saltedPassword);
        return Call.tag("SessionKey", State.openSession(user)) + Call.tag("SessionUserId", user.login)
                + "<ClientApplicationInfo>" + Call.tag("CurrentVersion", "1.0") + Call.tag("PossibleVersion", "1.0")
                + Call.tag("UpdateUrl", "http://127.0.0.1/update") + "</ClientApplicationInfo>";
    }

    private static String setUserPassword(Call call) throws Fault {
        State.User user = call.user();
        if (!State.passwordMatches(user, call.required("OldPassword"))) {
            throw new Fault("WRONG_PASSWORD", "Wrong current password");
        }
        synchronized (State.class) {
            user.saltedPassword = call.required("NewPassword");
        }
        ChatAccounts.provision(user.login, user.saltedPassword);
        return null;
    }

    private static String remindPassword(Call call) throws Fault {
        String login = call.required("Login");
        State.checkCaptcha(call.text("CaptchaId"), call.text("CaptchaCode"));
        State.User user = State.user(login);
        if (user == null) {
            throw new Fault("USER_NOT_FOUND", "No wallet " + login);
        }
        sendNewPassword(user);
        return null;
    }

    private static String registerUser(Call call) throws Fault {
        String login = call.required("MessageTarget");
        State.checkCaptcha(call.text("CaptchaId"), call.text("CaptchaCode"));
        if (State.user(login) != null) {
            throw new Fault("USER_EXISTS", "Wallet " + login + " exists");
        }
        State.User user = State.addUser(login, "x");
        user.balance(State.CURRENCIES.keySet().iterator().next()).isNative = true;
        sendNewPassword(user);
        return Call.escape(login);
    }

    /** Makes a new password and "sends it by SMS": the stand-in prints it on its console. */
    private static void sendNewPassword(State.User user) {
        String password = String.valueOf(100000 + State.RANDOM.nextInt(900000));
        synchronized (State.class) {
            user.saltedPassword = State.salt(user.login, State.sha1(password.getBytes()));
        }
        System.out.println("SMS to " + user.login + ": your wallet password is " + password);
    }
}
