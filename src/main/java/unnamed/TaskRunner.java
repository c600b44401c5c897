package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Runs a loading screen's task on the worker thread, then, in the display's queue so that it
 * follows the wait screen's own showing, shows the task's next screen, or an alert with the
 * task's error in front of the screen set for errors.
 */
final class TaskRunner implements Runnable
{
    private final LoadingScreen screen;
    private final BackgroundTask task;
    private boolean finished;

    TaskRunner(final LoadingScreen screen, final BackgroundTask task)
    {
        this.screen = screen;
        this.task = task;
    }

    public final void run()
    {
        // Each runner runs twice: first on the worker thread, then again from callSerially on the
        // display's thread.
        if (!this.finished)
        {
            this.task.run();
            LoadingScreen.clearWorker(this.screen, Thread.currentThread());
            // Set before callSerially so the second run takes the showing branch.
            this.finished = true;
            this.screen.getDisplay().callSerially(this);
        }
        else if (this.task.hasError())
        {
            final Alert alert = new Alert(Localization.translate("Error"), this.task.getErrorMessage(), null, AlertType.ERROR);
            // The alert stays until the user dismisses it.
            alert.setTimeout(Alert.FOREVER);
            ProgressScreen.setCurrentScreen(this.screen.getDisplay(), alert, LoadingScreen.getErrorScreen(this.screen));
        }
        else
        {
            this.screen.showNextScreen();
        }
    }
}
