/*
 * Starts the SWT user interface. The constructor creates the Display and installs a handler for
 * uncaught exceptions. start then reads the configuration through the default ProfileManager,
 * optionally shows the splash screen, and opens the main window on the same display. When the main
 * window returns or throws, the display is closed and registered icons are disposed.
 */
package am.amok.exifsorter.splash;

import am.amok.exifsorter.exception.SorterRuntimeException;
import am.amok.exifsorter.image.IconRegistry;
import am.amok.exifsorter.image.UiUtils;
import am.amok.exifsorter.profile.ProfileManager;
import am.amok.exifsorter.model.AppProperties;
import am.amok.exifsorter.ui.columns.table.MainWindow;

import java.io.InputStream;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ApplicationStarter {

    private static final Logger LOG = LogManager.getLogger(ApplicationStarter.class);

    private final Display display;

    public ApplicationStarter() {
        display = new Display();
        // Covers every thread without its own handler, so uncaught errors are logged and shown in
        // a dialog.
        Thread.setDefaultUncaughtExceptionHandler(createUncaughtHandler());
    }

    public void start() {

        AppProperties appProperties = ProfileManager.getDefaultInstance().getConfig();
        try {

            if (appProperties.isShowSplash()) {
                showSplash();
            }

            new MainWindow(display);
        } finally {
            display.close();
            IconRegistry.getInstance().dispose();
        }
    }

    /**
     * Lets the IOException from closing the image stream escape without a throws clause.
     */
    @SneakyThrows
    private void showSplash() {

        LOG.debug("Displaying the splash screen");

        // Create splash window
        Image image;
        try (InputStream in = this.getClass().getResourceAsStream("/am/amok/exifsorter/ui/images/exiflogo.png")) {
            image = new Image(display, in);
        }

        try {
            SplashWindow splashWindow = new SplashWindow(display, image);
            splashWindow.run();

        } finally {
            // The SWT image holds native resources, so it is released even when the splash window
            // fails.
            image.dispose();
        }
    }

    private Thread.UncaughtExceptionHandler createUncaughtHandler() {
        return (thread, throwable) -> {
            // Walk down to the first cause that carries a message
            Throwable ultimateCause = throwable;
            // Stops at the first throwable with a message; a message-less wrapper around an
            // exception that has one yields the inner exception.
            while (ultimateCause != null && ultimateCause.getMessage() == null) {
                ultimateCause = ultimateCause.getCause();
            }

            // Reached only when no throwable in the chain has a message.
            if (ultimateCause == null) {
                ultimateCause = new SorterRuntimeException("There was an error. Please see the logs for details.");
            }

            LOG.error("Uncaught error", ultimateCause);
            UiUtils.showException(null, ultimateCause);
        };
    }
}
