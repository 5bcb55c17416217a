/*
 * Starts the real MainWindow from a configuration written beforehand, then checks from inside its
 * event loop that the title carries the version name and that the file table shows the configured
 * columns in the configured order. The MainWindow constructor blocks until its shell is gone, so
 * the check is queued on the display before construction. It records its outcome in atomics and
 * closes every shell, which lets the constructor return. Failures caught inside the loop are
 * rethrown afterwards on the test thread.
 */
package am.amok.exifsorter.ui.columns.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import am.amok.exifsorter.model.AppProperties;
import am.amok.exifsorter.model.tag.Column;
import am.amok.exifsorter.model.tag.ExifColumn;
import am.amok.exifsorter.model.tag.ExifTag;
import am.amok.exifsorter.model.tag.XmpColumn;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.profile.ProfileManager;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowTest {

    // a custom order, unlike the default columns
    private static final List<Column> COLUMNS = List.of(ExifColumn.EXIF_ISO_SPEED_RATING, ExifTag.ES_FILE_NAME, XmpColumn.XMP_RATING);

    @TempDir
    Path tempDir;

    private Display display;

    @BeforeEach
    void setUp() throws Exception {
        // the configuration file the program reads at start
        final AppProperties stored = new AppProperties(tempDir.resolve(AppConstants.CONFIG_FILE_NAME));
        // The splash and the version check are switched off, so start-up leaves the main window as
        // the shell to inspect.
        stored.setColumns(COLUMNS);
        stored.setShowSplash(false);
        stored.setCheckVersion(false);
        // The file is saved before ProfileManager is created, because getInstance(tempDir) reads
        // the configuration from this same folder.
        stored.save();
        ProfileManager.reset();
        ProfileManager.getInstance(tempDir);
        // Display.getDefault creates a display on this thread when none exists; tearDown disposes
        // it so each test starts afresh.
        display = Display.getDefault();
    }

    @AfterEach
    void tearDown() {
        display.dispose();
        ProfileManager.reset();
    }

    @Test
    void startOpensMainWindowWithVersionAndConfiguredColumns() {
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final AtomicBoolean checked = new AtomicBoolean();
        // the constructor runs the event loop until the shell is gone: check and close from inside it
        final Runnable check = () -> {
            try {
                // Takes the first shell that is both undisposed and visible, so hidden or closed
                // shells are never inspected as the window.
                final Shell shell = Arrays.stream(display.getShells()).filter(s -> !s.isDisposed() && s.isVisible()).findFirst().orElse(null);
                assertNotNull(shell, "no open shell");
                assertTrue(shell.getText().contains(AppConstants.VERSION_NAME), shell.getText());
                final Table table = findTable(shell);
                assertNotNull(table, "no file table");
                // getColumnOrder gives the order on screen, which can differ from creation order,
                // so labels are read through it instead of by plain index.
                final List<String> shown = IntStream.of(table.getColumnOrder())
                        .mapToObj(i -> table.getColumn(i).getText())
                        .collect(Collectors.toList());
                final List<String> configured = ProfileManager.getDefaultInstance().getConfig().getColumns().stream()
                        .map(Column::getLabel)
                        .collect(Collectors.toList());
                // The loaded configuration is compared with the saved columns first, so a wrong
                // table can be told apart from a configuration that was read wrongly.
                assertEquals(COLUMNS.stream().map(Column::getLabel).collect(Collectors.toList()), configured);
                assertEquals(configured, shown);
                checked.set(true);
            } catch (Throwable t) {
                failure.set(t);
            } finally {
                // Every shell is closed in finally, even after a failure, because that is what
                // ends the constructor's event loop; without it the test would hang.
                Arrays.stream(display.getShells()).filter(s -> !s.isDisposed()).forEach(Shell::close);
            }
        };
        // the timer starts once the window's event loop runs; the check then queues behind the posted updates
        display.asyncExec(() -> display.timerExec(500, () -> display.asyncExec(check)));

        // Blocks here until the queued check has closed the shells.
        new MainWindow(display);

        // An Error, which includes failed assertions, is rethrown as it is so JUnit reports the
        // original message; any other Throwable is wrapped.
        if (failure.get() instanceof Error) {
            throw (Error) failure.get();
        }
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
        // If the constructor returned before the queued check ran, nothing was verified, and this
        // assertion catches that.
        assertTrue(checked.get(), "checks did not run");
    }

    /**
     * Searches nested composites depth first and returns the first Table it finds, or null when
     * there is none.
     */
    private static Table findTable(final Composite parent) {
        for (final Control child : parent.getChildren()) {
            if (child instanceof Table) {
                return (Table) child;
            }
            if (child instanceof Composite) {
                final Table table = findTable((Composite) child);
                if (table != null) {
                    return table;
                }
            }
        }
        return null;
    }
}
