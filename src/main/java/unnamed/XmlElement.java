/*
 * Holds one node of a parsed XML tree, indexing children and attributes by name while keeping
 * their order, and drives requests to a SOAP service that fill a ListHolder. Each fetch posts an
 * envelope through ServiceTask.post, parses the reply with XmlParser, checks it with
 * TextUtil.checkSoapFault and copies the result children into ListHolder sections, entries, extras
 * or items. Provider groups and per-group providers pass through a record store first: the reply
 * is written as one record, then read back and parsed, and an existing store is reused only when
 * the caller allows it. A fault reply makes the parse step return null (or true for the add and
 * remove calls), after which the caller refreshes the session through AuthManager and calls itself
 * again with the new key.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import main.ServiceTask;
import main.TextUtil;

/**
 * A parsed XML element, plus static helpers that post payment-service SOAP requests, cache some
 * responses in record stores and fill a ListHolder from the replies.
 */
public class XmlElement
{
    /**
     * Links siblings that share a name into a ring: the first one added points to the latest, each
     * later one points to the one added before it, and the oldest later one points back to the
     * first. Adding a, b, c with one name gives a to c to b to a.
     */
    private XmlElement next;
    private String name;
    /**
     * Maps a child name to the first child added under it; later same-named children are reached
     * only through the next ring.
     */
    private Hashtable childrenByName;
    /**
     * Maps an attribute name to its Attribute; a repeated name keeps only the last one here, while
     * attributeList keeps both.
     */
    private Hashtable attributesByName;
    /**
     * All children in the order they were added, duplicates included; created together with
     * childrenByName on the first addChild.
     */
    private Vector childList;
    private Vector attributeList;
    private String text;
    /**
     * Number of same-named siblings, kept up to date only on the first element of the ring; later
     * siblings keep the default 0.
     */
    private int count;

    XmlElement(final String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    final void addChild(final XmlElement child) {
        if (this.childrenByName == null) {
            this.childrenByName = new Hashtable();
            this.childList = new Vector();
        }
        final XmlElement first;
        // A repeated name splices the new child right after the first one and raises the count
        // stored on the first.
        if ((first = (XmlElement)this.childrenByName.get(child.name)) != null) {
            child.next = first.next;
            first.next = child;
            ++first.count;
        }
        else {
            this.childrenByName.put(child.name, child);
            // A new name starts a ring of one that points at itself.
            child.next = child;
            child.count = 1;
        }
        // The ordered list gets every child, whichever branch ran.
        this.childList.addElement(child);
    }

    final void addAttribute(final String attributeName, final String value) {
        final Attribute attribute = new Attribute(attributeName, value);
        if (this.attributesByName == null) {
            this.attributesByName = new Hashtable();
            this.attributeList = new Vector();
        }
        this.attributeList.addElement(attribute);
        this.attributesByName.put(attributeName, attribute);
    }

    /**
     * Returns null, not an empty Vector, for an element with no children, since the list is
     * created only on the first addChild; the parse methods below rely on catching the resulting
     * NullPointerException.
     */
    public final Vector getChildren() {
        return this.childList;
    }

    /**
     * Returns the first child added under this name; other same-named children are not reachable
     * from outside this class.
     */
    public final XmlElement getChild(final String childName) {
        final XmlElement child;
        if (this.childrenByName != null && (child = (XmlElement)this.childrenByName.get(childName)) != null) {
            return child;
        }
        return null;
    }

    public final Attribute getAttribute(final String attributeName) {
        if (this.attributesByName != null) {
            return (Attribute)this.attributesByName.get(attributeName);
        }
        return null;
    }

    final void setText(final String text) {
        this.text = text;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Text "42" yields 42, while null text or text such as "4x" or " 42" throws the unchecked
     * XmlParseException instead of NumberFormatException.
     */
    public final int getIntValue() {
        if (this.text == null) {
            throw new XmlParseException("Value not set");
        }
        try {
            return Integer.parseInt(this.text);
        }
        catch (NumberFormatException ex) {
            throw new XmlParseException("Element value '" + this.text + "' is not an integer constant");
        }
    }

    public XmlElement() {
    }

    /**
     * Opens an existing store without creating it and decodes record 1 as UTF-8; record 1 is the
     * single record writeStoredResponse adds to a freshly created store. Closing the store before
     * returning works because the reader wraps the byte array returned by getRecord.
     */
    private static InputStreamReader readStoredResponse(final String storeName) throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(storeName, false);
        }
        catch (Throwable e) {
            // Failures are rethrown as Exception with a step label.
            throw new Exception("open providerGroup rms " + e.getMessage());
        }
        InputStreamReader inputStreamReader;
        try {
            inputStreamReader = new InputStreamReader(new ByteArrayInputStream(store.getRecord(1)), "UTF-8");
        }
        catch (Throwable e) {
            throw new Exception("read providerGroup list " + e.getMessage());
        }
        store.closeRecordStore();
        return inputStreamReader;
    }

    /**
     * Replaces the named store with one record holding the whole reply, read character by
     * character, trimmed and encoded as UTF-8. It first deletes the five R-prefixed stores and the
     * target store, ignoring any that are absent, so the new store starts empty and its first
     * record gets id 1.
     */
    private static void writeStoredResponse(final InputStreamReader inputStreamReader, final String storeName) throws Exception {
        final StringBuffer sb = new StringBuffer();
        deleteStore("Rgroup_id");
        deleteStore("Rgroup_name");
        deleteStore("Rprovider_id");
        deleteStore("Rprovider_name");
        deleteStore("Rdescription");
        deleteStore(storeName);
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(storeName, true);
        }
        catch (Throwable e) {
            throw new Exception("SaveProviderGroup " + e.getMessage());
        }
        try {
            int read;
            while ((read = inputStreamReader.read()) != -1) {
                sb.append((char)read);
            }
            // Trimming drops leading and trailing whitespace, so the stored bytes can be shorter
            // than the reply.
            final String content = sb.toString().trim();
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(byteArrayOutputStream, "UTF-8");
            outputStreamWriter.write(content, 0, content.length());
            outputStreamWriter.flush();
            final byte[] bytes = byteArrayOutputStream.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
        }
        catch (RecordStoreFullException ex) {
            // The store left without its record is dropped, so the next call fetches again.
            try { store.closeRecordStore(); } catch (Throwable closed) {}
            deleteStore(storeName);
            throw new Exception("Memory is full! " + ex.getMessage());
        }
        catch (Throwable e) {
            try { store.closeRecordStore(); } catch (Throwable closed) {}
            deleteStore(storeName);
            throw new Exception("provider group write error " + e.getMessage());
        }
        store.closeRecordStore();
    }

    /**
     * Probes by opening without create; any failure, including a missing store, counts as absent.
     */
    private static boolean storeExists(final String storeName) {
        boolean exists = true;
        try {
            RecordStore.openRecordStore(storeName, false).closeRecordStore();
        }
        catch (Throwable e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Errors such as a missing store are ignored, so callers can delete unconditionally.
     */
    private static void deleteStore(final String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Throwable e) {}
    }

    /**
     * Fills groups' sections from a GetProviderGroups reply and returns it, or returns null when
     * TextUtil.checkSoapFault reports a fault, which callers read as a stale session. Errors from
     * building the XmlParser are rethrown as plain Exception, but errors from parse pass through
     * unwrapped.
     */
    private static ListHolder parseProviderGroups(final InputStreamReader inputStreamReader, final ListHolder groups) throws Exception {
        XmlParser xmlParser;
        try {
            xmlParser = new XmlParser(inputStreamReader);
        }
        catch (XmlParseException ex) {
            throw new Exception(ex.getDetail());
        }
        catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        final XmlElement root = xmlParser.parse();
        boolean isFault;
        try {
            isFault = TextUtil.checkSoapFault(root.getChild("soap:Body"), "GetProviderGroupsResponse");
        }
        catch (Throwable e) {
            // If the fault check itself throws, the cached reply is deleted so a later fetch posts
            // again instead of rereading it.
            deleteStore("providerGroup");
            throw new Exception(e.getMessage());
        }
        if (!isFault) {
            final XmlElement result = root.getChild("soap:Body").getChild("GetProviderGroupsResponse").getChild("GetProviderGroupsResult");
            try {
                // The section count is set to the number of result children before filling, so n
                // runs from 0 to size-1. An empty result, or a group without a ProviderGroupId
                // attribute or Title child, throws NullPointerException, reported as a parse
                // error.
                groups.setSectionCount(result.childList.size());
                int n = 0;
                final Enumeration elements = result.childList.elements();
                while (elements.hasMoreElements()) {
                    final XmlElement group = (XmlElement)elements.nextElement();
                    groups.setSection(n, group.getAttribute("ProviderGroupId").getValue(), group.getChild("Title").text);
                    ++n;
                }
            }
            catch (Exception ex) {
                throw new Exception("Provider group parse error  " + ex.getMessage());
            }
            return groups;
        }
        return null;
    }

    /**
     * storeName is both the cache store and the ListHolder key for this group's entries.
     */
    private static ListHolder parseProviders(final InputStreamReader inputStreamReader, final String storeName, final ListHolder catalog) throws Exception {
        // Same flow as parseProviderGroups, but each failing step gets its own Xml label and
        // errors from parse are wrapped too.
        XmlParser xmlParser;
        try {
            xmlParser = new XmlParser(inputStreamReader);
        }
        catch (XmlParseException ex) {
            throw new Exception("Xml1: " + ex.getDetail());
        }
        catch (Throwable e) {
            throw new Exception("Xml2: " + e.getMessage());
        }
        XmlElement root;
        try {
            root = xmlParser.parse();
        }
        catch (Throwable e) {
            throw new Exception("Xml5: " + e.getMessage());
        }
        boolean isFault;
        try {
            isFault = TextUtil.checkSoapFault(root.getChild("soap:Body"), "GetProvidersResponse");
        }
        catch (Throwable e) {
            // A throwing fault check drops this group's cache store.
            deleteStore(storeName);
            throw new Exception("Xml3: " + e.getMessage());
        }
        if (!isFault) {
            final XmlElement result = root.getChild("soap:Body").getChild("GetProvidersResponse").getChild("GetProvidersResult");
            try {
                int size = 0;
                // Zero is recorded first, so an empty or absent result list leaves the group with
                // zero entries rather than an earlier count.
                catalog.setEntryCount(storeName, size);
                try {
                    if (result.childList.isEmpty()) {
                        size = 0;
                    }
                    else {
                        size = result.childList.size();
                    }
                }
                catch (Throwable e) {
                    // result or its childList is null when the reply has no result children, and
                    // the caught NullPointerException is read as zero providers.
                    size = 0;
                }
                if (size > 0) {
                    catalog.setEntryCount(storeName, size);
                    int n = 0;
                    final Enumeration elements = result.childList.elements();
                    while (elements.hasMoreElements()) {
                        final XmlElement provider = (XmlElement)elements.nextElement();
                        // Each entry stores group id, provider id and title at index n; a missing
                        // attribute or Title aborts the loop with a parse error and leaves later
                        // indexes unset.
                        catalog.setEntry(n, provider.getAttribute("ProviderGroupId").getValue(), provider.getAttribute("ProviderId").getValue(), provider.getChild("Title").text);
                        ++n;
                    }
                }
            }
            catch (Throwable e) {
                throw new Exception("Provider list parse error " + e.getMessage());
            }
            return catalog;
        }
        return null;
    }

    /**
     * Fills the extra slots from a FindProvider reply. An empty or missing result gives zero
     * extras and still returns the catalog, so callers treat no match as success, not as a fault.
     */
    private static ListHolder parseFindResult(final InputStreamReader inputStreamReader, final ListHolder catalog) throws Exception {
        XmlParser xmlParser;
        try {
            xmlParser = new XmlParser(inputStreamReader);
        }
        catch (XmlParseException ex) {
            throw new Exception(ex.getDetail());
        }
        catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        final XmlElement root = xmlParser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "FindProviderResponse")) {
            final XmlElement result = root.getChild("soap:Body").getChild("FindProviderResponse").getChild("FindProviderResult");
            try {
                try {
                    if (result.childList.isEmpty()) {
                        catalog.setExtraCount(0);
                        return catalog;
                    }
                }
                catch (Throwable e) {
                    catalog.setExtraCount(0);
                    return catalog;
                }
                catalog.setExtraCount(result.childList.size());
                int n = 0;
                final Enumeration elements = result.childList.elements();
                while (elements.hasMoreElements()) {
                    final XmlElement provider = (XmlElement)elements.nextElement();
                    // Only ProviderId and Title are read here; no group id is stored for search
                    // hits.
                    catalog.setExtra(n, provider.getAttribute("ProviderId").getValue(), provider.getChild("Title").text);
                    ++n;
                }
            }
            catch (Throwable e) {
                throw new Exception("Find result parse error " + e.getMessage());
            }
            return catalog;
        }
        return null;
    }

    /**
     * Same shape as parseFindResult, but writes the item slots that removeFavouriteProvider later
     * edits through removeItem.
     */
    private static ListHolder parseFavouriteProviders(final InputStreamReader inputStreamReader, final ListHolder catalog) throws Exception {
        XmlParser xmlParser;
        try {
            xmlParser = new XmlParser(inputStreamReader);
        }
        catch (XmlParseException ex) {
            throw new Exception(ex.getDetail());
        }
        catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        final XmlElement root = xmlParser.parse();
        if (!TextUtil.checkSoapFault(root.getChild("soap:Body"), "GetFavouriteProvidersResponse")) {
            final XmlElement result = root.getChild("soap:Body").getChild("GetFavouriteProvidersResponse").getChild("GetFavouriteProvidersResult");
            try {
                try {
                    if (result.childList.isEmpty()) {
                        catalog.setItemCount(0);
                        return catalog;
                    }
                }
                catch (Throwable e) {
                    catalog.setItemCount(0);
                    return catalog;
                }
                catalog.setItemCount(result.childList.size());
                int n = 0;
                final Enumeration elements = result.childList.elements();
                while (elements.hasMoreElements()) {
                    final XmlElement provider = (XmlElement)elements.nextElement();
                    catalog.setItem(n, provider.getAttribute("ProviderId").getValue(), provider.getChild("Title").text);
                    ++n;
                }
            }
            catch (Throwable e) {
                throw new Exception("Favorite providers parse error " + e.getMessage());
            }
            return catalog;
        }
        return null;
    }

    /**
     * Loads provider groups into catalog, from the providerGroup store when useCache is true and
     * the store exists, otherwise from a fresh post that replaces the store.
     */
    public static void fetchProviderGroups(final String sessionKey, final ListHolder catalog, final boolean useCache, String cultureId) throws Exception {
        // A null or one-character culture, such as "" or "e", falls back to en-US.
        if (cultureId == null || cultureId.length() < 2) {
            cultureId = "en-US";
        }
        if (!storeExists("providerGroup") || !useCache) {
            writeStoredResponse(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Payment.WebService\">" + "<SessionKey>" + sessionKey + "</SessionKey>" + "</SecurityHeader>" + "<ParamsHeader xmlns=\"Wallet.Payment.WebService\">" + "<Params>" + "<Param Name=\"CultureId\" Value=\"" + cultureId + "\" /></Params>" + "</ParamsHeader>" + "</soap:Header>" + "<soap:Body>" + "<GetProviderGroups xmlns=\"Wallet.Payment.WebService\"></GetProviderGroups>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Payment.WebService/GetProviderGroups", "/10/PaymentService.asmx"), "providerGroup");
        }
        // The reply is always read back from the store, even right after posting, so fresh and
        // cached runs parse the same bytes.
        final ListHolder providerGroups = parseProviderGroups(readStoredResponse("providerGroup"), catalog);
        try {
            // A fault means the session is stale: the cached fault is dropped, and the call
            // refreshes and repeats with the new key, once (TextUtil.checkSoapFault).
            if (providerGroups == null) {
                deleteStore("providerGroup");
                AuthManager.refreshSession();
                fetchProviderGroups(AuthManager.userAuth.sessionKey, catalog, useCache, cultureId);
            }
        }
        catch (Exception ex) {
            // Errors from the refresh or the repeated call are rethrown with the message only, so
            // callers see a plain Exception whatever the cause.
            throw new Exception(ex.getMessage());
        }
    }

    public static void fetchProviders(final String sessionKey, final String groupId, final ListHolder catalog, final boolean useCache) throws Exception {
        // The store is named after groupId, so each group keeps its own cached reply; writing one
        // still clears the R-prefixed stores.
        if (!storeExists(groupId) || !useCache) {
            writeStoredResponse(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Payment.WebService\">" + "<SessionKey>" + sessionKey + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<GetProviders xmlns=\"Wallet.Payment.WebService\">" + "<ProviderGroupId>" + groupId + "</ProviderGroupId>" + "</GetProviders>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Payment.WebService/GetProviders", "/10/PaymentService.asmx"), groupId);
        }
        final ListHolder providers = parseProviders(readStoredResponse(groupId), groupId, catalog);
        try {
            if (providers == null) {
                // The faulted reply is deleted before the retry; otherwise a cached call would
                // reread the same fault.
                deleteStore(groupId);
                AuthManager.refreshSession();
                fetchProviders(AuthManager.userAuth.sessionKey, groupId, catalog, useCache);
            }
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Favourites are not cached: each call posts and parses the reply straight from the stream.
     */
    public static void fetchFavouriteProviders(final String sessionKey, final ListHolder catalog) throws Exception {
        final ListHolder favouriteProviders = parseFavouriteProviders(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Payment.WebService\">" + "<SessionKey>" + sessionKey + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<GetFavouriteProviders xmlns=\"Wallet.Payment.WebService\" />" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Payment.WebService/GetFavouriteProviders", "/10/PaymentService.asmx"), catalog);
        try {
            if (favouriteProviders == null) {
                AuthManager.refreshSession();
                fetchFavouriteProviders(AuthManager.userAuth.sessionKey, catalog);
            }
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    public static void findProviders(final String sessionKey, final String searchString, final ListHolder catalog) throws Exception {
        // The search string is escaped, so a&b is sent as a&amp;b and cannot break the envelope
        // markup.
        final ListHolder findResult = parseFindResult(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Payment.WebService\">" + "<SessionKey>" + sessionKey + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<FindProvider xmlns=\"Wallet.Payment.WebService\">" + "<SearchString>" + escapeXml(searchString) + "</SearchString>" + "</FindProvider>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Payment.WebService/FindProvider", "/10/PaymentService.asmx"), catalog);
        try {
            if (findResult == null) {
                AuthManager.refreshSession();
                findProviders(AuthManager.userAuth.sessionKey, searchString, catalog);
            }
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * parseAddResult returns true on a fault, the opposite of the list parsers' null convention,
     * and true triggers the refresh and retry.
     */
    public static void addFavouriteProvider(final String sessionKey, final String providerId) throws Exception {
        try {
            if (parseAddResult(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Payment.WebService\">" + "<SessionKey>" + sessionKey + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<CreateFavouriteProvider xmlns=\"Wallet.Payment.WebService\">" + "<ProviderId>" + providerId + "</ProviderId>" + "</CreateFavouriteProvider>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Payment.WebService/CreateFavouriteProvider", "/10/PaymentService.asmx"))) {
                AuthManager.refreshSession();
                addFavouriteProvider(AuthManager.userAuth.sessionKey, providerId);
            }
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * On success the provider is also dropped from catalog's items; on a fault the session is
     * refreshed and the whole removal is posted again.
     */
    public static void removeFavouriteProvider(final String sessionKey, final String providerId, final ListHolder catalog) throws Exception {
        try {
            if (parseRemoveResult(ServiceTask.post("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "<soap:Header>" + "<SecurityHeader xmlns=\"Wallet.Payment.WebService\">" + "<SessionKey>" + sessionKey + "</SessionKey>" + "</SecurityHeader>" + "</soap:Header>" + "<soap:Body>" + "<DeleteFavouriteProvider xmlns=\"Wallet.Payment.WebService\">" + "<ProviderId>" + providerId + "</ProviderId>" + "</DeleteFavouriteProvider>" + "</soap:Body>" + "</soap:Envelope>", "Wallet.Payment.WebService/DeleteFavouriteProvider", "/10/PaymentService.asmx"), catalog, providerId)) {
                AuthManager.refreshSession();
                removeFavouriteProvider(AuthManager.userAuth.sessionKey, providerId, catalog);
            }
        }
        catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    private static boolean parseRemoveResult(final InputStreamReader inputStreamReader, final ListHolder catalog, final String providerId) throws Exception {
        XmlParser xmlParser;
        try {
            xmlParser = new XmlParser(inputStreamReader);
        }
        catch (XmlParseException ex) {
            throw new Exception(ex.getDetail());
        }
        catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        // Nothing is read from a success reply beyond the fault check.
        if (!TextUtil.checkSoapFault(xmlParser.parse().getChild("soap:Body"), "DeleteFavouriteProviderResponse")) {
            catalog.removeItem(providerId);
            return false;
        }
        return true;
    }

    /**
     * Returns false when the reply is not a fault and true when it is.
     */
    private static boolean parseAddResult(final InputStreamReader inputStreamReader) throws Exception {
        XmlParser xmlParser;
        try {
            xmlParser = new XmlParser(inputStreamReader);
        }
        catch (XmlParseException ex) {
            throw new Exception(ex.getDetail());
        }
        catch (Throwable e) {
            throw new Exception(e.getMessage());
        }
        final XmlElement root;
        if (!TextUtil.checkSoapFault((root = xmlParser.parse()).getChild("soap:Body"), "CreateFavouriteProviderResponse")) {
            root.getChild("soap:Body").getChild("CreateFavouriteProviderResponse").getChild("CreateFavouriteProviderResult");
            return false;
        }
        return true;
    }

    // Escapes XML markup characters in a value placed into a request body
    private static String escapeXml(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); ++i) {
            final char c = value.charAt(i);
            // Each of the five markup characters becomes its entity; for example a<b & "c" becomes
            // a&lt;b &amp; &quot;c&quot;.
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }
}
