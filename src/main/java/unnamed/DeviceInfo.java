package unnamed;

/**
 * What the client tells the back end about the phone: its IMEI and platform as the device reports
 * them, and the screen size measured on a blank canvas.
 */
public final class DeviceInfo {
    public String imei;
    public String platform;
    public int resolutionX;
    public int resolutionY;

    public DeviceInfo() {
        // A vendor property; where the device does not define it, imei is null.
        this.imei = System.getProperty("com.nokia.mid.imei");
        this.platform = System.getProperty("microedition.platform");
        // A canvas reports the usable screen size, so one is made just to measure it.
        final BlankCanvas canvas = new BlankCanvas(this);
        this.resolutionX = canvas.getWidth();
        this.resolutionY = canvas.getHeight();
    }
}
