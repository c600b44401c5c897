package backend;

/** A SOAP fault, answered with the code and message in its detail. */
public final class Fault extends Exception {
    final String faultCode;
    final String code;

    public Fault(String faultCode, String code, String message) {
        super(message);
        this.faultCode = faultCode;
        this.code = code;
    }

    /** A fault that the caller caused, such as a wrong value. */
    public Fault(String code, String message) {
        this("soap:Client", code, message);
    }

    String toXml() {
        String message = Call.escape(getMessage());
        return WalletServer.envelope("<soap:Fault><faultcode>" + faultCode + "</faultcode><faultstring>" + message
                + "</faultstring><detail><code>" + code + "</code><message>" + message + "</message></detail></soap:Fault>");
    }
}
