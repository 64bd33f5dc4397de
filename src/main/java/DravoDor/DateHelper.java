package DravoDor;

/**
 * Reads parts of a date-time text.
 */
public class DateHelper {
    /** The day of the month of the date-time. */
    public String compute(String value, String[] params) throws AuthException {
        try {
            return String.valueOf(Clock.parse(value).getDay());
        } catch (AuthException e) {
            throw ErrorFactory.create("DAY", "Invalid date-time string.");
        }
    }
}
