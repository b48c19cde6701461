/*
 * Converts between dates and text with SimpleDateFormat: the current moment is written in an ISO
 * 8601 pattern at UTC, and strings in a given pattern are parsed into Calendar objects in the
 * default time zone and locale, after their offset suffix is rewritten into the form the "Z"
 * pattern letter parses.
 */
package com.melrarix.sdk;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeFormatterEx {
    static final String ISO8601DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static final String FORMAT_HOURS = "HH:mm";
    public static final String FORMAT_DAY = "EEE HH:mm";
    public static final String FORMAT_MONTH = "EEE MMM dd HH:mm";
    public static final String FORMAT_YEAR = "yyyy MMM dd HH:mm";
    public static final String FORMAT_YEAR_NUMBER_MONTH = "yyyy MM dd HH:mm";

    /**
     * return date::time in ISO at UTC
     **/
    public static String getCalendarInISO() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat(ISO8601DATEFORMAT);
        // Setting UTC makes the numeric offset always print as +0000.
        df.setTimeZone(tz);
        return df.format( new Date() );
    }

    public static Calendar getCalendarFromISO( String datestring) {
        return getCalendar(ISO8601DATEFORMAT, datestring);
    }

    public static Calendar getCalendar(String format, String datestring) {
        if (format==null || datestring==null)
            return null;

        // strip the colon from a "+hh:mm" offset so it matches the "Z" pattern
        Integer idxp = datestring.lastIndexOf('+');
        Integer idxc = datestring.lastIndexOf(':');
        // Only a colon after the last '+' is removed, so "+02:00" becomes "+0200" while the colons
        // of the time part stay.
        if (idxp>0 && idxc>idxp) {
            datestring = new StringBuilder(datestring).replace(idxc, idxc +1, "" ).toString();
        }
        // Z at end of string?
        idxp = datestring.lastIndexOf('Z');
        // A "Z" meaning UTC becomes "+0000", e.g. "10:00:00Z" turns into "10:00:00+0000".
        if (idxp>0) {
            datestring = new StringBuilder(datestring).replace(idxp, idxp + 1, "+0000").toString();
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

        SimpleDateFormat dateformat = new SimpleDateFormat(format, Locale.getDefault());
        try {

            Date date = dateformat.parse(datestring);
            date.setHours(date.getHours());
            calendar.setTime(date);
        } catch (ParseException ex) {
            ex.printStackTrace();

            return null;
        }
        return calendar;
    }

    public static String getTime(String format, Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(calendar.getTime());
    }
}
