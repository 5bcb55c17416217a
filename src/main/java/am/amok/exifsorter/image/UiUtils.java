package am.amok.exifsorter.image;

import am.amok.exifsorter.profile.AppConstants;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import lombok.SneakyThrows;

/**
 * Static helpers for the SWT user interface: scaling, running code on the UI thread and simple dialogs.
 */
public final class UiUtils {

    private static final Logger LOG = LogManager.getLogger(UiUtils.class);

    /**
     * 100 means no scaling until setZoom is called.
     */
    private static int zoom = 100;

    private UiUtils() {
        // no public constructor for static helper class
    }

    /**
     * Sets the zoom of the monitor in percent, used by {@link #scale(int)}.
     *
     * @param monitorZoom zoom in percent
     */
    public static void setZoom(final int monitorZoom) {
        zoom = monitorZoom;
    }

    /**
     * Scales a size in pixels by the monitor zoom.
     *
     * @param size size at 100 %
     * @return the scaled size
     */
    public static int scale(final int size) {
        // Multiplying before dividing keeps precision, and the result is truncated. For example,
        // 15 at 125 % gives 1875 / 100 = 18.
        return size * zoom / 100;
    }

    /**
     * Runs the runnable on the UI thread later and returns at once.
     *
     * @param runnable code to run
     */
    public static void runOnUiThread(final Runnable runnable) {
        // Safe to call from any thread, because asyncExec only queues the runnable.
        Display.getDefault().asyncExec(runnable);
    }

    /**
     * Runs the runnable on the UI thread and waits until it is done.
     *
     * @param runnable code to run
     */
    public static void runInUi(final Runnable runnable) {
        // When called on the UI thread, syncExec runs the runnable at once. From other threads it
        // blocks until the UI thread has run it.
        Display.getDefault().syncExec(runnable);
    }

    /**
     * Calls the callable on the UI thread and waits for its result.
     *
     * @param callable code to call
     * @param <T>      type of the result
     * @return the result of the callable
     */
    @SneakyThrows
    public static <T> T callOnUiThread(final Callable<T> callable) {
        // The references carry the result and the exception out of the lambda, which has already
        // finished when runInUi returns.
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Exception> error = new AtomicReference<>();
        runInUi(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            // Rethrows the callable's own exception on the calling thread. @SneakyThrows lets
            // checked ones through undeclared.
            throw error.get();
        }
        return result.get();
    }

    /**
     * Centers the shell over its parent.
     *
     * @param parent the parent shell
     * @param shell  the shell to move
     */
    public static void centerShell(final Shell parent, final Shell shell) {
        // Without a parent, the shell is centered on its own monitor.
        final Rectangle parentBounds = parent == null ? shell.getMonitor().getBounds() : parent.getBounds();
        final Rectangle bounds = shell.getBounds();
        // A shell larger than its parent gets negative offsets. For example, a parent at (100, 50)
        // sized 800 x 600 and a shell of 400 x 300 give (300, 200).
        shell.setLocation(parentBounds.x + (parentBounds.width - bounds.width) / 2,
                parentBounds.y + (parentBounds.height - bounds.height) / 2);
    }

    /**
     * Shows the message of the exception (or of its first cause that has one) in an error dialog. Can be called
     * from any thread and without a shell.
     *
     * @param shell     the parent shell or null
     * @param throwable the exception
     */
    public static void showException(final Shell shell, final Throwable throwable) {
        Throwable cause = throwable;
        // Walks the cause chain to the first message. It stops at the last cause even if that one
        // has no message either.
        while (cause.getMessage() == null && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // toString names at least the exception class when no message exists.
        showMessageBox(shell, SWT.ICON_ERROR, cause.getMessage() == null ? cause.toString() : cause.getMessage());
    }

    /**
     * Shows an information dialog.
     *
     * @param shell   the parent shell
     * @param message the message
     */
    public static void showInfoDialog(final Shell shell, final String message) {
        showMessageBox(shell, SWT.ICON_INFORMATION, message);
    }

    /**
     * Shows an error dialog.
     *
     * @param shell   the parent shell
     * @param message the message
     */
    public static void showErrorDialog(final Shell shell, final String message) {
        showMessageBox(shell, SWT.ICON_ERROR, message);
    }

    /**
     * Opens the URI in the default browser.
     *
     * @param uri the URI to open
     */
    public static void openUri(final URI uri) {
        LOG.debug("Opening {}", uri);
        runInUi(() -> {
            // Program.launch returns false when no program is registered for the URI.
            if (!Program.launch(uri.toString())) {
                LOG.warn("No program could open {}", uri);
            }
        });
    }

    /**
     * Opens a message box on the UI thread: at once when called there, else later, so that a waiting UI thread
     * cannot block the caller.
     */
    private static void showMessageBox(final Shell shell, final int style, final String message) {
        final Display display = Display.getDefault();
        final Runnable open = () -> {
            final boolean hasParent = shell != null && !shell.isDisposed();
            // Without a live parent, a temporary shell is created and disposed in finally once the
            // box is closed.
            final Shell parent = hasParent ? shell : new Shell(display);
            try {
                final MessageBox messageBox = new MessageBox(parent, style | SWT.OK);
                messageBox.setText(AppConstants.APP_NAME);
                messageBox.setMessage(message);
                // Blocks until the user dismisses the box.
                messageBox.open();
            } finally {
                if (!hasParent) {
                    parent.dispose();
                }
            }
        };
        if (display.getThread() == Thread.currentThread()) {
            open.run();
        } else {
            display.asyncExec(open);
        }
    }
}
