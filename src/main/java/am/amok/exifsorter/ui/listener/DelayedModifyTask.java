package am.amok.exifsorter.ui.listener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Task scheduled to call run after a period of time, and if no more events 
 * call this task within the period then it runs the action, otherwise it
 * goes away.
 * 
 */
final class DelayedModifyTask extends TimerTask
{
    private DelayedModifyListener ownerRef;
    private final Timer timer;

    final DelayedModifyListener owner;

    public DelayedModifyTask(DelayedModifyListener owner, DelayedModifyListener ownerRef)
    {
        super();
        this.owner = owner;
        this.ownerRef = ownerRef;
        // modifyText assigns the timer before creating this task, so this is the Timer that runs
        // it.
        this.timer = ownerRef.timer;
    }

    @Override
    public void run()
    {
        ownerRef.action.run();
        // Cancelling after the single run ends the Timer's background thread.
        timer.cancel();
    }
}
