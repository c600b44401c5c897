package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the JSR-75 PIM entry point, which MicroEmulator lacks: the phone's address book is
 * read from a plain text file named by the setting wallet.phonebook (default phonebook.txt beside
 * this file). Each line is "list | name | number, number..."; lines starting with # are skipped.
 * Only the members the wallet calls exist. An unreadable file fails as a phone would refuse access.
 */
public final class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM INSTANCE = new PIM();

    private PIM() {
    }

    public static PIM getInstance() {
        return INSTANCE;
    }

    public String[] listPIMLists(int pimListType) {
        // Names the file's lists whatever type is asked, whereas JSR-75 names only lists of that
        // type.
        return read().keySet().toArray(new String[0]);
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        PIMList list = read().get(name);
        if (list == null) {
            throw new PIMException("No contact list " + name);
        }
        return list;
    }

    /** The lists of the file, read anew on each call so that edits show at once. */
    private static Map<String, PIMList> read() {
        String path = System.getProperty("wallet.phonebook", "stubs/javax/microedition/pim/phonebook.txt");
        Map<String, PIMList> lists = new LinkedHashMap<String, PIMList>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] fields = line.split("\\|");
                if (line.trim().startsWith("#") || fields.length < 2) {
                    continue;
                }
                String listName = fields[0].trim();
                if (!lists.containsKey(listName)) {
                    lists.put(listName, new PIMList(listName));
                }
                String[] numbers = fields.length > 2 ? fields[2].split(",") : new String[0];
                lists.get(listName).add(new PhoneContact(lists.get(listName), fields[1].trim(), numbers));
            }
        } catch (IOException e) {
            throw new SecurityException("Cannot read the phone book " + path + ": " + e.getMessage());
        }
        return lists;
    }
}
