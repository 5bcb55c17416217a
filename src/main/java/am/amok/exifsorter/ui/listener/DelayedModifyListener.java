package am.amok.exifsorter.ui.listener;

import java.util.Timer;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Handles the modify event after it happens and does not continue to call one 
 * already within 300 milliseconds.
 */
public class DelayedModifyListener implements ModifyListener
{
    private int delayMillis = 300;
    Runnable action;
    Timer timer;
    boolean suppressed;

    public DelayedModifyListener(Runnable action)
    {
        this.action = action;
    }

    /**
     * Each change cancels the pending timer and starts a new one, so the action runs once, after
     * delayMillis of quiet. With a 300 ms delay, edits at 0, 100 and 200 ms run the action at
     * about 500 ms, on the Timer thread rather than the UI thread.
     */
    public void modifyText(ModifyEvent e)
    {
        if (!suppressed)
        {
            if (timer != null)
            {
                timer.cancel();
            }
            // A new Timer is needed because a cancelled Timer cannot schedule again.
            timer = new Timer();
            timer.schedule(new DelayedModifyTask(this, this), delayMillis);
        }
    }

    /**
     * Affects only timers scheduled after the call.
     */
    public void setDelayMillis(int milliseconds)
    {
        this.delayMillis = milliseconds;
    }
    
    /**
     * Executes the given runnable silently. Any modifications done by this
     * runnable will not trigger events.
     * 
     * @param runnable runnable to execute
     */
    public void runSuppressed(Runnable runnable)
    {
        try
        {
            suppressed = true;
            if (runnable != null)
            {
                runnable.run();
            }
        }
        finally
        {
            // Reset in finally, so an exception from the runnable does not leave events
            // suppressed.
            suppressed = false;
        }
    }
}
