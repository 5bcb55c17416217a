/*
 * Checks that CsvEscaper leaves plain text alone and quotes a field containing a comma, quote or
 * line break, doubling each inner quote.
 */
package am.amok.exifsorter.rename;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CsvEscaperTest {

    @Test
    void fieldsWithSeparatorQuoteOrLineBreakAreQuoted() {
        assertEquals("plain text", CsvEscaper.escape("plain text"));
        assertEquals("\"a,b\"", CsvEscaper.escape("a,b"));
        assertEquals("\"say \"\"hi\"\"\"", CsvEscaper.escape("say \"hi\""));
        assertEquals("\"two\nlines\"", CsvEscaper.escape("two\nlines"));
    }
}
