/*
 * Receives log output of several kinds: numbered codes, plain text, name-value pairs, and messages
 * tagged with a source and SQL text at various detail levels. A flush call ends the set.
 */
package DravoDor;

public interface EventSink
{
	void logCode(int level, String name);
	void logText(String name);
	void logPair(String name, String value);
	void logError(String source, String sql, String error);
	void logMessage(String source, String sql, String message);
	void logNote(String source, String sql, String message);
	void logDetailed(String source, String sql, String value, String message);
	void logTrace(String source, String sql, String value, String message);
	void logWarning(String source, String sql, int value, String message);
	void logFull(int level, String source, int value, String name, String sql, String error, String message, int version);
	void logEvent(String source, String sql, int type, String message);
	void flush();	
}
