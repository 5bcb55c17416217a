/*
 * Runs FileProcessTask end to end on real files. Fixtures are copied into a source folder, their
 * metadata is read, PathCalculator sets each destination, and the task then copies, moves or
 * renames according to the profile. Each test checks the files on disk afterwards, along with the
 * task's processed count and error list. The task acts on paths calculated beforehand, so load
 * must come before run; the last test uses this by creating a file at the destination in between.
 */
package am.amok.exifsorter.ui.columns.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import am.amok.exifsorter.metadata.MetadataReader;
import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.ImageRename;
import am.amok.exifsorter.model.Profile;
import am.amok.exifsorter.model.SettingsTypes.OperationMode;
import am.amok.exifsorter.profile.ProfileManager;
import am.amok.exifsorter.rename.PathCalculator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileProcessTaskTest {

    @TempDir
    Path tempDir;

    private Path source;
    private Path target;
    private Profile profile;

    @BeforeEach
    void setUp() throws Exception {
        ProfileManager.reset();
        ProfileManager.getInstance(tempDir.resolve("config"));
        // The source folder is created because fixtures are copied into it, while the target is
        // left absent, so the task must create the date folders itself.
        source = Files.createDirectories(tempDir.resolve("source"));
        target = tempDir.resolve("target");
        profile = Profile.createDefault();
        profile.setDestinationFolder(target);
    }

    @AfterEach
    void tearDown() {
        ProfileManager.reset();
    }

    // copies the fixtures into the source folder, loads the images among them and calculates their new paths
    private List<ImageFile> load(String... fixtures) throws Exception {
        final List<ImageFile> files = new ArrayList<>();
        for (String name : fixtures) {
            Files.copy(getClass().getResourceAsStream("/" + name), source.resolve(name));
            // Only .jpg names become ImageFiles; other fixtures such as the .xmp are copied
            // alongside and reached only as sidecars.
            if (name.endsWith(".jpg")) {
                files.add(new ImageFile(source.resolve(name)));
            }
        }
        // The sidecar setting is read from the profile here, so tests that enable it must do so
        // before calling load.
        MetadataReader.loadAll(files, profile.isProcessSidecarFiles(), null);
        PathCalculator.calculate(files, profile);
        return files;
    }

    /**
     * run is called directly on the test thread with a monitor that ignores progress, so every
     * file operation has finished when it returns.
     */
    private FileProcessTask run(List<ImageFile> files) {
        final FileProcessTask task = new FileProcessTask(profile, files);
        task.run(new NullProgressMonitor());
        return task;
    }

    @Test
    void copiesIntoDateFolders() throws Exception {
        final FileProcessTask task = run(load("photo.jpg", "broken.jpg"));

        assertTrue(Files.exists(target.resolve("2021/06/15/20210615_1430.jpg")));
        // The original stays in the source folder, which tells the default mode apart from move.
        assertTrue(Files.exists(source.resolve("photo.jpg")));
        // broken.jpg is not sortable and left out
        assertEquals(1, task.getProcessedCount());
        // The task reports an empty error list rather than none when nothing failed; orElseThrow
        // makes a missing list fail the test.
        assertTrue(task.getErrors().orElseThrow().isEmpty());
    }

    @Test
    void movesWithSidecar() throws Exception {
        // In move mode with sidecars, the .xmp follows the image and takes on its new base name
        // while keeping its own extension.
        profile.setCopyMode(OperationMode.MOVE);
        profile.setProcessSidecarFiles(true);
        run(load("photo.jpg", "photo.xmp"));

        assertTrue(Files.exists(target.resolve("2021/06/15/20210615_1430.jpg")));
        assertTrue(Files.exists(target.resolve("2021/06/15/20210615_1430.xmp")));
        assertFalse(Files.exists(source.resolve("photo.jpg")));
        assertFalse(Files.exists(source.resolve("photo.xmp")));
    }

    @Test
    void renamesInOwnFolder() throws Exception {
        // Rename mode ignores the destination folder set in setUp and renames the files inside the
        // source folder.
        profile.setCopyMode(OperationMode.RENAME);
        profile.setProcessSidecarFiles(true);
        run(load("photo.jpg", "photo.xmp"));

        assertTrue(Files.exists(source.resolve("20210615_1430.jpg")));
        assertTrue(Files.exists(source.resolve("20210615_1430.xmp")));
        assertFalse(Files.exists(source.resolve("photo.jpg")));
    }

    @Test
    void copyOntoExistingFileIsReportedAsError() throws Exception {
        final List<ImageFile> files = load("photo.jpg");
        // the target appears after the names were calculated
        final Path taken = target.resolve("2021/06/15/20210615_1430.jpg");
        Files.createDirectories(taken.getParent());
        Files.writeString(taken, "other");

        final FileProcessTask task = run(files);

        // The task neither overwrites nor counts the file. It records a single error holding the
        // image, whose new-name text includes the blocked path, and the existing content "other"
        // is kept.
        assertEquals(0, task.getProcessedCount());
        final List<ImageRename> errors = task.getErrors().orElseThrow();
        assertEquals(1, errors.size());
        assertEquals(files.get(0), errors.get(0).getImage());
        assertTrue(errors.get(0).getNewName().contains(taken.toString()), errors.get(0).getNewName());
        assertEquals("other", Files.readString(taken));
    }
}
