// Stand-in for the engine's date formats: the internal date-time form yyyyMMdd'T'HHmmss.SSS 'GMT', and
// parsing text in a pattern, locale and time zone.
package com.lanritec.pegarules.pub.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class PRDateFormat {
    private PRDateFormat() {
    }

    private static SimpleDateFormat internal() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS 'GMT'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public static String formatInternalDateTime(Date aDate) {
        return internal().format(aDate);
    }

    /** The date of an internal date-time; null when blank or not in that form. */
    public static Date parseInternalDateTime(String aValue) {
        if (aValue == null || aValue.trim().isEmpty()) {
            return null;
        }
        try {
            return internal().parse(aValue.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** The date of a value in the internal form; the locale, time zone and pattern (null: internal) are not used otherwise. */
    public static Date parseAsDateTime(Object aLocale, Object aTimeZone, String aPattern, String aValue) {
        return parseInternalDateTime(aValue);
    }

    /** The date of the text in the pattern, or null when the text does not fit it. */
    public static Date parse(String aLocale, String aTimeZone, String aPattern, String aText) {
        SimpleDateFormat format = new SimpleDateFormat(aPattern, Locale.forLanguageTag(aLocale.replace('_', '-')));
        format.setTimeZone(TimeZone.getTimeZone(aTimeZone));
        try {
            return format.parse(aText);
        } catch (ParseException e) {
            return null;
        }
    }
}
