/*
 * Returns one part of a date-time string as text. The parameters are the part name, the date-time,
 * and an optional datefirst from 1 to 7. The part name is lowercased and looked up in a static
 * alias table, which the static initializer fills once. The resulting code picks a field of the
 * parsed Clock or runs a Calendar week computation.
 */
package DravoDor;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * The <code>DatePartFunction2</code> returns the date part of an expression.
 */
public class DatePartFunction2 extends BaseFunction
    implements Function {
  /**
   * Maps each lowercase alias to a part code; for example, "yy", "yyyy" and "year" all give 0.
   */
  private static Hashtable DATE_PART_CODES = new Hashtable();

  @Override
  public String evaluate(String[] params) throws AuthException{
    // Checks run in this order: parameter count, a non-empty part name, a parseable date-time,
    // then datefirst. The part name itself is only checked at the switch.
    if (params.length < 2)
      throw ErrorFactory.create(StringUtils.getClassName(this),
                                           "You must set at least two parameters.");
    if (params.length > 3)
      throw ErrorFactory.create(StringUtils.getClassName(this),
                                           "You can set at most three parameters.");
    if (params[0] == null || params[0].length() <= 0)
      throw ErrorFactory.create(StringUtils.getClassName(this),
                                           "The date part cannot be null.");

    String dateTime = params[1];
    String dateFirst = "";
    String datePart = params[0].toLowerCase();
    if (params.length > 2)
      dateFirst = params[2];
    Clock clock;

    try {
      clock = Clock.parse(dateTime);
    }
    catch (Exception e) {
      throw ErrorFactory.create(StringUtils.getClassName(this),
                                           "Invalid date-time string.");
    }

    boolean parsedOK = true;
    int first = 7;
    try {
      // A missing, null or empty datefirst keeps 7; non-integer text makes parseInt throw and
      // fails like an out-of-range value.
      if (dateFirst != null && dateFirst.length() > 0)
        first = Integer.parseInt(dateFirst);
      if (first < 1 || first > 7)
        parsedOK = false;
    }
    catch (Exception e) {
      parsedOK = false;
    }

    if (parsedOK == false)
      throw ErrorFactory.create(StringUtils.getClassName(this),
                                           "The datefirst parameter must be an integer from 1 to 7.");

    // Turns datefirst into a Calendar day constant: 7 gives 1 (SUNDAY), 1 gives 2 (MONDAY), and 6
    // gives 7 (SATURDAY).
    first = first % 7 + 1;

    // Unknown aliases keep -1 and reach the default branch, which throws InvalidArgumentException.
    int code = -1;
    if (DATE_PART_CODES.containsKey(datePart))
      code = ( (Integer) DATE_PART_CODES.get(datePart)).intValue();

    Calendar calendar;
    switch (code) {
      case 0: //YEAR;
        return "" + clock.getYear();
      case 1: //QUARTER;
        // Months 1-3 give 1 and 4-6 give 2; month 11 gives 10/3+1 = 4.
        return "" + ( (clock.getMonth() - 1) / 3 + 1);
      case 2: //MONTH;
        return "" + clock.getMonth();
      case 3: //DAYOFYEAR;
        return "" + clock.getDayOfYear();
      case 4: //DAY;
        return "" + clock.getDay();
      case 5: //WEEK;
        // Only the first day of the week comes from datefirst; the minimal days in the first week
        // come from the default Calendar's locale.
        calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(first);
        calendar.setTime(clock.toDate());
        return "" + calendar.get(Calendar.WEEK_OF_YEAR);
      // ISO 8601: weeks start on Monday and the first week holds four days of the year, whatever
      // datefirst and the locale say.
      case 14: //ISO_WEEK;
        calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(4);
        calendar.setTime(clock.toDate());
        return "" + calendar.get(Calendar.WEEK_OF_YEAR);
      case 6: //WEEKDAY;
        // Shifts the day so that the day equal to first becomes 1. Example with first 2: d 2 gives
        // 1, d 7 gives 6, and d 1 gives 1+7-2+1 = 7.
        int d = clock.getDayOfWeek() + 1;
        if (d >= first)
          d -= first - 1;
        else
          d += 7 - first + 1;
        return "" + d;
      case 7: //HOUR;
        return "" + clock.getHour();
      case 8: //MINUTE;
        return "" + clock.getMinute();
      case 9: //SECOND;
        return "" + clock.getSecond();
      case 10: //MILLISECOND;
        return "" + clock.getMillisecond();
      case 11: //MICROSECOND;
        return clock.format("ffffff");
      case 12: //NANOSECOND;
        return clock.format("fffffff00");
      case 13: //TZOFFSET;
        // tz and tzoffset are recognized aliases, but this branch always throws.
        throw ErrorFactory.create(StringUtils.getClassName(this),
                                             "TZoffset is not yet supported.");
      default:
        throw new InvalidArgumentException(ErrorFactory.localize("Invalid date-part string."));
    }
  }

  static{
    DATE_PART_CODES.put("year", 0);
    DATE_PART_CODES.put("yy", 0);
    DATE_PART_CODES.put("yyyy", 0);
    DATE_PART_CODES.put("quarter", 1);
    DATE_PART_CODES.put("qq", 1);
    DATE_PART_CODES.put("q", 1);
    DATE_PART_CODES.put("month", 2);
    DATE_PART_CODES.put("mm", 2);
    DATE_PART_CODES.put("m", 2);
    DATE_PART_CODES.put("dayofyear", 3);
    DATE_PART_CODES.put("dy", 3);
    DATE_PART_CODES.put("y", 3);
    DATE_PART_CODES.put("day", 4);
    DATE_PART_CODES.put("dd", 4);
    DATE_PART_CODES.put("d", 4);
    DATE_PART_CODES.put("week", 5);
    DATE_PART_CODES.put("wk", 5);
    DATE_PART_CODES.put("ww", 5);
    DATE_PART_CODES.put("weekday", 6);
    DATE_PART_CODES.put("dw", 6);
    DATE_PART_CODES.put("hour", 7);
    DATE_PART_CODES.put("hh", 7);
    DATE_PART_CODES.put("minute", 8);
    DATE_PART_CODES.put("mi", 8);
    DATE_PART_CODES.put("n", 8);
    DATE_PART_CODES.put("second", 9);
    DATE_PART_CODES.put("ss", 9);
    DATE_PART_CODES.put("s", 9);
    DATE_PART_CODES.put("millisecond", 10);
    DATE_PART_CODES.put("ms", 10);
    DATE_PART_CODES.put("microsecond", 11);
    DATE_PART_CODES.put("mcs", 11);
    DATE_PART_CODES.put("nanosecond", 12);
    DATE_PART_CODES.put("ns", 12);
    DATE_PART_CODES.put("tzoffset", 13);
    DATE_PART_CODES.put("tz", 13);
    DATE_PART_CODES.put("iso_week", 14);
    DATE_PART_CODES.put("isowk", 14);
    DATE_PART_CODES.put("isoww", 14);
  }
}
