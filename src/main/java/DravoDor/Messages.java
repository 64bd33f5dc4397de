package DravoDor;

/**
 * The texts of the messages. There is one language, so a message is its own text.
 */
public final class Messages {
    private Messages() {
    }

    public static String get(String message) {
        return message;
    }
}
