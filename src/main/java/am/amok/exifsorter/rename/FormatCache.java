/*
 * Caches date and number formatters by pattern string so each pattern is built only once;
 * clearCache empties both caches.
 */
package am.amok.exifsorter.rename;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.HashMap;
import java.util.Map;

public class FormatCache {

    private static final Map<String, DateTimeFormatter> dateFormats = new HashMap<>();
    private static final Map<String, NumberFormat> numberFormats = new HashMap<>();

    private FormatCache() {
        // static helper class
    }

    public static void clearCache() {
        dateFormats.clear();
        numberFormats.clear();
    }

    /**
     * The width is zeros plus one: zeroPad(7, 2) uses '%03d' and gives '007', and a value of zero
     * means no padding.
     */
    public static String zeroPad(int number, int zeros) {
        return zeros == 0
                ? String.valueOf(number)
                : String.format("%0" + (zeros + 1) + "d", number);
    }

    /**
     * A null date or pattern gives null; otherwise the formatter is built on first use and reused
     * after that.
     */
    public static String formatDate(Temporal date, String format) {
        return date == null || format == null
                ? null
                : dateFormats.computeIfAbsent(format, DateTimeFormatter::ofPattern)
                             .format(date);
    }

    public static String formatNumber(Number value, String format) {
        return value == null || format == null
                ? null
                : numberFormats.computeIfAbsent(format, DecimalFormat::new)
                               .format(value);
    }
}
