package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * User attributes (per user, with ids, visibility and verification state; a verification code is
 * made for each request and printed on the console as if sent by SMS) and the locations, seeded
 * from locations.txt beside this file.
 */
public final class ProfileOps {
    private ProfileOps() {
    }

    static final class Attribute {
        final String id;
        final String type;
        String visibility;
        String state;
        String value;
        String comment;
        String code;

        Attribute(String id, String type, String visibility, String value, String comment) {
            this.id = id;
            this.type = type;
            this.visibility = visibility;
            this.value = value;
            this.comment = comment;
            this.state = verifiable(type) ? "None" : "Unverifiable";
        }
    }

    private static final Map<String, List<Attribute>> ATTRIBUTES = new LinkedHashMap<>();
    /** Location id to {parent id, ISO code, English title, Russian title}. */
    private static final Map<String, String[]> LOCATIONS = new LinkedHashMap<>();
    private static int nextId = 100;

    static {
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("wallet.locations", "stubs/backend/locations.txt")),
                    StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\|");
                if (f.length == 5 && !f[0].startsWith("#")) {
                    LOCATIONS.put(f[0], new String[] {f[1], f[2], f[3], f[4]});
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the locations file", e);
        }
    }

    static void register() {
        WalletServer.register("GetUserAttributes", call -> {
            State.User user = call.user();
            String owner = call.text("UserId") == null ? user.login : call.text("UserId").trim();
            String type = call.text("UserAttributeTypeId");
            StringBuilder list = new StringBuilder();
            synchronized (ProfileOps.class) {
                for (Attribute a : attributes(owner)) {
                    if ((type == null || type.equals(a.type)) && (owner.equals(user.login) || !"None".equals(a.visibility))) {
                        list.append(xml("UserAttribute", a));
                    }
                }
            }
            return list.toString();
        });
        WalletServer.register("CreateUserAttribute", call -> {
            String login = call.user().login;
            String type = call.required("UserAttributeTypeId");
            String value = checked(type, call.required("Value"));
            synchronized (ProfileOps.class) {
                Attribute a = new Attribute(String.valueOf(nextId++), type, visibility(call), value, call.text("Comment"));
                attributes(login).add(a);
                return xml(null, a);
            }
        });
        WalletServer.register("UpdateUserAttribute", call -> {
            String login = call.user().login;
            synchronized (ProfileOps.class) {
                Attribute a = find(login, call.required("UserAttributeId"));
                String value = checked(a.type, call.required("Value"));
                if (!value.equals(a.value) && verifiable(a.type)) {
                    a.state = "None";
                }
                a.value = value;
                a.visibility = visibility(call);
                a.comment = call.text("Comment");
                return xml(null, a);
            }
        });
        WalletServer.register("DeleteUserAttribute", call -> {
            String login = call.user().login;
            synchronized (ProfileOps.class) {
                Attribute a = find(login, call.required("UserAttributeId"));
                attributes(login).remove(a);
                return a.id;
            }
        });
        WalletServer.register("BeginUserAttributeVerification", call -> {
            String login = call.user().login;
            synchronized (ProfileOps.class) {
                Attribute a = find(login, call.required("UserAttributeId"));
                if (!verifiable(a.type)) {
                    throw new Fault("NOT_VERIFIABLE", "Only a phone number or an e-mail can be verified");
                }
                a.code = String.valueOf(1000 + State.RANDOM.nextInt(9000));
                a.state = "Pending";
                System.out.println("SMS to " + login + ": verification code for " + a.value + " is " + a.code);
                return xml(null, a);
            }
        });
        WalletServer.register("CommitUserAttributeVerification", call -> {
            String login = call.user().login;
            synchronized (ProfileOps.class) {
                Attribute a = find(login, call.required("UserAttributeId"));
                String code = call.text("VerificationCode");
                if (a.code == null || code == null || !a.code.equals(code.trim())) {
                    throw new Fault("WRONG_VERIFICATION_CODE", "Wrong verification code");
                }
                a.code = null;
                a.state = "Verified";
                return xml(null, a);
            }
        });
        WalletServer.register("FindLocation", call -> {
            call.user();
            String text = call.required("SearchString").toLowerCase();
            StringBuilder list = new StringBuilder();
            for (String id : LOCATIONS.keySet()) {
                if (title(id, call.text("CultureId")).toLowerCase().contains(text)) {
                    list.append(location("Location", id, call.text("CultureId")));
                }
            }
            return list.toString();
        });
        WalletServer.register("GetLocations", call -> {
            call.user();
            String parent = call.required("ParentLocationId");
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, String[]> l : LOCATIONS.entrySet()) {
                if (l.getValue()[0].equals(parent)) {
                    list.append(location("Location", l.getKey(), call.text("CultureId")));
                }
            }
            return list.toString();
        });
        WalletServer.register("GetLocation", call -> {
            call.user();
            String id = call.required("LocationId");
            if (!LOCATIONS.containsKey(id)) {
                throw new Fault("LOCATION_NOT_FOUND", "No location " + id);
            }
            return location(null, id, call.text("CultureId"));
        });
    }

    /** The attributes of a user as UserAttribute elements; another user sees only the visible ones. */
    public static synchronized String userAttributesXml(String login, boolean own) {
        StringBuilder list = new StringBuilder();
        for (Attribute a : attributes(login)) {
            if (own || !"None".equals(a.visibility)) {
                list.append(xml("UserAttribute", a));
            }
        }
        return list.toString();
    }

    /** The code last sent for an attribute, as the user reads it in the SMS. */
    public static synchronized String verificationCode(String login, String id) throws Fault {
        return find(login, id).code;
    }

    /** A user's attributes; everyone starts with a Title, their name, that others can see. */
    private static List<Attribute> attributes(String login) {
        return ATTRIBUTES.computeIfAbsent(login, l -> {
            List<Attribute> list = new ArrayList<>();
            State.User user = State.user(l);
            list.add(new Attribute(String.valueOf(nextId++), "Title", "All", user == null ? l : user.name, null));
            return list;
        });
    }

    private static Attribute find(String login, String id) throws Fault {
        for (Attribute a : attributes(login)) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        throw new Fault("ATTRIBUTE_NOT_FOUND", "No attribute " + id);
    }

    private static boolean verifiable(String type) {
        return "PhoneNumber".equals(type) || "Email".equals(type);
    }

    private static String visibility(Call call) {
        String v = call.text("VisibilityTypeId");
        return v == null || v.trim().isEmpty() ? "None" : v.trim();
    }

    /** A Location attribute holds a location id. */
    private static String checked(String type, String value) throws Fault {
        if ("Location".equals(type) && !LOCATIONS.containsKey(value)) {
            throw new Fault("LOCATION_NOT_FOUND", "No location " + value);
        }
        return value;
    }

    /** An element with the attribute's XML attributes, or those alone (starting with a space) for the Result element itself. */
    private static String xml(String tag, Attribute a) {
        String attributes = " UserAttributeId=\"" + a.id + "\" UserAttributeTypeId=\"" + Call.escape(a.type) + "\" VisibilityTypeId=\""
                + Call.escape(a.visibility) + "\" VerificationState=\"" + a.state + "\" IsReadonly=\"false\" Value=\""
                + Call.escape(a.value) + "\"" + (a.comment == null ? "" : " Comment=\"" + Call.escape(a.comment) + "\"");
        return tag == null ? attributes : "<" + tag + attributes + "/>";
    }

    private static String title(String id, String culture) {
        return LOCATIONS.get(id)[culture != null && culture.toLowerCase().startsWith("ru") ? 3 : 2];
    }

    private static String location(String tag, String id, String culture) {
        String[] l = LOCATIONS.get(id);
        int level = 1;
        String path = title(id, culture);
        for (String p = l[0]; LOCATIONS.containsKey(p); p = LOCATIONS.get(p)[0]) {
            level++;
            path = title(p, culture) + ", " + path;
        }
        int children = 0;
        for (String[] c : LOCATIONS.values()) {
            if (c[0].equals(id)) {
                children++;
            }
        }
        String attributes = " LocationId=\"" + id + "\" NestingLevel=\"" + level + "\" IsoCodeAlpha2=\"" + l[1] + "\" Title=\""
                + Call.escape(title(id, culture)) + "\" PathString=\"" + Call.escape(path) + "\" ChildCount=\"" + children + "\"";
        return tag == null ? attributes : "<" + tag + attributes + "/>";
    }
}
