/*
 * Checks that the AppProperties settings held by ProfileManager are written by saveConfig and read
 * back once the singleton is reset, as after a restart. It also checks that a new folder yields
 * the defaults. restart() resets the manager and fetches it again on the same folder, so
 * everything it returns comes from disk. The proxy host comes back trimmed. Window bounds come
 * back even when unused, but hasWindowBounds reports them only while remember-position is on.
 */
package am.amok.exifsorter.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import am.amok.exifsorter.model.SettingsTypes.DateSource;
import am.amok.exifsorter.model.tag.Column;
import am.amok.exifsorter.model.tag.ExifColumn;
import am.amok.exifsorter.model.tag.ExifTag;
import am.amok.exifsorter.model.tag.IptcTag;
import am.amok.exifsorter.model.tag.XmpColumn;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.profile.ProfileManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppPropertiesTest {

    @TempDir
    Path tempDir;

    @BeforeEach
    void setUp() {
        ProfileManager.reset();
        ProfileManager.getInstance(tempDir);
    }

    @AfterEach
    void tearDown() {
        ProfileManager.reset();
    }

    // What the options dialog and the main window store, read back as after a restart
    @Test
    void optionsSurviveSaveAndRestart() throws IOException {
        // One column of each tag type, so saving must handle all four types; the list is compared
        // in order.
        final List<Column> columns = List.of(XmpColumn.XMP_RATING, ExifColumn.EXIF_MODEL, IptcTag.IPTC_CAPTION, ExifTag.ES_FILE_NAME);
        final AppProperties config = ProfileManager.getInstance(tempDir).getConfig();
        config.setShowSplash(false);
        config.setRememberPosition(false);
        config.setLoadDefaultProfile(false);
        config.setCheckVersion(true);
        config.setUseProxy(true);
        // Surrounding spaces are given here so the read-back can show they are trimmed.
        config.setProxyHost(" proxy.example ");
        config.setProxyPort(3128);
        config.setLanguage("de");
        config.setMissingExifDate(DateSource.CURRENT_DATE);
        config.setWindowX(10);
        config.setWindowY(20);
        config.setWindowWidth(800);
        config.setWindowHeight(600);
        // The columns are set on the manager rather than on AppProperties, yet they read back
        // after the restart along with the other settings.
        ProfileManager.getInstance(tempDir).setColumns(columns);
        ProfileManager.getInstance(tempDir).saveConfig();

        AppProperties loaded = restart();
        assertFalse(loaded.isShowSplash());
        assertFalse(loaded.isRememberPosition());
        assertFalse(loaded.isLoadDefaultProfile());
        assertTrue(loaded.isCheckVersion());
        assertTrue(loaded.isUseProxy());
        assertEquals("proxy.example", loaded.getProxyHost());
        assertEquals(3128, loaded.getProxyPort());
        assertEquals("de", loaded.getLanguage());
        assertEquals(DateSource.CURRENT_DATE, loaded.getMissingExifDate());
        // The bounds were saved although remember-position is off. hasWindowBounds is then false,
        // while the raw values still read back.
        assertFalse(loaded.hasWindowBounds(), "bounds are only used when the position is remembered");
        assertEquals(List.of(10, 20, 800, 600),
                List.of(loaded.getWindowX(), loaded.getWindowY(), loaded.getWindowWidth(), loaded.getWindowHeight()));
        assertEquals(columns, ProfileManager.getInstance(tempDir).getColumns());

        // Flipping the flag on the loaded config and saving again makes the next load report the
        // same bounds as usable.
        loaded.setRememberPosition(true);
        ProfileManager.getInstance(tempDir).saveConfig();
        loaded = restart();
        assertTrue(loaded.hasWindowBounds());
        assertEquals(800, loaded.getWindowWidth());
    }

    @Test
    void freshDirectoryGivesDefaults() {
        // Drops the manager from setUp so that getInstance builds one on a folder that does not
        // exist yet, which getInstance then creates.
        ProfileManager.reset();
        final Path fresh = tempDir.resolve("fresh");
        final AppProperties config = ProfileManager.getInstance(fresh).getConfig();

        assertTrue(Files.isDirectory(fresh));
        assertTrue(config.isShowSplash());
        assertTrue(config.isRememberPosition());
        assertTrue(config.isLoadDefaultProfile());
        assertFalse(config.isCheckVersion());
        assertFalse(config.isUseProxy());
        assertNull(config.getProxyHost());
        // Host and port are null when never set, so getProxyPort returns a boxed Integer.
        assertNull(config.getProxyPort());
        assertEquals("en", config.getLanguage());
        assertEquals(DateSource.FILE_DATE, config.getMissingExifDate());
        assertFalse(config.hasWindowBounds());
        // With no saved columns, the manager uses AppConstants' default list.
        assertEquals(AppConstants.getDefaultColumns(), ProfileManager.getInstance(fresh).getColumns());
    }

    /**
     * Resetting and fetching again forces a fresh read of the saved files in tempDir.
     */
    private AppProperties restart() {
        ProfileManager.reset();
        return ProfileManager.getInstance(tempDir).getConfig();
    }
}
