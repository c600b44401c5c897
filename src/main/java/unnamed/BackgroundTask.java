/*
 * Runs an InterruptibleAction on whatever thread calls run() and stores any Throwable it raises,
 * so callers can poll hasError() and getErrorMessage() afterwards.
 */
package unnamed;

public class BackgroundTask implements Runnable
{
    private Throwable error;

    public boolean hasError()
    {
        if (error != null)
        {
            return true;
        }
        return false;
    }

    public String getErrorMessage()
    {
        if (error != null)
        {
            return error.getMessage();
        }
        else
        {
            return null;
        }
    }

    private InterruptibleAction task;

    public void setTask(InterruptibleAction task)
    {
        this.error = null;
        this.task = task;
    }

    public void run()
    {
        // Cleared first so that an error from an earlier run does not outlive a later successful
        // one.
        this.error = null;

        if (this.task != null)
        {
            try
            {
                task.run();
            }
            catch (Throwable e)
            {
                this.error = e;
            }
        }
    }
}
