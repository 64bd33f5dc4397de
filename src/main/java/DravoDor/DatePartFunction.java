/*
 * Implements a date-part function that takes a part name and a date-time string and returns that
 * part of the date as text. The string is parsed with Clock.parse. The part name is looked up
 * case-insensitively in a static alias table and switched on as a code. Numeric parts come back as
 * decimal text, while month and weekday come back as names from Clock.format. A wrong argument
 * count, an empty part name, an unparseable date, an unknown part and tzoffset all throw.
 */
package DravoDor;

import java.util.Calendar;
import java.util.Hashtable;

public class DatePartFunction extends BaseFunction implements Function {

    @Override
    public String evaluate(String[] args) throws AdoException {

        String result = null;
        // Arguments are ordered part name first and date-time string second.
        if (args.length != 2)
            throw ErrorFactory.create(StringUtils.getClassName(this), "Two parameters are required.", new Object[0]);

        // Only the part name is checked here. The date string is validated solely by Clock.parse
        // below.
        if (args[0] == null || args[0].length() <= 0)
            throw ErrorFactory.create(StringUtils.getClassName(this), "The date part cannot be null.", new Object[0]);

        String datepart = args[1];
        Clock clock = null;
        // Any parse exception becomes this single error, and its detail is dropped.
        try {
            clock = Clock.parse(datepart);
        } catch (Exception e) {
            throw ErrorFactory.create(StringUtils.getClassName(this), "Invalid date-time string.", new Object[0]);
        }

        // -1 marks an unknown part name and sends it to the default branch.
        int index = -1;
        if (datePartCodes.containsKey(args[0].toLowerCase()))
            index = ((Integer) datePartCodes.get(args[0].toLowerCase())).intValue();
        switch (index) {
            case YEAR:
                result = "" + clock.getYear();
                break;
            case QUARTER:
                // With months numbered from one, months 1 to 12 map to quarters 1 to 4: month 8
                // gives (8-1)/3+1 = 2+1 = 3.
                result = "" + (((clock.getMonth() - 1) / 3) + 1);
                break;
            case MONTH:
                result = clock.format("MMMM");
                break;
            case DAYOFYEAR:
                result = "" + clock.getDayOfYear();
                break;
            case DAY:
                result = "" + clock.getDay();
                break;
            case WEEK:
                // Uses a default-locale Calendar with Sunday as the first day of the week. The
                // minimal days in the first week still follow the default locale, which affects
                // WEEK_OF_YEAR near the year's start.
                Calendar calendar = Calendar.getInstance();
                calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                calendar.setTime(clock.toDate());
                result = "" + calendar.get(Calendar.WEEK_OF_YEAR);
                break;
            case WEEKDAY:
                result = clock.format("dddd");
                break;
            case HOUR:
                result = "" + clock.getHour();
                break;
            case MINUTE:
                result = "" + clock.getMinute();
                break;
            case SECOND:
                result = "" + clock.getSecond();
                break;
            case MILLISECOND:
                result = "" + clock.getMillisecond();
                break;
            case MICROSECOND:
                result = clock.format("ffffff");
                break;
            case NANOSECOND:
                result = clock.format("fffffff00");
                break;
            case TZOFFSET:
                // tzoffset and tz are in the alias table but are always rejected here.
                throw ErrorFactory.create(StringUtils.getClassName(this), "TZoffset is not yet supported.", new Object[0]);
            default:
                // Unknown part names throw InvalidArgumentException, a different type from the
                // other argument errors.
                throw new InvalidArgumentException(ErrorFactory.localize("Invalid date-part string."));
        }

        return result;
    }


    /**
     * These are part codes used only as switch labels, so only their distinctness matters.
     */
    private static final int YEAR = 0;
    private static final int QUARTER = 1;
    private static final int MONTH = 2;
    private static final int DAYOFYEAR = 3;
    private static final int DAY = 4;
    private static final int WEEK = 5;
    private static final int WEEKDAY = 6;
    private static final int HOUR = 7;
    private static final int MINUTE = 8;
    private static final int SECOND = 9;
    private static final int MILLISECOND = 10;
    private static final int MICROSECOND= 11;
    private static final int NANOSECOND = 12;
    private static final int TZOFFSET = 13;

    /**
     * Maps each lowercase alias to its part code, and several aliases can share one code. For
     * example, "year", "yy" and "yyyy" all give YEAR, while "y" gives DAYOFYEAR and "m" gives
     * MONTH.
     */
    private static Hashtable datePartCodes = new Hashtable();
    static {
        datePartCodes.put("year", new Integer(YEAR));
        datePartCodes.put("yy", new Integer(YEAR));
        datePartCodes.put("yyyy", new Integer(YEAR));
        datePartCodes.put("quarter", new Integer(QUARTER));
        datePartCodes.put("qq", new Integer(QUARTER));
        datePartCodes.put("q", new Integer(QUARTER));
        datePartCodes.put("month", new Integer(MONTH));
        datePartCodes.put("mm", new Integer(MONTH));
        datePartCodes.put("m", new Integer(MONTH));
        datePartCodes.put("dayofyear", new Integer(DAYOFYEAR));
        datePartCodes.put("dy", new Integer(DAYOFYEAR));
        datePartCodes.put("y", new Integer(DAYOFYEAR));        
        datePartCodes.put("day", new Integer(DAY));
        datePartCodes.put("dd", new Integer(DAY));
        datePartCodes.put("d", new Integer(DAY));
        datePartCodes.put("week", new Integer(WEEK));
        datePartCodes.put("wk", new Integer(WEEK));
        datePartCodes.put("ww", new Integer(WEEK));
        datePartCodes.put("weekday", new Integer(WEEKDAY));
        datePartCodes.put("dw", new Integer(WEEKDAY));
        datePartCodes.put("hour", new Integer(HOUR));
        datePartCodes.put("hh", new Integer(HOUR));
        datePartCodes.put("minute", new Integer(MINUTE));
        datePartCodes.put("mi", new Integer(MINUTE));
        datePartCodes.put("n", new Integer(MINUTE));
        datePartCodes.put("second", new Integer(SECOND));
        datePartCodes.put("ss", new Integer(SECOND));
        datePartCodes.put("s", new Integer(SECOND));
        datePartCodes.put("millisecond", new Integer(MILLISECOND));
        datePartCodes.put("ms", new Integer(MILLISECOND));
        datePartCodes.put("microsecond", new Integer(MICROSECOND));
        datePartCodes.put("mcs", new Integer(MICROSECOND));
        datePartCodes.put("nanosecond", new Integer(NANOSECOND));
        datePartCodes.put("ns", new Integer(NANOSECOND));
        datePartCodes.put("tzoffset", new Integer(TZOFFSET));
        datePartCodes.put("tz", new Integer(TZOFFSET));
    }
}
