package DravoDor;

/**
 * The connection as the program's parts see it: its connection properties and its log.
 */
public interface ConnectionProps {
    /** The connection property of the name, ignoring case, or null. */
    String getProperty(String name);

    Logger getLogger();

    /** The connection property of the name, as getProperty. */
    default String get(String name) {
        return getProperty(name);
    }

    default boolean getBoolean(String name, boolean defaultValue) {
        return StringUtils.toBoolean(getProperty(name), defaultValue);
    }

    default int getInt(String name, int defaultValue) {
        return StringUtils.toInt(getProperty(name), defaultValue);
    }

    /** The connection property of the name, as getProperty. */
    default String getString(String name) {
        return getProperty(name);
    }
}
