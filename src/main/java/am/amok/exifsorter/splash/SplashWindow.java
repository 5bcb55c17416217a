/*
 * Shows the logo image in an on-top, system-modal shell centered on its monitor. It then blocks in
 * an event loop until a background timer closes the shell about two seconds later.
 */
package am.amok.exifsorter.splash;

import am.amok.exifsorter.image.UiUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * This class offers the SWT splash screen to the user.
 */
public class SplashWindow {

    private Shell shell;

    private Display display;

    public SplashWindow(final Display parentDisplay, final Image logoImage) {
        display = parentDisplay;

        // Create splash window
        this.shell = new Shell(parentDisplay, SWT.ON_TOP | SWT.SYSTEM_MODAL);
        this.shell.addListener(64, event -> event.doit = false);
        this.shell.setBackground(display.getSystemColor(SWT.COLOR_WHITE));

        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 1;
        gridLayout.marginWidth = 1;
        this.shell.setLayout(gridLayout);
        this.shell.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label labelImage = new Label(this.shell, SWT.NONE);
        labelImage.setImage(logoImage);

        // Sizes the shell to the image plus the one-pixel margins, which must happen before the
        // bounds are read for centering.
        shell.pack();

        Rectangle shellBounds = shell.getBounds();
        Rectangle monitorBounds = shell.getMonitor().getBounds();

        // Example: a 1920 by 1080 monitor and a 400 by 300 shell give x = 760 and y = 390.
        int x = (monitorBounds.width - shellBounds.width) / 2;
        int y = (monitorBounds.height - shellBounds.height) / 2;

        shell.setLocation(x, y);
    }

    public void run() {

        this.shell.open();

        // Close the splash screen after two seconds
        final ScheduledExecutorService scheduleExecutor = Executors.newSingleThreadScheduledExecutor();
        // The timer fires on its own thread and passes shell.close to UiUtils.runOnUiThread
        // instead of calling it directly. shutdown still lets the already scheduled task run, then
        // ends the executor thread.
        scheduleExecutor.schedule(() -> UiUtils.runOnUiThread(shell::close), 2000, TimeUnit.MILLISECONDS);
        scheduleExecutor.shutdown();

        // Pumps events until closing disposes the shell, sleeping while the queue is empty, so run
        // returns only after the splash is gone.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
