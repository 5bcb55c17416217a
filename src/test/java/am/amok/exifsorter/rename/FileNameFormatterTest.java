/*
 * Checks that FileNameFormatter turns an image's metadata into folder and file names. The default
 * patterns are applied to the bundled photo.jpg after MetadataReader has read it, then again after
 * the original date is overridden, and once more after that override is cleared. A second test
 * sets one value by hand on a custom pattern to show how values are sanitized. Each test runs
 * against a fresh ProfileManager rooted in the temporary folder, which is reset again afterwards.
 */
package am.amok.exifsorter.rename;

import static org.junit.jupiter.api.Assertions.assertEquals;

import am.amok.exifsorter.metadata.MetadataReader;
import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.tag.ExifColumn;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.profile.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileNameFormatterTest {

    @TempDir
    Path tempDir;

    @BeforeEach
    void setUp() {
        // ProfileManager keeps one shared instance, so it is reset first to stop one test's
        // configuration leaking into the next; getInstance then binds it to a config folder inside
        // the temp dir.
        ProfileManager.reset();
        ProfileManager.getInstance(tempDir.resolve("config"));
    }

    @AfterEach
    void tearDown() {
        ProfileManager.reset();
    }

    @Test
    void defaultPatternsFollowOriginalAndShiftedDate() throws IOException {
        final Path photo = tempDir.resolve("photo.jpg");
        try (InputStream in = getClass().getResourceAsStream("/photo.jpg")) {
            Files.copy(in, photo);
        }
        final ImageFile file = new ImageFile(photo);
        // The formatter works from the values MetadataReader loads, so this call must come before
        // format, or the date parts would be missing.
        MetadataReader.loadAll(List.of(file), false, null);
        final FileNameFormatter folder = new FileNameFormatter(AppConstants.DEFAULT_DIR_FORMAT, true);
        final FileNameFormatter name = new FileNameFormatter(AppConstants.DEFAULT_FILE_FORMAT, true);

        // The folder pattern joins year, month and day with the platform separator, so the
        // expectation is built with File.separator instead of a fixed slash.
        assertEquals(String.join(File.separator, "2021", "06", "15"), folder.format(file));
        assertEquals("20210615_1430", name.format(file));

        // The override replaces the read date in both patterns: 2022-01-02 03:04:05 gives
        // 2022/01/02 and 20220102_0304, and the seconds do not appear.
        file.setOverrideValue(ExifColumn.EXIF_ORG_DATETIME, LocalDateTime.of(2022, 1, 2, 3, 4, 5));
        assertEquals(String.join(File.separator, "2022", "01", "02"), folder.format(file));
        assertEquals("20220102_0304", name.format(file));

        // Setting the override to null drops it, so the name falls back to the date read from the
        // file.
        file.setOverrideValue(ExifColumn.EXIF_ORG_DATETIME, null);
        assertEquals("20210615_1430", name.format(file));
    }

    // Forbidden characters in a value become '-', regex replacement syntax stays literal, a missing value is empty
    @Test
    void valuesAreSanitized() {
        final ImageFile file = new ImageFile(tempDir.resolve("photo.jpg"));
        // No file exists at this path and no metadata is loaded, so the value set here is the only
        // one the formatter can find.
        file.setValue(ExifColumn.EXIF_MODEL, "Cam/One $1");

        assertEquals("Cam-One $1_", new FileNameFormatter("%model%_%make%", true).format(file));
        // without warnings on missing values the variables are replaced all the same
        assertEquals("Cam-One $1_", new FileNameFormatter("%model%_%make%", false).format(file));
    }
}
