/*
 * Stand-in for the platform: date settings of the system (its time zone).
 */
package kd.bos.service;

import java.time.ZoneId;
import java.util.TimeZone;

/**
 * Date settings of the system.
 */
public class KDDateUtils {

    /** System property naming the system time zone, e.g. "Asia/Shanghai". */
    private static final String TIME_ZONE_PROPERTY = "kd.sys.timezone";

    private KDDateUtils() {
    }

    /**
     * Returns the time zone of the system: the zone named by the system property
     * "kd.sys.timezone" when set, else the JVM's default time zone.
     *
     * @throws java.time.DateTimeException when the property names no known time zone
     */
    public static TimeZone getSysTimeZone() {
        String zoneId = System.getProperty(TIME_ZONE_PROPERTY);
        if (zoneId == null || zoneId.trim().isEmpty()) {
            return TimeZone.getDefault();
        }
        // ZoneId rejects an unknown zone id instead of quietly falling back to GMT.
        return TimeZone.getTimeZone(ZoneId.of(zoneId.trim()));
    }
}
