/*
 * Checks that the profile-name validator returns the localized reason for a rejected name and null
 * for an accepted one. The manager it checks against already holds a profile called Holiday.
 */
package am.amok.exifsorter.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import am.amok.exifsorter.model.Profile;
import am.amok.exifsorter.profile.ProfileManager;
import am.amok.exifsorter.resources.Messages;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileNameValidatorTest {

    @TempDir
    Path tempDir;

    private ProfileManager manager;

    @BeforeEach
    void setUp() {
        // Reset before getInstance so the singleton is rebuilt on this test's temporary folder
        // instead of being reused from an earlier test.
        ProfileManager.reset();
        manager = ProfileManager.getInstance(tempDir);
        manager.addProfile(new Profile("Holiday"));
    }

    @AfterEach
    void tearDown() {
        ProfileManager.reset();
    }

    @Test
    void refusesTakenAndShortNames() {
        final ProfileNameValidator validator = new ProfileNameValidator(manager);
        assertEquals(Messages.getString("ProfileName.label.profileAlreadyExists"), validator.isValid("Holiday"));
        // Two characters fail the length rule while three pass, so the shortest accepted name here
        // has three characters.
        assertEquals(Messages.getString("ProfileName.label.profileNameLength"), validator.isValid("ab"));
        assertNull(validator.isValid("abc"));
        // renaming a profile may keep its own name
        assertNull(new ProfileNameValidator("Holiday", manager).isValid("Holiday"));
    }
}
