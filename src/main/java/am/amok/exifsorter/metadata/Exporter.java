/*
 * Writes the metadata of a list of image files as either CSV or XML. Both exports take their
 * columns from MetadataType.textColumns() and read each value through ImageFile.getText. Any
 * failure inside the write is logged and rethrown as a ProcessingException whose message comes
 * from Messages. The CSV export includes every file, with one column per text field. The XML
 * export includes only sortable files and groups their non-empty values under EXIF, IPTC and XMP
 * elements. A null path is rejected with IllegalArgumentException before any file is opened.
 */
package am.amok.exifsorter.metadata;

import am.amok.exifsorter.exception.ProcessingException;
import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.tag.Column;
import am.amok.exifsorter.model.tag.ExifTag;
import am.amok.exifsorter.model.tag.MetadataType;
import am.amok.exifsorter.profile.AppConstants;
import am.amok.exifsorter.resources.Messages;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Exporter {
    private static final Logger logger = LogManager.getLogger(Exporter.class);
	
	private static final String imageTypeElement = "ImageType";
	private static final String imageElement = "Image";
	private static final String exifElement = "EXIF";
	private static final String iptcElement = "IPTC";
	private static final String xmpElement = "XMP";

    private Exporter() {
    }

    @SneakyThrows
    public static void exportCsv(Path path, List<ImageFile> imageFiles) {
        if (path == null) {
            throw new IllegalArgumentException("Path must not be null");
        }

        try (BufferedWriter bw = Files.newBufferedWriter(path)) {

            // Columns are ordered by metadata type and then by name, so the header and every row
            // share one fixed column order.
            var columns = MetadataType.textColumns()
                .sorted(Comparator.comparing(Column::getType)
                    .thenComparing(Column::getName))
                .collect(Collectors.toList());

            // Copied into a mutable list so the file column can be prepended; the header reads
            // File, then the column names.
            var header = new ArrayList<>(columns.stream().map(Column::getName).collect(Collectors.toList()));
            header.add(0, "File");
            writeCsvRow(bw, header);
            for (var imageFile : imageFiles) {
                // Missing values become empty fields and present ones are trimmed, so each row has
                // as many fields as the header.
                var row = new ArrayList<>(columns.stream().map(c -> imageFile.getText(c).map(String::trim).orElse("")).collect(Collectors.toList()));
                row.add(0, imageFile.getPath().toString());
                writeCsvRow(bw, row);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new ProcessingException(Messages.getString("ESExporter.exception.csvExport"), e);
        }
    }

    /**
     * Every field is quoted and inner quotes are doubled: the fields a and say "hi" become
     * "a","say ""hi""" followed by the line separator constant.
     */
    private static void writeCsvRow(BufferedWriter bw, List<String> fields) throws IOException {
        var row = '"' +
            fields.stream().map(v -> v.replaceAll("\"", "\"\"")).collect(Collectors.joining("\",\""))
            + '"' + AppConstants.LINE_SEPARATOR;

        bw.write(row);
    }

    @SneakyThrows
    public static void exportXml(Path path, List<ImageFile> imageFiles) {
        if (path == null) {
            throw new IllegalArgumentException("Path must not be null");
        }

        // The writer's Latin-1 charset matches the ENCODING output property set below, so the
        // declared encoding and the bytes written agree.
        try (BufferedWriter bw = Files.newBufferedWriter(path, StandardCharsets.ISO_8859_1)) {
        	
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            docFactory.setNamespaceAware(true);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement(imageTypeElement);
            doc.appendChild(rootElement);

            // Files that are not sortable are skipped entirely; each remaining file becomes one
            // Image element under the ImageType root.
            imageFiles.stream().filter(ImageFile::isSortable)
                .forEach(imageFile -> {

                    Element exifMeta;
                    Element iptcMeta;
                    Element xmpMeta;

                    Element imageElt = doc.createElement(imageElement);
                    rootElement.appendChild(imageElt);

                    exifMeta = doc.createElement(exifElement);
                    imageElt.appendChild(exifMeta);
                    // The filename attribute comes from the file-name tag, not from the full path
                    // that the CSV export writes.
                    imageElt.setAttribute("filename", imageFile.getText(ExifTag.ES_FILE_NAME).orElse(null));
					MetadataType.textColumns()
						.filter(m -> MetadataType.EXIF.equals(m.getType()))
						.forEach(createFieldWriter(doc, imageFile, exifMeta));

                    iptcMeta = doc.createElement(iptcElement);
                    imageElt.appendChild(iptcMeta);
					MetadataType.textColumns()
						.filter(m -> MetadataType.IPTC.equals(m.getType()))
						.forEach(createFieldWriter(doc, imageFile, iptcMeta));

                    xmpMeta = doc.createElement(xmpElement);
                    imageElt.appendChild(xmpMeta);
					MetadataType.textColumns()
						.filter(m -> MetadataType.XMP.equals(m.getType()))
						.forEach(createFieldWriter(doc, imageFile, xmpMeta));
                });

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
			transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(bw);
            // Serializes the whole tree in one pass with indentation, after every image element
            // has been built.
            transformer.transform(source, result);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new ProcessingException(Messages.getString("ESExporter.exception.xmlExport"), e);
        }
    }

	/**
	 * Returns a consumer that adds one child element per column, named after the column and
	 * holding its text; absent or empty values add nothing.
	 */
	private static Consumer<? super Column> createFieldWriter(Document doc, ImageFile imageFile, Element parent) {
		return column -> imageFile.getText(column)
			.filter(Predicate.not(String::isEmpty))
			.ifPresent(s -> {
				var tagElt = doc.createElement(column.getName());
				tagElt.setTextContent(s);
				parent.appendChild(tagElt);
			});
	}
}
