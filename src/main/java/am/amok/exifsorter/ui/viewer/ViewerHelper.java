package am.amok.exifsorter.ui.viewer;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Wraps a selection listener so that selections made by the program itself can be kept from reaching it.
 */
public final class ViewerHelper implements ISelectionChangedListener {

    private final ISelectionChangedListener listener;

    /**
     * While true, events are dropped, not queued for later.
     */
    private boolean suppressed;

    private ViewerHelper(final ISelectionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * @param listener the listener to wrap
     * @return a helper passing selection events to the listener
     */
    public static ViewerHelper of(final ISelectionChangedListener listener) {
        return new ViewerHelper(listener);
    }

    @Override
    public void selectionChanged(final SelectionChangedEvent event) {
        if (!suppressed) {
            listener.selectionChanged(event);
        }
    }

    /**
     * Runs the runnable without passing the selection events it causes to the listener.
     *
     * @param runnable code to run
     */
    public void runWithoutEvents(final Runnable runnable) {
        // The earlier state is restored rather than false, so a nested call does not re-enable
        // events while the outer one still runs; finally restores it also when the runnable
        // throws.
        final boolean wasSuppressed = suppressed;
        suppressed = true;
        try {
            runnable.run();
        } finally {
            suppressed = wasSuppressed;
        }
    }
}
