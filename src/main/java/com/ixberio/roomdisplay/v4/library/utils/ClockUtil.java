/*
 * Formats dates and times for display and compares dates by their calendar fields. Display strings
 * use Android's device time format, or locale-best patterns on API 18 and later, with fixed
 * patterns and DateFormatSymbols names as fallbacks when formatting throws. The comparison helpers
 * read the local-time getters of Date, so they follow the default time zone.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ClockUtil {
    /**
     * Always 24-hour with zero padding, for example 9:05 pm gives "21:05", regardless of the
     * device setting.
     */
    public static String getTime(Date calendar) {
        return getDoubleTime(calendar.getHours()) + ":" + getDoubleTime(calendar.getMinutes());
    }

    /**
     * Follows the device's 12/24-hour setting. Lowercasing turns "PM" into "pm".
     */
    public static String getTime(Context context, Date dateCalendar) {
        java.text.DateFormat _24HourSDF = DateFormat.getTimeFormat(context);
        return _24HourSDF.format(dateCalendar).toLowerCase();
    }

    public static String getDoubleTime(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Formats the current time and looks for an am/pm marker in the lowercased text. A locale
     * whose marker lacks those letters is reported as 24-hour.
     */
    public static boolean is12hour(Context context) {
        Calendar cal = Calendar.getInstance();
        java.text.DateFormat _24HourSDF = DateFormat.getTimeFormat(context);
        String timePreview = _24HourSDF.format(cal.getTime()).toLowerCase();
        return timePreview.contains("am") || timePreview.contains("pm");
    }


    public static String getPrettyTimeSpan(Context context, CalendarEvent calendarEvent, Calendar eventDay,
                                           String noMeetings, boolean isMultiline) {
        return getPrettyTimeSpan(context, calendarEvent.getBegin(), calendarEvent.getEnd(),
                eventDay.getTime(), calendarEvent.getAllDay(), noMeetings, isMultiline);
    }

    /**
     * Builds the span text. A date prefix is added only when begin is not on eventDay, and all-day
     * events show the noMeetings text instead of times.
     */
    public static String getPrettyTimeSpan(Context context, Date begin, Date end, Date eventDay, boolean isAllDay, String noMeetings,
                                           boolean isMultiline) {
        String result = "";

        String datePrefix;
        if (!isToday(eventDay, begin)) {
            try {
                String format = "MMM d";
                // getBestDateTimePattern exists from API 18 and reorders the skeleton for the
                // locale. Older devices use the fixed "MMM d".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    format = DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale, "MMM d");
                }
                SimpleDateFormat s = new SimpleDateFormat(format, context.getResources().getConfiguration().locale);
                datePrefix = s.format(begin) + ", ";
            } catch (Exception e) {
                InformationHandler.logException(context, "ClockUtil", "getPrettyTimeSpan", e);
                // Fallback such as "5 Mar, ", built from the day of month and the short month
                // name.
                datePrefix = begin.getDate() + " " + getMonthShort(begin.getMonth()) + ", ";
            }
        } else {
            datePrefix = "";
        }

        if (!isAllDay) {
            String beginDate = DateFormat.getTimeFormat(context).format(begin).toLowerCase();

            // Only the end time is shown when end falls on begin's day or on eventDay. Otherwise
            // the end also gets its own day and month.
            if (isToday(begin, end) || isToday(eventDay, end)) {
                String endDate = DateFormat.getTimeFormat(context).format(end).toLowerCase();
                result = datePrefix + beginDate + " - " + endDate;
            } else {
                String endTime = DateFormat.getTimeFormat(context).format(end).toLowerCase();
                String endDate = end.getDate() + " " + getMonthShort(end.getMonth()) + ", ";
                result = datePrefix + beginDate + " - " + endDate + endTime;
            }
        } else {
            // Moves end back one day (86,400,000 ms). For example, begin 5 Mar 00:00 and end 6 Mar
            // 00:00 become the same day and print only the prefix plus noMeetings.
            end = new Date(end.getTime() - 86400000L);

            if (isToday(begin, end)) {
                result = datePrefix + noMeetings;
            } else {
                // Multi-day all-day text, for example "5 Mar - 7 Mar, " followed by noMeetings. No
                // date prefix is used here.
                result = begin.getDate() + " " + getMonthShort(begin.getMonth()) + " - ";
                result += end.getDate() + " " + getMonthShort(end.getMonth());

                if (isMultiline) {
                    result += ",\n" + noMeetings;
                } else {
                    result += ", " + noMeetings;
                }
            }
        }

        return result;
    }


    public static String getPrettyTime(Context context, Date calendar) {
        return DateFormat.getTimeFormat(context).format(calendar).toLowerCase();
    }

    public static String getPrettyDateFull(Context context, Date calendar) {
        String result;

        try {
            String format = "d MMMM, yyyy";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                format = DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale, "d MMMM, yyyy");
            }

            SimpleDateFormat s = new SimpleDateFormat(format, context.getResources().getConfiguration().locale);

            result = s.format(calendar);
        } catch (Exception e) {
            InformationHandler.logException(context, "ClockUtil", "getPrettyDateFull", e);
            // getYear counts from 1900, hence the +1900.
            result = calendar.getDate() + " " + getMonthFull(calendar.getMonth()) + ", " + (calendar.getYear() + 1900);
        }

        return result;
    }

    public static String getPrettyDateFullNoYear(Context context, Date calendar) {
        String result;

        try {
            String format = "EEEE d MMMM";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                format = DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale, "EEEE d MMMM");
            }
            SimpleDateFormat s = new SimpleDateFormat(format, context.getResources().getConfiguration().locale);

            result = s.format(calendar);
        } catch (Exception e) {
            InformationHandler.logException(context, "ClockUtil", "getPrettyDateFullNoYear", e);
            result = getWeekdayFull(calendar.getDay()) + " " + calendar.getDate() + " " + getMonthFull(calendar.getMonth());
        }

        return result;
    }

    /**
     * Gets the month in the short form. (JAN, FEB, etc.)
     *
     * @param month The month to get in the short form. (0 representing January and 11 representing December).
     * @return The string representation of the month in the short form.
     */
    public static String getMonthShort(int month) {
        // Index 0 to 11. Any other value throws ArrayIndexOutOfBoundsException.
        return new DateFormatSymbols().getShortMonths()[month];
    }

    /**
     * Gets the month in the full form. (January, February, etc.)
     *
     * @param month The month to get in the long form. (0 representing January and 11 representing December).
     * @return The string representation of the month in the long form.
     */
    public static String getMonthFull(int month) {
        return new DateFormatSymbols().getMonths()[month];
    }

    /**
     * Gets the weekday in full form.
     *
     * @param dayOfTheWeek the week day of the calendar.
     * @return string representation of the the week day.
     */
    public static String getWeekdayFull(int dayOfTheWeek) {
        // Date.getDay returns 0 for Sunday, but the getWeekdays array starts at index 1 for
        // Sunday, hence the +1.
        return new DateFormatSymbols().getWeekdays()[dayOfTheWeek + 1];
    }

    /**
     * Compares only day of month, hour and minute. Seconds, month and year are ignored, so
     * 10:00:30 on 5 Mar equals 10:00:00 on 5 Apr.
     */
    public static Boolean isEqual(Date c1, Date c2) {
        return c1.getDate() == c2.getDate() && c1.getHours() == c2.getHours() && c1.getMinutes() == c2.getMinutes();
    }

    /**
     * True when both dates fall on the same calendar day, whatever the time. Any two dates can be
     * compared, not only today's.
     */
    public static boolean isToday(Date c1, Date c2) {
        return c1.getYear() == c2.getYear() && c1.getMonth() == c2.getMonth() && c1.getDate() == c2.getDate();

    }

    /**
     * Whole minutes from CalendarUtils.getTimeLeft, which already drops seconds. For example,
     * 5,400,000 ms gives 90, and a negative span gives negative minutes.
     */
    public static int getTimeLeft(Date current, Date eventTime) {
        return (int) (CalendarUtils.getTimeLeft(current, eventTime) / 1000L) / 60;
    }

}
