/*
 * Converts between the stored "yyyy-MM-dd HH:mm:ss" text form and locale-formatted display
 * strings. formatNow, formatDateTime and formatCalendar all route through formatDateTimeOptional.
 * That method parses the stored form and uses DateUtils to render a numeric date with year, plus
 * the time when asked. normalizeDate goes the other way, from the locale's short date format back
 * to the stored form.
 */
package com.telvatec.sqbx.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatter
{
    public static String formatNow(Context context) {return formatCurrentDateTime(context, true);}
    public static String formatDateTime(Context context, String datetime) {return formatDateTimeOptional(context, datetime, true);}
    public static String formatDateTimeOptional(Context context, String datetime, boolean withTime)
    {
        try
        {
            // A 10-character value, a bare yyyy-MM-dd date, is padded to midnight so the single
            // pattern below can parse it; any parse failure or null input ends in the catch and
            // yields an empty string.
            if (datetime.length() == 10) datetime += " 00:00:00";
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar c = Calendar.getInstance();
            c.setTime(s.parse(datetime));
            long d = c.getTimeInMillis();
            int flags = (withTime ? DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME
                                  : DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            return DateUtils.formatDateTime(context.getApplicationContext(), d, flags);
        }
        catch (Exception ex) {return "";}
    }
    public static String formatCalendar(Context context, Calendar c, boolean withTime)
    {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = s.format(c.getTime());
        return formatDateTimeOptional(context, date, withTime);
    }
    public static String formatCurrentDateTime(Context context, boolean withTime)
    {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = s.format(new Date());
        return formatDateTimeOptional(context, date, withTime);
    }
    public static String formatTimeOnly(Context context, String date)
    {
        try
        {
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar c = Calendar.getInstance();
            c.setTime(s.parse(date));
            long d = c.getTimeInMillis();
            // Unlike formatDateTimeOptional this does not pad, so a date without a time fails to
            // parse and returns an empty string.
            return DateUtils.formatDateTime(context, d, DateUtils.FORMAT_SHOW_TIME);
        }
        catch (Exception ex) {return "";}
    }




    public static String normalizeDate(Context context, String date, boolean withTime)
    {
        if (date.isEmpty()) return null;

        // The input is parsed with the locale's short date format, so no time part is read and the
        // output time is 00:00:00 when withTime is set; an empty input or any parse failure gives
        // null.
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        Date d;
        try
        {
            try
            {
                d = format.parse(date);
                if (d == null) d = format.parse(date + " 00:00:00");
            }
            catch (Exception ex)
            {
                return null;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd" + (withTime ? " HH:mm:ss" : ""));
            return sdf.format(d);
        }
        catch (Exception ex) {}
        return null;
    }
}
