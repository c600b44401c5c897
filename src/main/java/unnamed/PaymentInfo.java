/*
 * A name-value pair plus three static helpers that map status strings to icons loaded from
 * resource images. Each helper tests fixed groups of statuses in turn and loads ok, bad or unknown
 * images. A status outside the lists returns null, and a failed image load prints its trace and
 * also leaves null.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class PaymentInfo {
    public String name;

    public String value;

    public PaymentInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public PaymentInfo() {
    }

    /**
     * status must not be null, since equals is called on it; Accepted or Paid give ok.png, seven
     * failure states bad.png, six in-progress states unknown.png.
     */
    public static Image getPaymentStatusIcon(String status) {
        Image icon = null;
        // The three lists share no status, so at most one image is loaded per call.
        if (status.equals("Accepted") || status.equals("Paid")) {
            try {
                // Each call creates a new Image from the resource; nothing is cached between
                // calls.
                icon = Image.createImage("/ok.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (status.equals("Canceled") || status.equals("PayError") || status.equals("CheckError") || status.equals("ProcessError") || status.equals("Blocked") || status.equals("Expired") || status.equals("Rejected")) {
            try {
                icon = Image.createImage("/bad.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (status.equals("Created") || status.equals("Paying") || status.equals("Checking") || status.equals("Updated") || status.equals("Received") || status.equals("Processing")) {
            try {
                icon = Image.createImage("/unknown.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return icon;
    }

    /**
     * Sent gives ok.png, Undelivered or ProcessError bad.png, ServerSent or Processing
     * unknown.png; any other status gives null.
     */
    public static Image getSentStatusIcon(String status) {
        Image icon = null;
        if (status.equals("Sent")) {
            try {
                icon = Image.createImage("/ok.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (status.equals("Undelivered") || status.equals("ProcessError")) {
            try {
                icon = Image.createImage("/bad.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (status.equals("ServerSent") || status.equals("Processing")) {
            try {
                icon = Image.createImage("/unknown.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return icon;
    }

    /**
     * Completed gives ok.png and Aborted bad.png; the strings in the third test must match exactly
     * to give unknown.png.
     */
    public static Image getOrderStatusIcon(String status) {
        Image icon = null;
        if (status.equals("Completed")) {
            try {
                icon = Image.createImage("/ok.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (status.equals("Aborted")) {
            try {
                icon = Image.createImage("/bad.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (status.equals("Active ") || status.equals("Created")) {
            try {
                icon = Image.createImage("/unknown.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return icon;
    }
}
