package am.amok.exifsorter.rename;

import java.time.temporal.Temporal;

/**
 * Turns values into text and text into CSV fields.
 */
public final class CsvEscaper {

    private static final char SEPARATOR = ',';

    private static final char QUOTE = '"';

    private CsvEscaper() {
        // static helper class
    }

    /**
     * Formats a value: dates and numbers with the given pattern, everything else by its {@code toString()}.
     *
     * @param value  the value, may be null
     * @param format the date or number pattern, may be null
     * @return the text, empty for null
     */
    public static String format(Object value, String format) {
        String result = null;
        if (value == null) {
            result = "";
        } else if (format != null && value instanceof Temporal temporal) {
            result = FormatCache.formatDate(temporal, format);
        } else if (format != null && value instanceof Number number) {
            result = FormatCache.formatNumber(number, format);
        }
        // Reached with a null result when there is no format, the value is neither a date nor a
        // number, or formatting gave null; a null value never gets here, since it already set an
        // empty result.
        return result == null ? value.toString() : result;
    }

    /**
     * Makes one CSV field: quoted when it holds the separator, a quote or a line break, quotes doubled.
     *
     * @param field the text
     * @return the field as written in a CSV row
     */
    public static String escape(String field) {
        // The field must not be null; text without separator, quote or line break is written
        // unquoted.
        if (field.indexOf(SEPARATOR) < 0 && field.indexOf(QUOTE) < 0 && field.indexOf('\n') < 0 && field.indexOf('\r') < 0) {
            return field;
        }
        // E.g. a"b,c becomes "a""b,c".
        return QUOTE + field.replace("\"", "\"\"") + QUOTE;
    }
}
