/*
 * Each listener is bound to one window and one copy mode. When its radio button is selected, it
 * sets that mode on the window's current profile, if there is one, and refreshes the UI.
 */
package am.amok.exifsorter.ui.viewer;

import am.amok.exifsorter.model.SettingsTypes.OperationMode;
import am.amok.exifsorter.ui.columns.table.MainWindow;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Sets the copy mode of the current profile when its radio button becomes selected.
 */
public final class ModeSelectionListener extends SelectionAdapter {

    private final MainWindow window;

    private final OperationMode mode;

    public ModeSelectionListener(final MainWindow window, final OperationMode mode) {
        this.window = window;
        this.mode = mode;
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {
        // SWT also sends a selection event to the radio button being deselected; this check keeps
        // that button from setting its mode.
        if (((Button) event.widget).getSelection()) {
            window.currentProfile().ifPresent(profile -> profile.setCopyMode(mode));
            // The UI is refreshed even when there is no current profile.
            window.updateUi();
        }
    }
}
