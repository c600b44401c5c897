package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

/**
 * Progress screen that runs its task on its own thread when shown.
 */
public final class LoadingScreen extends ProgressScreen
{
    public BackgroundTask task;
    private Thread worker;
    private Displayable errorScreen;
    public StringItem statusItem;

    public LoadingScreen(final Display display) {
        super(display);
        this.task = null;
        this.worker = null;
        this.statusItem = null;
    }

    public final void setErrorScreen(final Displayable errorScreen) {
        this.errorScreen = errorScreen;
    }

    /**
     * A worker starts only if none is running, so repeated showNotify calls do not start a second
     * task. Without a task, an action is queued on the UI thread.
     */
    protected final void showNotify() {
        super.showNotify();
        if (this.task != null) {
            if (this.worker == null) {
                this.worker = new Thread(new TaskRunner(this, this.task));
                this.worker.start();
            }
        }
        else {
            this.getDisplay().callSerially(new ActionRunnable(this));
        }
    }

    static Displayable getErrorScreen(final LoadingScreen loadingScreen) {
        return loadingScreen.errorScreen;
    }

    /**
     * Lets the worker mark itself finished so a later showNotify can start a new run. The worker
     * argument is not used.
     */
    static Thread clearWorker(final LoadingScreen loadingScreen, final Thread worker) {
        return loadingScreen.worker = null;
    }
}
