package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the wallet back end, which cannot be had here: a small SOAP 1.1 server over HTTP
 * that keeps its state in memory (State) and answers each operation from it. Each part of the
 * back end registers its operations from its own class; the captcha images it draws are served
 * under /captcha/.
 */
public final class WalletServer {

    /** One SOAP operation: reads the call and returns the inner XML of the Result element. */
    public interface Operation {
        String handle(Call call) throws Fault;
    }

    private static final Map<String, Operation> OPERATIONS = new HashMap<>();

    static {
        SecurityOps.register();
        BalanceOps.register();
        InvoiceOps.register();
        TransferOps.register();
        PaymentOps.register();
        ContactOps.register();
        ProfileOps.register();
        SmsOps.register();
        CallOps.register();
    }

    private static int currentPort;
    private final HttpServer http;

    public WalletServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
    }

    public static void register(String operation, Operation handler) {
        OPERATIONS.put(operation, handler);
    }

    public void start() {
        http.start();
        currentPort = port();
    }

    /** The port of the server that runs now, for the URLs that replies carry. */
    static int currentPort() {
        return currentPort;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address the app is pointed at (its wallet.url setting). */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public static void main(String[] args) throws IOException {
        WalletServer server = new WalletServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Wallet stand-in listening on " + server.url());
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/captcha/")) {
                String id = path.substring("/captcha/".length()).replace(".png", "");
                send(exchange, 200, "image/png", png(State.captchaCode(id)));
                return;
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String reply;
            try {
                reply = dispatch(Call.parse(body, null));
            } catch (Fault fault) {
                // The app reads a fault's body under 200 as under 500, and MicroEmulator's HTTP
                // connection cannot read the body of a 500.
                reply = fault.toXml();
            }
            // SOAP 1.1 over HTTP answers a fault with status 500. This stub sends every reply,
            // faults included, with status 200.
            send(exchange, 200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs one call and wraps its result in the response envelope. */
    static String dispatch(Call call) throws Fault {
        return envelope(respond(call));
    }

    /** The OpResponse element of one call, as MultipleMethodCall also uses it. */
    static String respond(Call call) throws Fault {
        Operation operation = OPERATIONS.get(call.operation);
        if (operation == null) {
            throw new Fault("soap:Client", "UNKNOWN_OPERATION", "Unknown operation " + call.operation);
        }
        String result = operation.handle(call);
        String op = call.operation;
        String response = "<" + op + "Response xmlns=\"" + call.namespace + "\">";
        if (result != null) {
            // a result that starts with a space begins with the Result element's own attributes,
            // up to its first child element
            int children = result.startsWith(" ") && result.indexOf('<') > 0 ? result.indexOf('<') : result.startsWith(" ") ? result.length() : 0;
            response += "<" + op + "Result" + (result.startsWith(" ") ? result.substring(0, children) : "") + ">"
                    + result.substring(children) + "</" + op + "Result>";
        }
        return response + "</" + op + "Response>";
    }

    static String envelope(String body) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Draws the captcha's code as a PNG. */
    private static byte[] png(String code) throws IOException {
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.BLACK);
        g.drawString(code == null ? "?" : code, 20, 25);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
