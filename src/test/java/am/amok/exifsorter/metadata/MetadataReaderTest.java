/*
 * Covers reading image metadata from a folder: FileFinder finds the files, MetadataReader.loadAll
 * reads each one and passes it to a MetadataHandler, and the resulting ImageFile values, sidecar
 * links and fallback dates are checked. copyFixtures and addFolder are package-visible so that
 * ExporterTest loads the same fixtures the same way. Each test gets the ProfileManager singleton
 * on a config folder inside its temporary directory, because the date used when a file has no Exif
 * date comes from that configuration. The singleton is reset afterwards. Other tests cover
 * cancelling a scan, the handler seeing every file, and an Exif segment that follows another APP1
 * segment.
 */
package am.amok.exifsorter.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.SettingsTypes.DateSource;
import am.amok.exifsorter.model.SettingsTypes.Orientation;
import am.amok.exifsorter.model.tag.ExifColumn;
import am.amok.exifsorter.model.tag.ExifTag;
import am.amok.exifsorter.model.tag.IptcTag;
import am.amok.exifsorter.model.tag.XmpColumn;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.profile.ProfileManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataReaderTest {

    @TempDir
    Path tempDir;

    @BeforeEach
    void setUp() {
        ProfileManager.reset();
        ProfileManager.getInstance(tempDir.resolve("config"));
    }

    @AfterEach
    void tearDown() {
        ProfileManager.reset();
    }

    static Path copyFixtures(Path dir, String... names) throws IOException {
        // Creates the folder with any parents. Files.copy throws if a file of that name already
        // exists, so each fixture can be copied once per folder, and a missing resource gives a
        // null stream that makes the copy fail.
        Files.createDirectories(dir);
        for (final String name : names) {
            try (InputStream in = MetadataReaderTest.class.getResourceAsStream("/" + name)) {
                Files.copy(in, dir.resolve(name));
            }
        }
        return dir;
    }

    /** Adds a folder as MainWindow does: FileSearchTask's scan, then ImageLoadTask's load with sidecars on. */
    static Map<String, ImageFile> addFolder(Path folder) {
        // Only image extensions are collected, so photo.xmp is not returned as a file of its own.
        // The scan stays out of subfolders, and its cancel check always answers false.
        final List<Path> found = FileFinder.of(folder)
            .addExtensions(AppConstants.getImageExtensions())
            .setRecursive(false)
            .scanWith(() -> false)
            .getFiles();
        // true asks loadAll to look up sidecars. The handler ignores each file because only the
        // returned list is used.
        final List<ImageFile> loaded = MetadataReader.loadAll(
            found.stream().map(ImageFile::new).collect(Collectors.toList()), true, new MetadataHandler() {
                @Override
                public void handle(final ImageFile imf) {
                    // progress only
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }
            });
        // Keyed by bare file name. toMap throws on duplicate keys, which one non-recursive folder
        // cannot produce.
        return loaded.stream().collect(Collectors.toMap(f -> f.getPath().getFileName().toString(), Function.identity()));
    }

    @Test
    void addFolderReadsMetadataAndLinksSidecar() throws IOException {
        final Path folder = copyFixtures(tempDir.resolve("photos"), "photo.jpg", "photo.xmp", "nodate.jpg", "broken.jpg");
        final Map<String, ImageFile> files = addFolder(folder);
        // photo.xmp is not among the keys; it appears only as a sibling of photo.jpg.
        assertEquals(Set.of("broken.jpg", "nodate.jpg", "photo.jpg"), files.keySet());

        final ImageFile photo = files.get("photo.jpg");
        // The original date is parsed into a LocalDateTime, not kept as text.
        assertEquals(LocalDateTime.of(2021, 6, 15, 14, 30, 45), photo.getDateTime(ExifColumn.EXIF_ORG_DATETIME).orElseThrow());
        // the texts the table's ValueLabelProvider shows
        assertEquals("TestMake", photo.getTextValue(ExifColumn.EXIF_MAKE).orElseThrow());
        assertEquals("TestModel 1", photo.getTextValue(ExifColumn.EXIF_MODEL).orElseThrow());
        assertEquals("200", photo.getTextValue(ExifColumn.EXIF_ISO_SPEED_RATING).orElseThrow());
        assertEquals("F2.8", photo.getTextValue(ExifColumn.EXIF_FNUMBER).orElseThrow());
        assertEquals("1/250 sec", photo.getTextValue(ExifColumn.EXIF_EXPOSUERE_TIME).orElseThrow());
        assertEquals("✪ ✪ ✪ ✪", photo.getTextValue(XmpColumn.XMP_RATING).orElseThrow());
        assertEquals("holiday beach", photo.getTextValue(IptcTag.IPTC_KEYWORDS).orElseThrow());
        assertEquals(Orientation.RIGHT_SIDE_TOP, photo.getValue(ExifTag.ES_ORIENTATION).orElseThrow());
        // The thumbnail is kept as raw bytes. ImageIO.read returns null when no reader recognises
        // them, so a null result means the bytes are not a complete image.
        final BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(photo.<byte[]>getValue(ExifTag.ES_THUMBNAIL).orElseThrow()));
        assertNotNull(thumbnail, "the thumbnail bytes are a whole JPEG");
        // The sidecar is linked by its full path in the same folder.
        assertEquals(List.of(folder.resolve("photo.xmp")), photo.getSiblings());

        // A file that fails to read is still returned, marked not sortable, and even its file-name
        // text stays empty.
        assertTrue(files.get("broken.jpg").isNotSortable());
        assertTrue(files.get("broken.jpg").getText(ExifTag.ES_FILE_NAME).isEmpty());
    }

    @Test
    void cancellingStopsTheScanDuringTheWalk() throws IOException {
        final Path folder = copyFixtures(tempDir.resolve("photos"), "photo.jpg", "nodate.jpg", "broken.jpg");
        final AtomicInteger polls = new AtomicInteger();
        // the request turns true after the first poll, before the walk ends
        final List<Path> found = FileFinder.of(folder).scanWith(() -> polls.incrementAndGet() > 1).getFiles();
        assertEquals(1, found.size());
    }

    @Test
    void everyLoadedFileReachesTheHandler() throws IOException {
        final Path folder = copyFixtures(tempDir.resolve("photos"), "photo.jpg", "nodate.jpg", "broken.jpg");
        // Each of the three fixtures is found here, so the handler should also be called three
        // times.
        final List<ImageFile> files = FileFinder.of(folder).scan().getFiles().stream().map(ImageFile::new).collect(Collectors.toList());
        final List<ImageFile> handled = new ArrayList<>();
        // false turns sidecar lookup off, since no sidecar was copied.
        MetadataReader.loadAll(files, false, new MetadataHandler() {
            @Override
            @SneakyThrows
            public void handle(final ImageFile imf) {
                handled.add(imf);
                // a slow progress update: the other files are read meanwhile
                Thread.sleep(200);
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });
        // The count is checked right after loadAll returns, so it shows loadAll waits for every
        // handler call, even the slow ones.
        assertEquals(3, handled.size());
    }

    @Test
    void thumbnailOutsideFirstSegmentKeepsTheOtherTags() throws IOException {
        // an XMP segment before the Exif segment: the thumbnail offset lies beyond the first APP1
        final byte[] photo = MetadataReaderTest.class.getResourceAsStream("/photo.jpg").readAllBytes();
        // The payload of an APP1 segment: an identifier ended by a NUL byte, followed by a minimal
        // packet. ISO-8859-1 maps each char to one byte, so the length is exact.
        final byte[] xmp = "http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>".getBytes(StandardCharsets.ISO_8859_1);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two-byte start-of-image marker goes first, so the new segment sits ahead of the
        // original Exif APP1.
        out.write(photo, 0, 2);
        // Segment marker 0xFF 0xE1, then a big-endian length that counts its own two bytes plus
        // the payload. The high byte is 0, so the payload must stay at 253 bytes or less.
        out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, 0, (byte) (xmp.length + 2)});
        out.write(xmp);
        // The rest of the original file follows unchanged, so the Exif segment now starts later
        // than it does in photo.jpg.
        out.write(photo, 2, photo.length - 2);
        final Path folder = Files.createDirectories(tempDir.resolve("photos"));
        Files.write(folder.resolve("xmpfirst.jpg"), out.toByteArray());

        final ImageFile file = addFolder(folder).get("xmpfirst.jpg");
        // Being sortable and having the make read show that the other tags survive, even though
        // the thumbnail offset lies outside the first APP1.
        assertTrue(file.isSortable());
        assertEquals("TestMake", file.getTextValue(ExifColumn.EXIF_MAKE).orElseThrow());
    }

    @Test
    void fileWithoutExifDateTakesConfiguredDateSource() throws IOException {
        final Path folder = copyFixtures(tempDir.resolve("photos"), "nodate.jpg");
        final Path path = folder.resolve("nodate.jpg");
        // The expected value is the creation time read back in the system time zone, not the
        // modification time set here.
        Files.setLastModifiedTime(path, FileTime.from(Instant.parse("2000-01-02T03:04:05Z")));
        final LocalDateTime created = LocalDateTime.ofInstant(
            Files.readAttributes(path, BasicFileAttributes.class).creationTime().toInstant(), ZoneId.systemDefault());

        // default: the file date, for the original and the digitized date
        ImageFile nodate = addFolder(folder).get("nodate.jpg");
        // Both date columns get the same fallback value.
        assertEquals(created, nodate.getDateTime(ExifColumn.EXIF_ORG_DATETIME).orElseThrow());
        assertEquals(created, nodate.getDateTime(ExifColumn.EXIF_DIG_DATETIME).orElseThrow());

        // Changing the shared configuration switches the fallback, and reloading the folder picks
        // up the change, so the setting is read at load time.
        ProfileManager.getDefaultInstance().getConfig().setMissingExifDate(DateSource.CURRENT_DATE);
        final LocalDateTime before = LocalDateTime.now();
        nodate = addFolder(folder).get("nodate.jpg");
        final LocalDateTime taken = nodate.getDateTime(ExifColumn.EXIF_ORG_DATETIME).orElseThrow();
        // The current-date fallback can only be bracketed: it must lie between the moments taken
        // just before and just after the load.
        assertFalse(taken.isBefore(before) || taken.isAfter(LocalDateTime.now()), taken.toString());
        assertEquals(taken, nodate.getDateTime(ExifColumn.EXIF_DIG_DATETIME).orElseThrow());
    }
}
