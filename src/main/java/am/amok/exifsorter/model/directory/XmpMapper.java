package am.amok.exifsorter.model.directory;

import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.tag.Column;

import com.drew.metadata.xmp.XmpDirectory;

import java.util.Optional;
import java.util.function.Function;

/**
 * Copies XMP properties onto the columns of an image file; a property the file lacks is skipped.
 */
public final class XmpMapper {

    private final XmpDirectory directory;
    private final ImageFile imageFile;

    private XmpMapper(XmpDirectory directory, ImageFile imageFile) {
        this.directory = directory;
        this.imageFile = imageFile;
    }

    public static XmpMapper create(XmpDirectory directory, ImageFile imageFile) {
        return new XmpMapper(directory, imageFile);
    }

    /**
     * Maps the XMP property (e.g. {@code xmp:Rating}), converted by the given function.
     */
    public XmpMapper map(String property, Column column, Function<String, ?> converter) {
        // A property the file lacks gives null, and a converter returning null also leaves the
        // Optional empty, so in both cases the column keeps its earlier value.
        Optional.ofNullable(directory.getXmpProperties().get(property))
            .map(converter)
            .ifPresent(v -> imageFile.setValue(column, v));
        // Returns itself so that the mappings of one directory can be chained.
        return this;
    }
}
