/*
 * Writes rows of strings as CSV text through a PrintWriter wrapped around the given Writer. Each
 * row goes to writeNext, which builds the whole line in memory and writes it at once; close then
 * flushes and closes the writer. Only the Writer constructor is visible outside the class, so a
 * comma separator, double-quote quoting and doubled quotes always apply.
 */
package com.velviria.collisionavoidance;

import java.io.PrintWriter;
import java.io.Writer;

class Export2CSV {
    private static final char DEFAULT_SEPARATOR = ',';
    private static final char DEFAULT_QUOTE_CHARACTER = '"';
    private static final char DEFAULT_ESCAPE_CHARACTER = '"';
    /**
     * Zero switches quoting or escaping off, which the default settings never do.
     */
    private static final char NO_QUOTE_CHARACTER = 0;
    private static final char NO_ESCAPE_CHARACTER = 0;
    private static final String DEFAULT_LINE_END = "\n";
    private final char chrSeparator;
    private final char chrQuote;
    private final char chrEscape;
    private final String strLineEnd;
    private final PrintWriter csvWriter;

    Export2CSV(Writer writer) {
        this(writer, DEFAULT_SEPARATOR, DEFAULT_QUOTE_CHARACTER, DEFAULT_ESCAPE_CHARACTER, DEFAULT_LINE_END);
    }

    private Export2CSV(Writer writer, char chrSeparator, char chrQuote, char chrEscape, String strLineEnd) {
        this.csvWriter = new PrintWriter(writer);
        this.chrSeparator = chrSeparator;
        this.chrQuote = chrQuote;
        this.chrEscape = chrEscape;
        this.strLineEnd = strLineEnd;
    }

    /**
     * Example: {"a\"b", null, "c"} becomes "a""b",,"c" followed by the line end. Each non-null
     * element is quoted, each quote inside it gets the escape character in front, and a null
     * leaves an empty field. An empty array writes only the line end.
     */
    void writeNext(String[] nextLine) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nextLine.length; i++) {
            if (i != 0) {
                sb.append(chrSeparator);
            }
            String nextElement = nextLine[i];
            if (null != nextElement) {
                if (NO_QUOTE_CHARACTER != chrQuote)
                    sb.append(chrQuote);
                for (int j = 0; j < nextElement.length(); j++) {
                    char nextChar = nextElement.charAt(j);
                    if (NO_ESCAPE_CHARACTER != chrEscape && nextChar == chrQuote) {
                        sb.append(chrEscape).append(nextChar);
                    } else if (NO_ESCAPE_CHARACTER != chrEscape && nextChar == chrEscape) {
                        sb.append(chrEscape).append(nextChar);
                    } else
                        sb.append(nextChar);
                }
                if (NO_QUOTE_CHARACTER != chrQuote)
                    sb.append(chrQuote);
            }
        }
        sb.append(strLineEnd);
        csvWriter.write(sb.toString());
    }

    void close() {
        // Flushing first pushes any buffered rows to the underlying writer before it is closed.
        csvWriter.flush();
        csvWriter.close();
    }
}
