/*
 * Holds a LocalDateTime together with a utc flag, which says whether the fields are in UTC or in
 * the system zone, and a kind that toString uses to pick its form. Conversions to milliseconds, to
 * Date and to zoned formats read the fields in the zone the flag names. Text is parsed either as
 * ISO or by a custom pattern, which toJavaPattern turns into java.time letters. If a custom parse
 * fails, the text is parsed again as ISO.
 */
package DravoDor;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

/**
 * A date and time value with nanosecond fraction. Its kind says what it stands for: 0 a
 * timestamp, 1 a date, 2 a time of day. A value read with a zone or offset is kept in UTC.
 */
public class Clock {
    /**
     * The wall-clock fields. They are in UTC when utc is set, otherwise in the system default
     * zone.
     */
    private LocalDateTime value;
    private boolean utc;
    /**
     * Stays 0 (timestamp) unless the date constructor, the ISO parse of a date or time, or setKind
     * changes it.
     */
    private int kind;

    private Clock(LocalDateTime value, boolean utc) {
        this.value = value;
        this.utc = utc;
    }

    public Clock(int year, int month, int day) {
        this(LocalDateTime.of(year, month, day, 0, 0), false);
        // Set after this(), because the private constructor leaves kind at 0.
        this.kind = 1;
    }

    public Clock(int year, int month, int day, int hour, int minute, int second) {
        this(year, month, day, hour, minute, second, 0);
    }

    public Clock(int year, int month, int day, int hour, int minute, int second, int fraction) {
        this(LocalDateTime.of(year, month, day, hour, minute, second, fraction), false);
    }

    public static Clock now() {
        // The local time in the system zone, with utc false and kind 0.
        return new Clock(LocalDateTime.now(), false);
    }

    /** The instant in milliseconds since 1970, as UTC fields when utc is true, else local ones. */
    public static Clock fromMillis(long millis, boolean utc) {
        ZoneId zone = utc ? ZoneOffset.UTC : ZoneId.systemDefault();
        return new Clock(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone), utc);
    }

    /**
     * Reads an ISO 8601 date, time or timestamp ("2024-03-05", "13:14:15.5", "2024-03-05 13:14:15",
     * "2024-03-05T13:14:15Z", "...+02:00").
     */
    public static Clock parse(String text) {
        if (text == null) {
            throw ErrorFactory.create("Invalid date-time string.");
        }
        // Turning the space into T lets "2024-03-05 13:14:15" parse as an ISO local date-time.
        String s = text.trim().replace(' ', 'T');
        try {
            // With no T, a colon after the first character marks a time of day, which is placed on
            // 0001-01-01. Anything else is read as a date at midnight.
            if (s.indexOf('T') < 0) {
                if (s.indexOf(':') > 0) {
                    Clock c = new Clock(LocalDateTime.of(LocalDate.of(1, 1, 1), LocalTime.parse(s)), false);
                    c.kind = 2;
                    return c;
                }
                Clock c = new Clock(LocalDate.parse(s).atStartOfDay(), false);
                c.kind = 1;
                return c;
            }
            // A trailing Z, or an offset after the T such as "+02:00" or "+0200", marks a zoned
            // value, which is shifted to UTC.
            if (s.endsWith("Z") || s.matches(".*T.*[+-]\\d\\d:?\\d\\d$")) {
                // A four-digit offset gets a colon added, so "+0200" becomes "+02:00", the form
                // OffsetDateTime.parse reads.
                OffsetDateTime odt = OffsetDateTime.parse(s.matches(".*[+-]\\d{4}$")
                        ? s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2) : s);
                return new Clock(odt.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime(), true);
            }
            // With no zone, the value is kept as local time with kind 0.
            return new Clock(LocalDateTime.parse(s), false);
        } catch (DateTimeParseException e) {
            throw ErrorFactory.create("Invalid date-time string.");
        }
    }

    /** Reads the text by the format (the patterns of format(String)). */
    public static Clock parse(String text, String format) {
        // The UNIX format with a numeric value counts seconds: "1.5" becomes 1500 ms, read as UTC
        // fields.
        if ("UNIX".equals(format) && text != null && text.trim().matches("\\d+(\\.\\d+)?")) {
            // Seconds since 1970.
            return fromMillis((long) (Double.parseDouble(text.trim()) * 1000), true);
        }
        try {
            // Any runtime failure here, including a null or malformed pattern, falls through to
            // the ISO parse of the text.
            DateTimeFormatter f = DateTimeFormatter.ofPattern(toJavaPattern(format), Locale.ENGLISH);
            // A Z or X in the format marks a zoned value, which is converted to UTC fields.
            if (format.contains("Z") || format.contains("X")) {
                return new Clock(ZonedDateTime.parse(text, f).withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime(), true);
            }
            return new Clock(LocalDateTime.parse(text, f), false);
        } catch (RuntimeException e) {
            return parse(text);
        }
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return this.kind;
    }

    public int getYear() {
        return this.value.getYear();
    }

    public int getMonth() {
        return this.value.getMonthValue();
    }

    public int getDay() {
        return this.value.getDayOfMonth();
    }

    public int getDayOfYear() {
        return this.value.getDayOfYear();
    }

    /** 0 for Sunday to 6 for Saturday. */
    public int getDayOfWeek() {
        // DayOfWeek runs from Monday 1 to Sunday 7; taking it mod 7 turns Sunday into 0 and leaves
        // the other days unchanged.
        return this.value.getDayOfWeek().getValue() % 7;
    }

    public int getHour() {
        return this.value.getHour();
    }

    public int getMinute() {
        return this.value.getMinute();
    }

    public int getSecond() {
        return this.value.getSecond();
    }

    public int getMillisecond() {
        // The nanoseconds are truncated: 123456789 gives 123.
        return this.value.getNano() / 1000000;
    }

    /** The fraction of the second in nanoseconds. */
    public int getFraction() {
        return this.value.getNano();
    }

    /** The milliseconds since 1970 (as toMillis). */
    public long getTime() {
        return toMillis();
    }

    public long toMillis() {
        // The fields are placed in UTC or in the system zone, depending on utc, before the instant
        // is taken.
        ZoneId zone = this.utc ? ZoneOffset.UTC : ZoneId.systemDefault();
        return this.value.atZone(zone).toInstant().toEpochMilli();
    }

    public Date toDate() {
        return new Date(toMillis());
    }

    /**
     * Formats by a pattern of java.time letters, where also a run of f gives that many fraction
     * digits, ddd the short and dddd the full day name, and tt AM or PM.
     */
    public String format(String pattern) {
        String javaPattern = toJavaPattern(pattern);
        if (javaPattern.contains("XXX")) {
            // A zone in the pattern gives the time in UTC, its zone written as Z.
            ZoneId zone = this.utc ? ZoneOffset.UTC : ZoneId.systemDefault();
            return DateTimeFormatter.ofPattern(javaPattern, Locale.ENGLISH).format(this.value.atZone(zone).withZoneSameInstant(ZoneOffset.UTC));
        }
        // Without a zone letter, the fields are printed exactly as stored, with no conversion.
        return DateTimeFormatter.ofPattern(javaPattern, Locale.ENGLISH).format(this.value);
    }

    /**
     * Works through the pattern in runs of one repeated letter. A run of f becomes up to nine S,
     * ddd becomes EEE, and dddd or longer becomes EEEE. Any run of t becomes a, and any run of z
     * or Z becomes XXX; other runs are copied as they are. For example, "HH:mm:ss.fff tt" becomes
     * "HH:mm:ss.SSS a".
     */
    private static String toJavaPattern(String pattern) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        boolean quoted = false;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int run = 1;
            // Runs are not counted inside quotes, so quoted text moves forward one character at a
            // time and is copied as it is.
            while (i + run < pattern.length() && pattern.charAt(i + run) == c && !quoted) {
                run++;
            }
            // A quote mark switches quoting on or off and is kept, so java.time sees the same
            // literal text.
            if (c == '\'') {
                quoted = !quoted;
                sb.append(c);
                i++;
                continue;
            }
            if (quoted) {
                sb.append(c);
            } else if (c == 'f') {
                sb.append("SSSSSSSSS", 0, Math.min(run, 9));
            } else if (c == 'd' && run >= 3) {
                sb.append(run == 3 ? "EEE" : "EEEE");
            } else if (c == 't') {
                sb.append('a');
            } else if (c == 'Z' || c == 'z') {
                sb.append("XXX");
            } else {
                for (int k = 0; k < run; k++) {
                    sb.append(c);
                }
            }
            i += quoted ? 1 : run;
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // A timestamp with any nonzero fraction shows three digits, so a value 5 ns past the
        // second prints ".000".
        switch (this.kind) {
            case 1:
                return format("yyyy-MM-dd");
            case 2:
                return format("HH:mm:ss");
            default:
                return this.value.getNano() == 0 ? format("yyyy-MM-dd HH:mm:ss") : format("yyyy-MM-dd HH:mm:ss.SSS");
        }
    }
}
