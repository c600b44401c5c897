package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

/**
 * Progress screen that runs the listener's task on its own thread when shown.
 */
public final class LoadingScreen extends ProgressScreen
{
    public BackgroundTask listener;
    private Thread worker;
    private Displayable displayable;
    public StringItem statusItem;

    public LoadingScreen(final Display display) {
        super(display);
        this.listener = null;
        this.worker = null;
        this.statusItem = null;
    }

    public final void setErrorScreen(final Displayable displayable) {
        this.displayable = displayable;
    }

    /**
     * A worker starts only if none is running, so repeated showNotify calls do not start a second
     * task. Without a listener, an action is queued on the UI thread.
     */
    protected final void showNotify() {
        super.showNotify();
        if (this.listener != null) {
            if (this.worker == null) {
                (this.worker = new Thread(new TaskRunner(this, this.listener))).start();
            }
        }
        else {
            this.getDisplay().callSerially(new ActionRunnable(this));
        }
    }

    static Displayable getDisplayable(final LoadingScreen loadingScreen) {
        return loadingScreen.displayable;
    }

    /**
     * Lets the worker mark itself finished so a later showNotify can start a new run. The worker
     * argument is not used.
     */
    static Thread clearWorker(final LoadingScreen loadingScreen, final Thread worker) {
        return loadingScreen.worker = null;
    }
}
