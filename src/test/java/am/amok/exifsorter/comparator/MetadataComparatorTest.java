/*
 * Tests MetadataComparator sorting images by their EXIF model value. Each test runs with a
 * ProfileManager created on its own temp folder.
 */
package am.amok.exifsorter.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.tag.ExifColumn;
import am.amok.exifsorter.profile.ProfileManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataComparatorTest {

    @TempDir
    Path tempDir;

    @BeforeEach
    void setUp() {
        // The manager is reset before and after each test, so no instance from another test stays
        // in place.
        ProfileManager.reset();
        ProfileManager.getInstance(tempDir);
    }

    @AfterEach
    void tearDown() {
        ProfileManager.reset();
    }

    @Test
    void missingValuesGoLastAndDescendingReverses() {
        // This image has no model value at all.
        final ImageFile none = new ImageFile(tempDir.resolve("a.jpg"));
        final ImageFile beta = image("b.jpg", "Beta");
        final ImageFile alpha = image("c.jpg", "alpha");
        final List<ImageFile> files = new ArrayList<>(List.of(none, beta, alpha));
        final MetadataComparator comparator = new MetadataComparator();
        comparator.setTag(ExifColumn.EXIF_MODEL);

        files.sort(comparator);
        // "alpha" comes before "Beta", which plain String order would reverse because uppercase
        // letters sort first. The image without a model goes last.
        assertEquals(List.of(alpha, beta, none), files);

        comparator.setDescending(true);
        files.sort(comparator);
        // Descending reverses the whole order, so the image without a model now comes first.
        assertEquals(List.of(none, beta, alpha), files);
    }

    private ImageFile image(String name, String model) {
        final ImageFile file = new ImageFile(tempDir.resolve(name));
        file.setValue(ExifColumn.EXIF_MODEL, model);
        return file;
    }
}
