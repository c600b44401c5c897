package backend;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** One SOAP call as the app sends it: the operation's element, its session key and culture. */
public final class Call {
    public final String operation;
    public final String namespace;
    public final Element element;
    public final String sessionKey;
    public final String culture;

    private Call(Element element, String sessionKey, String culture) {
        this.element = element;
        this.operation = element.getLocalName();
        this.namespace = element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
        this.sessionKey = sessionKey;
        this.culture = culture;
    }

    /** Parses a request envelope; an inner call of a batch passes the batch's session key. */
    static Call parse(String body, String outerKey) throws Fault {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            int end = body.indexOf("</soap:Envelope>");
            String xml = end < 0 ? body : body.substring(0, end + "</soap:Envelope>".length());
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new Fault("BAD_REQUEST", "Malformed request: " + e.getMessage());
        }
        Element root = document.getDocumentElement();
        Element header = child(root, "Header");
        Element soapBody = child(root, "Body");
        if (soapBody == null || firstElement(soapBody) == null) {
            throw new Fault("BAD_REQUEST", "No operation in the request");
        }
        String key = header == null ? null : textOf(find(header, "SessionKey"));
        String culture = null;
        if (header != null) {
            for (Element param : findAll(header, "Param")) {
                if ("CultureId".equals(param.getAttribute("Name"))) {
                    culture = param.getAttribute("Value");
                }
            }
        }
        return new Call(firstElement(soapBody), key != null ? key : outerKey, culture);
    }

    /** The calls inside a MultipleMethodCall, each with this call's session key. */
    List<Call> innerCalls() {
        List<Call> calls = new ArrayList<>();
        for (Element methodCall : findAll(element, "MethodCall")) {
            Element inner = firstElement(methodCall);
            if (inner != null) {
                calls.add(new Call(inner, sessionKey, culture));
            }
        }
        return calls;
    }

    /** The signed-in user of this call's session key, or the session fault the app recovers from. */
    public State.User user() throws Fault {
        return State.userForKey(sessionKey);
    }

    /** The text of the first element of that name in the operation, or null. */
    public String text(String name) {
        return textOf(find(element, name));
    }

    /** The text of a required element; a missing or empty one is a fault. */
    public String required(String name) throws Fault {
        String value = text(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Fault("MISSING_" + name.toUpperCase(), name + " is required");
        }
        return value.trim();
    }

    public int number(String name, int fallback) {
        try {
            return Integer.parseInt(text(name).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The Value of the Param with that Name, in any Params list of the operation. */
    public String param(String name) {
        for (Element param : findAll(element, "Param")) {
            if (name.equals(param.getAttribute("Name"))) {
                return param.getAttribute("Value");
            }
        }
        return null;
    }

    public Element find(String name) {
        return find(element, name);
    }

    public List<Element> findAll(String name) {
        return findAll(element, name);
    }

    static Element find(Element parent, String localName) {
        List<Element> all = findAll(parent, localName);
        return all.isEmpty() ? null : all.get(0);
    }

    static List<Element> findAll(Element parent, String localName) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    static String textOf(Element element) {
        return element == null ? null : element.getTextContent();
    }

    private static Element child(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    /** Escapes a value for element text or an attribute of a reply. */
    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An element with escaped text: tag("Code", "643") gives &lt;Code&gt;643&lt;/Code&gt;. */
    public static String tag(String name, Object value) {
        return "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
    }
}
