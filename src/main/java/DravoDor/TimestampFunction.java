/*
 * Builds a timestamp text from eight string arguments: year, month, day, hour, minutes, seconds,
 * fraction and precision. Each argument is parsed as an integer, with its own error on failure,
 * the first six are formatted through Clock as "yyyy-MM-dd HH:mm:ss", and the fraction text,
 * fitted to the precision, is added after a dot.
 */
package DravoDor;

public class TimestampFunction extends BaseFunction implements Function {
  @Override
  public String evaluate(String[] args) throws AdoException {
    // The count is checked before any parsing, so seven or nine arguments fail here without any
    // value being validated.
    if (args.length != 8)
      throw ErrorFactory.create(StringUtils.getClassName(this), "Eight parameters are required.", new Object[0]);
    int year;
    try {
      year = Integer.parseInt(args[0]);
    }
    catch (Exception e) {
      throw ErrorFactory.create(StringUtils.getClassName(this), "Year is not a valid value.", new Object[0]);
    }
    int month;
    try {
      month = Integer.parseInt(args[1]);
    }
    catch (Exception e) {
      throw ErrorFactory.create(StringUtils.getClassName(this), "Month is not a valid value.", new Object[0]);
    }
    int day;
    try {
      day = Integer.parseInt(args[2]);
    }
    catch (Exception e) {
      throw ErrorFactory.create(StringUtils.getClassName(this), "Day is not a valid value.", new Object[0]);
    }
    int hour;
    try {
      hour = Integer.parseInt(args[3]);
    }
    catch (Exception e) {
      throw ErrorFactory.create(StringUtils.getClassName(this), "Hour is not a valid value.", new Object[0]);
    }
    int minutes;
    try {
      minutes = Integer.parseInt(args[4]);
    }
    catch (Exception e) {
      throw ErrorFactory.create(StringUtils.getClassName(this), "Minutes is not a valid value.", new Object[0]);
    }
    int seconds;
    try {
      seconds = Integer.parseInt(args[5]);
    }
    catch (Exception e) {
      throw ErrorFactory.create(StringUtils.getClassName(this), "Seconds is not a valid value.", new Object[0]);
    }
    int fraction;
    try {
      // Parsing the fraction only checks that it is an integer; the text itself is what gets
      // appended.
      fraction = Integer.parseInt(args[6]);
    }
    catch (Exception e) {
      throw ErrorFactory.create(StringUtils.getClassName(this), "Fraction is not valid.", new Object[0]);
    }
    int precision;
    try {
      precision = Integer.parseInt(args[7]);
    }
    catch (Exception e) {
      throw ErrorFactory.create(StringUtils.getClassName(this), "Precision parameter is not valid.", new Object[0]);
    }
    // The fraction is never passed to Clock; it is appended as text below.
    String timestamp = new Clock(year, month, day, hour, minutes, seconds).format("yyyy-MM-dd HH:mm:ss");
    // pad with zeros or truncate the fraction to the requested precision
    String fractionText = args[6].trim();
    // Zeros are appended on the right, so fraction "5" with precision 3 gives ".500" and "005" gives
    // ".005". A longer
    // fraction is cut from the right: 123456 with precision 3 gives ".123".
    if (precision > fractionText.length()) {
      for (int i = precision - fractionText.length(); i > 0; i--)
        fractionText = fractionText + "0";
    }
    else if (precision <= 0) {
      fractionText = "";
    }
    else {
      // When the precision equals the text length the whole fraction is kept: "123" with precision
      // 3 gives ".123".
      fractionText = fractionText.substring(0, precision);
    }
    // Only the precision branch can leave the text empty, so the dot is added exactly when the
    // precision is positive.
    if (fractionText.length() > 0)
      timestamp = timestamp + "." + fractionText;
    return timestamp;
  }
}
