/*
 * Covers ProfileManager's profile list. It checks saving to the manager's folder and reading back
 * through a new instance, how the default marker is assigned and handed on, and what happens when
 * the profiles file cannot be parsed. Each test resets the singleton before and after, so
 * getInstance on tempDir reads that folder afresh.
 */
package am.amok.exifsorter.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import am.amok.exifsorter.exception.ProcessingException;
import am.amok.exifsorter.model.Profile;
import am.amok.exifsorter.model.SettingsTypes.OperationMode;
import am.amok.exifsorter.model.SettingsTypes.SortKey;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileManagerTest {

    @TempDir
    Path tempDir;

    private ProfileManager manager;

    @BeforeEach
    void setUp() {
        ProfileManager.reset();
        manager = ProfileManager.getInstance(tempDir);
    }

    @AfterEach
    void tearDown() {
        ProfileManager.reset();
    }

    @Test
    void savedProfilesAreReadBackByNewManager() throws Exception {
        // Fills many fields with distinctive values, so a field lost on save or load shows up as a
        // getter mismatch.
        final Profile full = new Profile("Full");
        full.setDestinationFolder(tempDir.resolve("target"));
        full.setSourceFolder(tempDir.resolve("source"));
        full.setSubfolderPattern("%year%%dir%%month%");
        full.setFilePattern("%year%_%minute%");
        full.setCopyMode(OperationMode.MOVE);
        full.setSeparator(SortKey.HASH);
        full.setNumberOfDigits(3);
        full.setAlwaysCount(true);
        full.setStartWithZero(true);
        full.setChangeDate(true);
        full.setSearchSubdirectories(true);
        full.setProcessSidecarFiles(true);
        full.setYears(1);
        full.setMonths(2);
        full.setDays(3);
        full.setHours(4);
        full.setMinutes(5);
        full.setSeconds(6);
        final Profile plain = Profile.createDefault();
        plain.setProfileName("Plain");
        manager.addProfile(full);
        manager.addProfile(plain);
        // the default is the second one, so a reader that just marks the first would fail
        manager.setActive(plain);
        manager.save();

        // Reset so that getInstance reads the file written by save instead of returning the
        // instance in memory.
        ProfileManager.reset();
        final List<Profile> loaded = ProfileManager.getInstance(tempDir).getProfileList();

        // Order is kept: the loaded profiles are compared by index with the originals.
        assertEquals(2, loaded.size());
        // every getter, isDefaultProfile included: the default stays on the second profile
        for (int i = 0; i < 2; i++) {
            final Profile original = List.of(full, plain).get(i);
            for (Method getter : Profile.class.getMethods()) {
                // Picks public no-argument getters by name, so a getter added to Profile is
                // compared without changes here. getClass matches the pattern too and gives the
                // same class for both profiles.
                if (getter.getParameterCount() == 0 && getter.getName().matches("(get|is)[A-Z].*")) {
                    assertEquals(getter.invoke(original), getter.invoke(loaded.get(i)), getter.getName());
                }
            }
        }
    }

    @Test
    void defaultGoesToFirstAddedAndPassesOnRemoval() {
        final Profile first = new Profile("First");
        final Profile second = new Profile("Second");
        second.setDefaultProfile(true);

        manager.addProfile(first);
        manager.addProfile(second);
        // The first profile added becomes the default, and the flag set beforehand on second is
        // cleared.
        assertTrue(first.isDefaultProfile());
        assertFalse(second.isDefaultProfile());

        manager.removeProfile(first);
        // Removing the default passes the flag on to the remaining profile.
        assertTrue(second.isDefaultProfile());
    }

    @Test
    void unreadableProfilesFileRaisesAndIsKept() throws Exception {
        ProfileManager.reset();
        final Path file = tempDir.resolve(AppConstants.PROFILES_FILE_NAME);
        // A truncated XML document makes loading fail.
        Files.writeString(file, "<profiles><profile");

        // getInstance throws ProcessingException instead of starting with an empty list, and the
        // file is left as it was, as the next assert checks.
        assertThrows(ProcessingException.class, () -> ProfileManager.getInstance(tempDir));
        assertEquals("<profiles><profile", Files.readString(file));
    }
}
