package am.amok.exifsorter.model.tag;

import java.util.stream.Stream;

/**
 * The kinds of image data, each with its columns.
 */
public enum MetadataType {

    EXIF, IPTC, XMP, FILE;

    /**
     * @return every column of every kind
     */
    public static Stream<Column> columns() {
        // The columns come in this order: the program's own columns, then EXIF, IPTC and XMP, each
        // in declaration order.
        return Stream.<Column[]>of(ExifTag.values(), ExifColumn.values(), IptcTag.values(), XmpColumn.values())
            .flatMap(Stream::of);
    }

    /**
     * @return every column whose value reads as text (table, columns dialog, export)
     */
    public static Stream<Column> textColumns() {
        return columns().filter(Column::isText);
    }
}
