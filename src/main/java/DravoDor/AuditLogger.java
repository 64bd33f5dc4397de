/*
 * Sink for audit output: numeric codes with text, multi-field records, key/value pairs, warnings,
 * errors, free lines, and a flush call. It defines only the shapes of the calls; no state or call
 * order is laid down here.
 */
package DravoDor;

public interface AuditLogger {
    void logCode(int code, String text);

    void logRecord(int code, String text, int number, String first, String second, String third, String fourth, int count);

    void logPair(String key, String value);

    void logTriple(String first, String second, String third);

    void logWarning(String first, String second, String third);

    void logQuad(String first, String second, String third, String fourth);

    void logLine(String line);

    void flush();

    void logCountedEntry(String first, String second, int count, String third);

    void logExtendedEntry(String first, String second, int count, String third);

    void logError(String first, String second, String third);

    void logExtended(String first, String second, String third, String fourth);
}
