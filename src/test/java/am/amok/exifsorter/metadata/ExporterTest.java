/*
 * Checks that Exporter writes loaded image metadata to CSV and XML files that read back with the
 * expected values. Fixtures are copied into a temporary folder and loaded through
 * MetadataReaderTest's helpers. Setup gives the ProfileManager singleton a fresh config folder
 * beside the photos, and teardown resets it so no later test sees it. CSV lines are split on the
 * assumption that every field is wrapped in double quotes and fields are joined by a
 * quote-comma-quote sequence. XML is parsed with the JDK DOM parser and searched by section and
 * tag name.
 */
package am.amok.exifsorter.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.tag.IptcTag;
import am.amok.exifsorter.profile.ProfileManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ExporterTest {

    /**
     * The expected display text of the XMP rating in both exports; it is the same text
     * MetadataReaderTest expects the table to show.
     */
    private static final String STARS = "✪ ✪ ✪ ✪";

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

    private List<ImageFile> addFixtures() throws IOException {
        // broken.jpg is in the set on purpose: the CSV still lists it, while the XML leaves it
        // out.
        final Path folder = MetadataReaderTest.copyFixtures(tempDir.resolve("photos"), "photo.jpg", "nodate.jpg", "broken.jpg");
        return new ArrayList<>(MetadataReaderTest.addFolder(folder).values());
    }

    private static List<String> csvFields(String line) {
        // Drops the outer quotes at the first and last character, then splits on the
        // quote-comma-quote between fields. The limit -1 keeps trailing empty fields, so a row
        // keeps as many fields as the header. For example, "a","b","" gives [a, b, ""]; without -1
        // the last field would be dropped and only two would remain.
        return Arrays.asList(line.substring(1, line.length() - 1).split("\",\"", -1));
    }

    private static Document parse(Path xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile());
    }

    private static String text(Element image, String section, String tag) {
        // Takes the first section element, such as EXIF, inside this image, then the first tag
        // element inside that section. item(0) is null when either is absent, so a missing element
        // throws instead of giving empty text.
        final Element sectionElement = (Element) image.getElementsByTagName(section).item(0);
        return sectionElement.getElementsByTagName(tag).item(0).getTextContent();
    }

    @Test
    void exportCsvWritesHeaderAndOneRowPerFile() throws Exception {
        final Path csv = tempDir.resolve("export.csv");
        Exporter.exportCsv(csv, addFixtures());

        final List<String> lines = Files.readAllLines(csv);
        // The header names the columns. Only the first is checked by position; the rest are looked
        // up by name further down.
        final List<String> header = csvFields(lines.get(0));
        assertEquals("File", header.get(0));
        final List<List<String>> rows = lines.stream().skip(1).map(ExporterTest::csvFields).collect(Collectors.toList());
        // Rows hold full paths, so only the file names are compared, and they are sorted because
        // the export order is not part of the check.
        assertEquals(List.of("broken.jpg", "nodate.jpg", "photo.jpg"),
            rows.stream().map(r -> Path.of(r.get(0)).getFileName().toString()).sorted().collect(Collectors.toList()));

        final List<String> photoRow = rows.stream().filter(r -> r.get(0).endsWith("photo.jpg")).findFirst().orElseThrow();
        // Equal sizes show that no field was lost or split, so header and row can be zipped by
        // index.
        assertEquals(header.size(), photoRow.size());
        final Map<String, String> photo = new HashMap<>();
        for (int i = 0; i < header.size(); i++) {
            photo.put(header.get(i), photoRow.get(i));
        }
        assertEquals("2021-06-15 14:30:45", photo.get("EXIF_ORG_DATETIME"));
        assertEquals("TestMake", photo.get("EXIF_MAKE"));
        // The CSV holds 1/250, while MetadataReaderTest expects 1/250 sec as the table text, so
        // this column is not exported as display text.
        assertEquals("1/250", photo.get("EXIF_EXPOSUERE_TIME"));
        assertEquals("A test caption", photo.get("IPTC_CAPTION"));
        assertEquals("holiday beach", photo.get("IPTC_KEYWORDS"));
        assertEquals(STARS, photo.get("XMP_RATING"));
    }

    @Test
    void exportXmlWritesOneImagePerSortableFile() throws Exception {
        final Path xml = tempDir.resolve("export.xml");
        Exporter.exportXml(xml, addFixtures());

        final Document doc = parse(xml);
        // ImageType is the root element, and each exported file is an Image element carrying its
        // file name in the filename attribute.
        assertEquals("ImageType", doc.getDocumentElement().getTagName());
        final NodeList images = doc.getElementsByTagName("Image");
        final Map<String, Element> byName = new HashMap<>();
        for (int i = 0; i < images.getLength(); i++) {
            final Element image = (Element) images.item(i);
            byName.put(image.getAttribute("filename"), image);
        }
        // Three files are loaded but only two are written, because broken.jpg cannot be sorted.
        assertEquals(2, images.getLength());
        final Element photo = byName.get("photo.jpg");
        assertEquals("TestModel 1", text(photo, "EXIF", "EXIF_MODEL"));
        assertEquals("F2.8", text(photo, "EXIF", "EXIF_FNUMBER"));
        assertEquals("A test caption", text(photo, "IPTC", "IPTC_CAPTION"));
        assertEquals(STARS, text(photo, "XMP", "XMP_RATING"));
        // no empty elements for values the file lacks
        assertEquals(0, byName.get("nodate.jpg").getElementsByTagName("IPTC_CAPTION").getLength());
    }

    @Test
    void exportXmlKeepsLatin1Text() throws Exception {
        // the file declares ISO-8859-1, so its bytes must be written in ISO-8859-1 too
        final ImageFile image = new ImageFile(tempDir.resolve("photo.jpg"));
        // No photo.jpg exists in tempDir; the ImageFile only carries this caption, whose
        // characters outside ASCII are all encodable in ISO-8859-1.
        image.setValue(IptcTag.IPTC_CAPTION, "Café in Zürich");
        final Path xml = tempDir.resolve("export.xml");
        Exporter.exportXml(xml, List.of(image));

        // The DOM parser decodes by the declared encoding, so the text reads back intact only if
        // the written bytes match that declaration.
        assertEquals("Café in Zürich", parse(xml).getElementsByTagName("IPTC_CAPTION").item(0).getTextContent());
    }
}
