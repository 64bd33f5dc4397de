package DravoDor;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.TimeZone;

/**
 * A point in time with its zone, parsed from ISO-8601 text and written with .NET-style patterns
 * ("fff" milliseconds, "zzz" the offset as +hh:mm).
 */
public class DateTime {
    private final ZonedDateTime value;

    private DateTime(ZonedDateTime value) {
        this.value = value;
    }

    /** Text without a zone as local time (UTC when utc). */
    public static DateTime parseLocal(String text, boolean utc) {
        return parse(text, utc);
    }

    /** Text read in the zone named (its own offset wins when it has one). */
    public static DateTime parseWithZone(String text, String zone) {
        return new DateTime(read(text, zoneOf(zone).toZoneId()));
    }

    /** Text with its offset, or else in UTC (utc) or the local zone. */
    public static DateTime parse(String text, boolean utc) {
        return new DateTime(read(text, utc ? ZoneOffset.UTC : ZoneId.systemDefault()));
    }

    public static DateTime fromMillis(long millis, boolean utc) {
        return new DateTime(Instant.ofEpochMilli(millis).atZone(utc ? ZoneOffset.UTC : ZoneId.systemDefault()));
    }

    /** The zone of the name; UTC when there is none. */
    public static TimeZone zoneOf(String zone) {
        return StringUtils.isEmpty(zone) ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(zone);
    }

    private static ZonedDateTime read(String text, ZoneId zone) {
        String t = text.trim().replace(' ', 'T');
        try {
            return OffsetDateTime.parse(t).atZoneSameInstant(zone);
        } catch (DateTimeParseException e) {
            if (t.indexOf('T') < 0) {
                return LocalDate.parse(t).atStartOfDay(zone);
            }
            return LocalDateTime.parse(t).atZone(zone);
        }
    }

    public long toMillis() {
        return this.value.toInstant().toEpochMilli();
    }

    public String format(String pattern) {
        return format(pattern, false);
    }

    /** Written with the pattern, in UTC when utc. */
    public String format(String pattern, boolean utc) {
        ZonedDateTime v = utc ? this.value.withZoneSameInstant(ZoneOffset.UTC) : this.value;
        String p = pattern.replace("fff", "SSS").replace("zzz", "xxx");
        return DateTimeFormatter.ofPattern(p).format(v);
    }
}
