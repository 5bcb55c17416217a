/*
 * Checks that CharacterWhitelistFilter refuses each forbidden file-name character of every
 * OperatingSystem and lets pattern characters and editing keys through. Each character is sent as
 * a synthetic VerifyEvent, and its doit flag, set to true beforehand, shows whether the filter
 * vetoed it.
 */
package am.amok.exifsorter.ui.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import am.amok.exifsorter.rename.OperatingSystem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CharacterWhitelistFilterTest {

    private Display ownDisplay;

    private Shell shell;

    @BeforeEach
    void setUp() {
        // A VerifyEvent needs a widget as its source, so a display and a shell are needed
        Display display = Display.getCurrent();
        // A display already present on this thread is reused and left alive; only a display
        // created here is disposed in tearDown.
        if (display == null) {
            ownDisplay = new Display();
            display = ownDisplay;
        }
        shell = new Shell(display);
    }

    @AfterEach
    void tearDown() {
        shell.dispose();
        if (ownDisplay != null) {
            ownDisplay.dispose();
        }
    }

    @Test
    void forbiddenCharactersAreRefused() {
        // The filter built without an OperatingSystem is checked only against the slash.
        assertFalse(accepts(new CharacterWhitelistFilter(), '/'));
        for (final OperatingSystem os : OperatingSystem.values()) {
            final CharacterWhitelistFilter filter = new CharacterWhitelistFilter(os);
            for (final char forbidden : os.getForbiddenCharacters()) {
                assertFalse(accepts(filter, forbidden), os + " must refuse " + forbidden);
            }
            // pattern characters, and editing keys (arrow keys carry no character) pass
            for (final char allowed : new char[]{'a', '0', '%', '_', '-', '.', ' ', SWT.BS, SWT.DEL, '\0'}) {
                // The character is printed as an int so that control characters such as backspace
                // stay readable in a failure message.
                assertTrue(accepts(filter, allowed), os + " must accept " + (int) allowed);
            }
        }
    }

    /**
     * Builds the event as if the shell had sent it, with doit preset to true, so the filter's
     * verdict is whatever doit holds after verifyKey returns.
     */
    private boolean accepts(CharacterWhitelistFilter filter, char character) {
        final Event event = new Event();
        event.widget = shell;
        event.display = shell.getDisplay();
        event.character = character;
        event.doit = true;
        final VerifyEvent verifyEvent = new VerifyEvent(event);
        filter.verifyKey(verifyEvent);
        return verifyEvent.doit;
    }
}
