/*
 * Builds file names from a pattern string by putting metadata column values in place of the column
 * variables found in it. The constructor takes each sortable column whose variable occurs in the
 * pattern and turns it into a NameTransform that rewrites the text. It then chains them all into
 * one function, and format runs that chain on the stored pattern for a given file. For columns
 * marked for sanitizing, characters that the current operating system forbids in names are
 * replaced with a dash.
 */
package am.amok.exifsorter.rename;

import am.amok.exifsorter.exception.SorterRuntimeException;
import am.amok.exifsorter.model.ImageFile;
import am.amok.exifsorter.model.tag.Column;
import am.amok.exifsorter.model.tag.MetadataType;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileNameFormatter {

    /**
     * This is a character class of the current operating system's forbidden characters, each
     * quoted so regex metacharacters match literally. If the system cannot be determined, class
     * initialization fails with the exception below.
     */
    private static final Pattern DISALLOWED_PATTERN = OperatingSystem.current()
                                                                     .map(OperatingSystem::getForbiddenCharacters)
                                                                     .map(chars -> Stream.of(chars)
                                                                                         .map(String::valueOf)
                                                                                         .map(Pattern::quote)
                                                                                         .collect(Collectors.joining()))
                                                                     .map(s -> "[" + s + "]")
                                                                     .map(Pattern::compile)
                                                                     .orElseThrow(() -> new SorterRuntimeException("Unable to generate disallowed path pattern"));

    private String pattern;
    private NameTransform formatter;

    private static String sanitize(Column column, String text) {
        if (column.isSanitized()) {
            text = DISALLOWED_PATTERN.matcher(text)
                                     .replaceAll("-");
        }
        return text;
    }

    public FileNameFormatter(String pattern, boolean warnOnMissing) {
        Objects.requireNonNull(pattern, "No format string given");
        this.pattern = pattern;

        Predicate<Column> filter = e -> warnOnMissing;
        formatter = MetadataType.columns()
                                .parallel()
                                .filter(Column::isSortable)
                                .filter(filter.or(Column::isSortable))
                                .filter(column -> pattern.contains(column.getVariable()))
                                .map(column -> (NameTransform) (text, file) -> text.replaceAll(column.getVariable(), Matcher.quoteReplacement(file.getText(column)
                                                                                                                           .map(value -> sanitize(column, value))
                                                                                                                           .orElse(""))))
                                .reduce(NameTransform::chain)
                                .orElseGet(() -> (text, file) -> text);

    }

    public String format(ImageFile file) {
        Objects.requireNonNull(file, "ImageFile must not be null");
        return formatter.apply(pattern, file);
    }
}
