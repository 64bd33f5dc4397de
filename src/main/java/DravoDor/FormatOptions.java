package DravoDor;

import java.util.TimeZone;

/**
 * How date-times and other values are turned into text and back, on the client side or the
 * source's: the patterns (with the Clock letters), the time zone and the GMT rules, and what
 * becomes of values that cannot be read.
 */
public class FormatOptions {
    /** Makes FormatOptions. */
    public static final Factory factory = new Factory();

    /** The side of the connection the options are for. */
    public enum Side {
        Client, Server
    }

    private boolean useGmtForDates;
    private boolean reportsGmtTime;
    private boolean convertToGmt;
    private TimeZone timeZone = TimeZone.getDefault();
    private String dateTimeFormat;
    private String dateFormat;
    private String timeFormat;
    private String[] preferredDateFormats = new String[0];
    private Side side = Side.Client;
    private Boolean booleanAsBit;
    private boolean replaceInvalidDatesWithNull;
    private boolean replaceInvalidValuesWithNull;
    private int defaultTimestampScale = 3;
    private String emptyDateValue;

    /** The zone of the name; "Current" is this machine's. */
    public static TimeZone zone(String name) {
        return "Current".equalsIgnoreCase(name) ? TimeZone.getDefault() : TimeZone.getTimeZone(name);
    }

    public void setUseGmtForDates(boolean value) {
        this.useGmtForDates = value;
    }

    public void setReportsGmtTime(boolean value) {
        this.reportsGmtTime = value;
    }

    public void setConvertToGmt(boolean value) {
        this.convertToGmt = value;
    }

    public void setTimeZone(TimeZone value) {
        this.timeZone = value;
    }

    public void setDateTimeFormat(String value) {
        this.dateTimeFormat = value;
    }

    public void setDateFormat(String value) {
        this.dateFormat = value;
    }

    public void setTimeFormat(String value) {
        this.timeFormat = value;
    }

    public void setPreferredDateFormats(String[] value) {
        this.preferredDateFormats = value;
    }

    public void setSide(Side value) {
        this.side = value;
    }

    public void setBooleanAsBit(Boolean value) {
        this.booleanAsBit = value;
    }

    public void setReplaceInvalidDatesWithNull(boolean value) {
        this.replaceInvalidDatesWithNull = value;
    }

    public void setReplaceInvalidValuesWithNull(boolean value) {
        this.replaceInvalidValuesWithNull = value;
    }

    public void setDefaultTimestampScale(int value) {
        this.defaultTimestampScale = value;
    }

    public void setEmptyDateValue(String value) {
        this.emptyDateValue = value;
    }

    /** Makes new options with the defaults. */
    public static class Factory {
        public FormatOptions create() {
            return new FormatOptions();
        }
    }
}
