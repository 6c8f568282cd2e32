package org.apache.oozie.client.rest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.simple.JSONArray;

/**
 * JSON utility methods.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Format a date in RFC 822 form in the given time zone.
     *
     * @param date the date to format.
     * @param timeZoneId the time zone to use.
     * @return the RFC 822 text of the date, or <code>null</code> for a null date.
     */
    public static String formatDateRfc822(Date date, String timeZoneId) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(date);
    }

    /**
     * Convert a list of beans to a JSONArray.
     *
     * @param beans the beans; <code>null</code> gives an empty array.
     * @param timeZoneId time zone to use for the dates in the JSONObjects.
     * @return the corresponding JSONArray.
     */
    @SuppressWarnings("unchecked")
    public static JSONArray toJSONArray(List<? extends JsonBean> beans, String timeZoneId) {
        JSONArray array = new JSONArray();
        if (beans != null) {
            for (JsonBean bean : beans) {
                array.add(bean.toJSONObject(timeZoneId));
            }
        }
        return array;
    }
}
