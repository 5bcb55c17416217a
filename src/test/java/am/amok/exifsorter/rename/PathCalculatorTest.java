/*
 * Checks how PathCalculator gives each ImageFile a destination path under a Profile: date folders
 * below the destination folder, counters on clashing names, the subfolder pattern, renaming in
 * place and date shifting. Every file is a copy of the bundled photo.jpg, so all of them share one
 * date and therefore one base name, which is what provokes the clashes. Each test gets a fresh
 * ProfileManager and a default profile pointed at a target folder that does not exist yet.
 */
package am.amok.exifsorter.rename;

import static org.junit.jupiter.api.Assertions.assertEquals;

import am.amok.exifsorter.metadata.MetadataReader;
import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.Profile;
import am.amok.exifsorter.model.SettingsTypes.OperationMode;
import am.amok.exifsorter.model.tag.ExifColumn;
import am.amok.exifsorter.profile.ProfileManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathCalculatorTest {

    @TempDir
    Path tempDir;

    private Path target;
    private Profile profile;

    @BeforeEach
    void setUp() {
        ProfileManager.reset();
        ProfileManager.getInstance(tempDir.resolve("config"));
        // The target is only resolved, not created; the tests create just the folders they need
        // inside it.
        target = tempDir.resolve("target");
        profile = Profile.createDefault();
        profile.setDestinationFolder(target);
    }

    @AfterEach
    void tearDown() {
        ProfileManager.reset();
    }

    /**
     * Copies photo.jpg under each given name and then loads metadata for all of them in one call.
     * Files.copy fails if the name already exists in the temp dir, so each name can be used only
     * once per test.
     */
    private List<ImageFile> load(String... names) throws Exception {
        final List<ImageFile> files = new ArrayList<>();
        for (String name : names) {
            final Path file = tempDir.resolve(name);
            Files.copy(getClass().getResourceAsStream("/photo.jpg"), file);
            files.add(new ImageFile(file));
        }
        MetadataReader.loadAll(files, false, null);
        return files;
    }

    /**
     * Fails through orElseThrow when no destination was calculated, and keeps only the file name
     * part of the path.
     */
    private static String newName(ImageFile file) {
        return file.getDestinationPath().orElseThrow().getFileName().toString();
    }

    @Test
    void counterRules() throws Exception {
        // same minute: separator and counter, zeroPad(1, 2) gives three digits
        final List<ImageFile> pair = load("a.jpg", "b.jpg");
        // Within one batch the first file keeps the plain name and the second gets a dash and a
        // counter, which starts at 1 here.
        PathCalculator.calculate(pair, profile);
        assertEquals("20210615_1430.jpg", newName(pair.get(0)));
        assertEquals("20210615_1430-001.jpg", newName(pair.get(1)));

        // a name taken on disk by another file
        final List<ImageFile> single = load("c.jpg");
        // The clash file is created at exactly the path the calculator would choose, so the file
        // gets -001 even though it is alone in its batch.
        Files.createDirectories(target.resolve("2021/06/15"));
        Files.createFile(target.resolve("2021/06/15/20210615_1430.jpg"));
        PathCalculator.calculate(single, profile);
        assertEquals("20210615_1430-001.jpg", newName(single.get(0)));

        // always count, then start with zero
        Files.delete(target.resolve("2021/06/15/20210615_1430.jpg"));
        // With always count on, even a sole file gets a counter, so the result matches the clash
        // case although the clash file is gone; start with zero then turns the first counter into
        // 000.
        profile.setAlwaysCount(true);
        PathCalculator.calculate(single, profile);
        assertEquals("20210615_1430-001.jpg", newName(single.get(0)));
        profile.setStartWithZero(true);
        PathCalculator.calculate(single, profile);
        assertEquals("20210615_1430-000.jpg", newName(single.get(0)));

        // a subfolder whose first value is empty stays inside the target
        profile.setSubfolderPattern("%city%%dir%%year%");
        // The expected parent is target/2021, so the two values before the year add no folder
        // level of their own.
        PathCalculator.calculate(single, profile);
        assertEquals(target.resolve("2021"), single.get(0).getDestinationPath().orElseThrow().getParent());

        // renaming in place: the file's own name on disk is not a clash
        final List<ImageFile> sorted = load("20210615_1430.jpg");
        // This fresh default profile has no destination folder set, and in rename mode the file
        // stays in tempDir, its own folder.
        profile = Profile.createDefault();
        profile.setCopyMode(OperationMode.RENAME);
        // The loaded file already carries the name the pattern produces, so the result is its own
        // path with no counter.
        PathCalculator.calculate(sorted, profile);
        assertEquals(tempDir.resolve("20210615_1430.jpg"), sorted.get(0).getDestinationPath().orElseThrow());

        // with no new folder the file stays in its own folder, also when it was given by a relative name
        final ImageFile unsorted = new ImageFile(Path.of("photo.jpg"));
        // Neither metadata loading nor calculate runs here, yet getDestinationPath already returns
        // the relative path made absolute against the working directory.
        assertEquals(Path.of("photo.jpg").toAbsolutePath(), unsorted.getDestinationPath().orElseThrow());
    }

    @Test
    void dateShiftChangesFolderAndNameAndIsClearedWhenOff() throws Exception {
        final List<ImageFile> files = load("a.jpg");
        // Each amount is added to the photo's date: 2021-06-15 14:30 plus one year, month, day,
        // hour and minute gives 2022-07-16 15:31. The expected 1532 shows that the added 20
        // seconds carry the time over into the next minute.
        profile.setChangeDate(true);
        profile.setYears(1);
        profile.setMonths(1);
        profile.setDays(1);
        profile.setHours(1);
        profile.setMinutes(1);
        profile.setSeconds(20);
        PathCalculator.calculate(files, profile);
        assertEquals(target.resolve("2022/07/16/20220716_1532.jpg"), files.get(0).getDestinationPath().orElseThrow());
        // the original date parts stay readable without the override
        assertEquals("2021", files.get(0).findText(ExifColumn.EXIF_ORG_YEAR, false).orElseThrow());

        // Turning the shift off and calculating again brings back the unshifted path, so calculate
        // has to clear the date override it set before.
        profile.setChangeDate(false);
        PathCalculator.calculate(files, profile);
        assertEquals(target.resolve("2021/06/15/20210615_1430.jpg"), files.get(0).getDestinationPath().orElseThrow());
    }
}
