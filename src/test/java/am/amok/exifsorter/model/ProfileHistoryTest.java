/*
 * Checks that ProfileHistory notices a change made in place on its current profile, and that
 * revertToSaved restores the value it had when set, HYPHEN being the default separator.
 */
package am.amok.exifsorter.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import am.amok.exifsorter.model.SettingsTypes.SortKey;

import org.junit.jupiter.api.Test;

class ProfileHistoryTest {

    @Test
    void seesChangeAndRevertsIt() {
        final ProfileHistory history = new ProfileHistory();
        history.setCurrent(Profile.createDefault());
        assertFalse(history.hasChanges());

        // The change goes through the returned profile, so hasChanges must compare against a saved
        // copy.
        history.getCurrent().orElseThrow().setSeparator(SortKey.UNDERSCORE);
        assertTrue(history.hasChanges());

        history.revertToSaved();
        assertFalse(history.hasChanges());
        assertEquals(SortKey.HYPHEN, history.getCurrent().orElseThrow().getSeparator());
    }
}
