package am.amok.exifsorter.model.directory;

import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.tag.Column;

import com.drew.lang.Rational;
import com.drew.metadata.Directory;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Optional;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Copies the tags of one metadata-extractor directory onto the columns of an image file.
 * Every map method returns the mapper for chaining; a tag the file lacks is skipped.
 */
public final class DirectoryMapper<T extends Directory> {

    /**
     * Reading the date as UTC and converting back with UTC returns the same clock time that is
     * written in the file, whatever the JVM's default zone. For example, 14:30 stays 14:30.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone(ZoneOffset.UTC);

    private final T directory;
    private final ImageFile imageFile;

    private DirectoryMapper(T directory, ImageFile imageFile) {
        this.directory = directory;
        this.imageFile = imageFile;
    }

    public static <T extends Directory> DirectoryMapper<T> create(T directory, ImageFile imageFile) {
        return new DirectoryMapper<>(directory, imageFile);
    }

    /**
     * Maps the tag's value as a string.
     */
    public DirectoryMapper<T> mapTag(int tag, Column column) {
        return map(tag, column, directory::getString, Function.identity(), null);
    }

    /**
     * Maps the tag's value as an integer.
     */
    public DirectoryMapper<T> mapInt(int tag, Column column) {
        return map(tag, column, directory::getInteger, Function.identity(), null);
    }

    /**
     * Maps the tag's readable description.
     */
    public DirectoryMapper<T> mapExifTag(int tag, Column column) {
        return map(tag, column, directory::getDescription, Function.identity(), null);
    }

    /**
     * Maps the flash tag to whether the flash fired (bit 0).
     */
    public DirectoryMapper<T> mapFlag(int tag, Column column) {
        // Bit 0 set means the flash fired. For example, 0x19 gives true and 0x10 gives false.
        return map(tag, column, directory::getInteger, flash -> (flash & 0x1) != 0, null);
    }

    /**
     * Maps the tag's value as a double, formatted by the given function.
     */
    public DirectoryMapper<T> mapFormatted(int tag, Column column, Function<Double, String> formatter) {
        return map(tag, column, directory::getDoubleObject, formatter, null);
    }

    /**
     * Maps the tag's rational value: the value from the first function, the shown text from the second.
     */
    public DirectoryMapper<T> mapFormattedParsed(int tag, Column column, Function<Rational, ?> valueFunction,
            Function<Rational, String> textFunction) {
        return map(tag, column, directory::getRational, valueFunction, textFunction);
    }

    /**
     * Maps the tag's description: the value from the first function, the shown text from the second.
     */
    public DirectoryMapper<T> mapExifTagParsed(int tag, Column column, Function<String, ?> valueFunction,
            Function<String, String> textFunction) {
        return map(tag, column, directory::getDescription, valueFunction, textFunction);
    }

    /**
     * Maps a date tag to a {@link LocalDateTime}, keeping the wall-clock time written in the file.
     */
    public DirectoryMapper<T> mapDate(int tag, Column column) {
        return map(tag, column, t -> directory.getDate(t, UTC),
                (Date date) -> LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC), null);
    }

    /**
     * Maps the tag's raw bytes, turned into text by the given function.
     */
    public DirectoryMapper<T> mapText(int tag, Column column, Function<byte[], String> converter) {
        return map(tag, column, directory::getByteArray, converter, null);
    }

    /**
     * Maps the tag's integer value, converted by the given function.
     */
    public DirectoryMapper<T> mapConverted(int tag, Column column, Function<Integer, ?> converter) {
        return map(tag, column, directory::getInteger, converter, null);
    }

    private <V> DirectoryMapper<T> map(int tag, Column column, IntFunction<V> reader,
            Function<? super V, ?> valueFunction, Function<? super V, String> textFunction) {
        // An absent tag, or one the reader cannot convert and returns null for, leaves the
        // column's existing value and text untouched.
        if (directory.containsTag(tag)) {
            Optional.ofNullable(reader.apply(tag)).ifPresent(v -> {
                // The converted value is stored as the function returns it, null included.
                imageFile.setValue(column, valueFunction.apply(v));
                if (textFunction != null) {
                    // The text is only set when a text function is given. Otherwise the column's
                    // text is left as is.
                    imageFile.setText(column, textFunction.apply(v));
                }
            });
        }
        return this;
    }
}
