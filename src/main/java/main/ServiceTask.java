/*
 * Holds the HTTP transport for the other services plus one task that changes the account's native
 * currency. run sets the currency for the session and shows the balance form built from the
 * updated account. post sends a SOAP request to a configurable base URL plus a path. It reads the
 * whole reply into memory, closes the connection and returns a reader over the buffered text.
 * fetchImage loads and decodes an image from a URL with a plain GET.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import unnamed.AuthManager;
import unnamed.InterruptibleAction;
import unnamed.Session;
import unnamed.TrafficCounter;

public class ServiceTask implements InterruptibleAction {

    private String currencyId;
    private W1Midlet midlet;

    ServiceTask(W1Midlet midlet, String currencyId) {
        this.midlet = midlet;
        this.currencyId = currencyId;
    }

    /**
     * The balance form is built from Session.account after setNativeCurrency returns, so it
     * reflects the new currency.
     */
    public final void run() throws Exception {
        W1Midlet.getWaitScreen(midlet).setProgress(30);
        Session.setNativeCurrency(AuthManager.userAuth.sessionKey, currencyId);
        W1Midlet.getWaitScreen(midlet).finish(W1Midlet.createBalanceForm(midlet,Session.account));
    }

    /**
     * The static helpers need no instance state, so this constructor leaves both fields unset.
     */
    public ServiceTask() {

    }


    // Sends a SOAP request and returns the buffered response as a UTF-8 reader
    public static InputStreamReader post(String request, String soapAction, String path) throws Exception {
        HttpConnection connection = null;
        OutputStreamWriter outputStreamWriter = null;
        InputStreamReader inputStreamReader = null;
        StringBuffer buf = new StringBuffer();
        // The base URL comes from the wallet.url system property when it is defined, otherwise
        // from the built-in default; path is appended directly with no separator added.
        String url = System.getProperty("wallet.url", "https://services.paygate.example") + path;
        try {
            try {
                try {
                    connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                } catch (Throwable e) {
                    throw new Exception("Create connection error [" + e.getMessage() + "]");
                }
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("SOAPAction", soapAction);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8 ");
                connection.setRequestProperty("Accept", "text/xml");
                // Content-Length must be in UTF-8 bytes, not characters: a body with one "é" is 1
                // char but 2 bytes, so request.length() would undercount.
                int length = request.getBytes("UTF-8").length;
                connection.setRequestProperty("Content-Length", String.valueOf(length));
                try {
                    outputStreamWriter = new OutputStreamWriter(connection.openOutputStream(), "UTF-8");
                    outputStreamWriter.write(request);
                    outputStreamWriter.close();
                } catch (Throwable e) {
                    throw new Exception("Send request error  [" + e.getMessage() + "]");
                } finally {
                    outputStreamWriter.close();
                    outputStreamWriter = null;
                }
                int respCode = 0;
                try {
                    respCode = connection.getResponseCode();
                } catch (Throwable e) {
                    throw new Exception("Receive response error [" + e.getMessage() + "]");
                }

                // Request and response sizes are recorded for traffic accounting; a reply without
                // a content-length header counts as 0 bytes.
                TrafficCounter.addTraffic(length, connection.getHeaderFieldInt("content-length", 0));

                // Codes 100, 200 and 500 are all read as a body. Under SOAP 1.1 a fault is
                // returned with status 500, so the caller gets the fault XML to parse. Any other
                // code closes the connection and throws with the code in the message.
                if (respCode != 100 & respCode != HttpConnection.HTTP_OK & respCode != HttpConnection.HTTP_INTERNAL_ERROR) {
                    if (connection != null) {
                        connection.close();
                    }
                    throw new Exception("Connection error! Response code = " + respCode);

                } else {
                    try {
                        inputStreamReader = new InputStreamReader(connection.openInputStream());
                        int c;
                        while ((c = inputStreamReader.read()) != -1) {
                            buf.append((char) c);
                        }
                    } catch (Throwable e) {
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                        if (connection != null) {
                            connection.close();
                        }
                        throw new Exception("Read response error [" + e.getMessage() + "]");
                    }
                }
            } catch (Throwable e) {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (connection != null) {
                    connection.close();
                }

                // Each inner failure is wrapped once more here. For example, a failed open reaches
                // the caller as "General connection error [Create connection error [...]]".
                throw new Exception("General connection error [" + e.getMessage() + "]");
            }
        } catch (Throwable e) {
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
            }
            if (inputStreamReader != null) {
                inputStreamReader.close();
            }
            if (connection != null) {
                connection.close();
            }
            // Only closes the resources still open and rethrows, so the wrapped message from above
            // is kept unchanged.
            throw e;
        }

        inputStreamReader.close();
        if (connection != null) {
            connection.close();
        }

        // The response is kept in memory as a byte stream, so the returned reader stays usable
        // after the connection is closed.
        InputStream stream = new ByteArrayInputStream(buf.toString().getBytes());
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

        return reader;
    }

    /**
     * The getResponseCode call makes the GET go out before the body is opened. The stream is
     * closed after decoding, and any failure comes back as an Exception whose message begins
     * "General connection error".
     */
    public static Image fetchImage(String url) throws Exception {
        HttpConnection connection = null;

        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            connection.getResponseCode();
            InputStream stream = connection.openInputStream();
            try {
                return Image.createImage(stream);
            } finally {
                stream.close();
            }
        } catch (Throwable e) {
            throw new Exception("General connection error " + e.getMessage());
        } finally {
            connection.close();
        }
    }
}
