package backend;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * What the stand-in back end knows, in memory: users (seeded from users.txt beside this file and
 * added by RegisterUser), their sessions, balances and bonuses, the currencies and the captchas.
 */
public final class State {
    /** How long a new session lasts; a test may set it below zero, so each new key is born expired. */
    public static long sessionMillis = 30 * 60 * 1000L;
    static final Random RANDOM = new Random();

    /** Currency id and title; the app sends and matches the id. */
    public static final Map<String, String> CURRENCIES = new LinkedHashMap<>();

    static {
        CURRENCIES.put("643", "RUB");
        CURRENCIES.put("840", "USD");
        CURRENCIES.put("978", "EUR");
    }

    public static final class Balance {
        public BigDecimal amount = BigDecimal.ZERO;
        public BigDecimal overdraft = BigDecimal.ZERO;
        public BigDecimal hold = BigDecimal.ZERO;
        public BigDecimal safe = BigDecimal.ZERO;
        public boolean isNative;
    }

    public static final class User {
        public final String login;
        public String saltedPassword;
        public String name;
        public final Map<String, Balance> balances = new LinkedHashMap<>();
        public int smsLeft = 10;
        public int callMinutes = 30;
        public String bonusExpireDate = "2030-01-01T00:00:00";

        User(String login, String name) {
            this.login = login;
            this.name = name;
        }

        public synchronized Balance balance(String currencyId) {
            return balances.computeIfAbsent(currencyId, id -> new Balance());
        }
    }

    private static final class Session {
        final User user;
        final long expires;

        Session(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    public static final Map<String, User> USERS = new LinkedHashMap<>();
    private static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
    private static final Map<String, String> CAPTCHAS = new LinkedHashMap<>();

    static {
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("wallet.users", "stubs/backend/users.txt")))) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 3 || f[0].startsWith("#")) {
                    continue;
                }
                User user = addUser(f[0], f[1]);
                user.name = f[2];
                for (int i = 3; i < f.length; i++) {
                    String[] money = f[i].split("=");
                    user.balance(money[0]).amount = new BigDecimal(money[1]);
                }
                if (!user.balances.isEmpty()) {
                    user.balances.values().iterator().next().isNative = true;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the users file", e);
        }
    }

    public static synchronized User addUser(String login, String password) {
        User user = new User(login, login);
        user.saltedPassword = salt(login, sha1(password.getBytes()));
        USERS.put(login, user);
        return user;
    }

    public static synchronized User user(String login) {
        return USERS.get(login);
    }

    /** The user of a session key; an unknown key and an expired one get the faults the app recovers from. */
    public static synchronized User userForKey(String key) throws Fault {
        Session session = key == null ? null : SESSIONS.get(key);
        if (session == null) {
            throw new Fault("soap:Server", "SESSION_KEY_NOT_FOUND", "Session not found");
        }
        if (session.expires < System.currentTimeMillis()) {
            throw new Fault("soap:Server", "SESSION_KEY_EXPIRED", "Session expired");
        }
        return session.user;
    }

    public static synchronized String openSession(User user) {
        String key = UUID.randomUUID().toString();
        SESSIONS.put(key, new Session(user, System.currentTimeMillis() + sessionMillis));
        return key;
    }

    /** Ends a session at once: its key then answers SESSION_KEY_EXPIRED. */
    public static synchronized void expire(String key) {
        Session session = SESSIONS.get(key);
        if (session != null) {
            SESSIONS.put(key, new Session(session.user, 0));
        }
    }

    public static synchronized String newCaptcha() {
        String id = UUID.randomUUID().toString();
        CAPTCHAS.put(id, String.valueOf(1000 + RANDOM.nextInt(9000)));
        return id;
    }

    public static synchronized String captchaCode(String id) {
        return CAPTCHAS.get(id);
    }

    /** Checks a captcha's code; each captcha can be answered once. */
    public static synchronized void checkCaptcha(String id, String code) throws Fault {
        String expected = CAPTCHAS.remove(id);
        if (expected == null || !expected.equals(code == null ? null : code.trim())) {
            throw new Fault("WRONG_CAPTCHA", "Wrong captcha code");
        }
    }

    /** Takes money from a balance; more than the amount and its overdraft is refused. */
    public static synchronized void debit(User user, String currencyId, BigDecimal amount) throws Fault {
        Balance balance = user.balance(currencyId);
        if (balance.amount.add(balance.overdraft).compareTo(amount) < 0) {
            throw new Fault("NOT_ENOUGH_MONEY", "Not enough money");
        }
        balance.amount = balance.amount.subtract(amount);
    }

    public static synchronized void credit(User user, String currencyId, BigDecimal amount) {
        Balance balance = user.balance(currencyId);
        balance.amount = balance.amount.add(amount);
    }

    /** Reads an amount as the user typed it, with a point or a comma. */
    public static BigDecimal amount(String text) throws Fault {
        try {
            BigDecimal amount = new BigDecimal(text.trim().replace(',', '.'));
            if (amount.signum() <= 0) {
                throw new NumberFormatException();
            }
            return amount;
        } catch (RuntimeException e) {
            throw new Fault("WRONG_AMOUNT", "Wrong amount " + text);
        }
    }

    public static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * The salted form the app sends as a new password: base64 of the digest of the user id and the
     * raw digest of the password, read as a string in the platform charset as the app does.
     */
    public static String salt(String userId, byte[] rawDigest) {
        return base64(sha1((userId + new String(rawDigest)).getBytes()));
    }

    /** Checks a password sent as base64 of its digest against the user's salted form. */
    public static boolean passwordMatches(User user, String base64Digest) {
        try {
            return user.saltedPassword.equals(salt(user.login, Base64.getDecoder().decode(base64Digest.trim())));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
