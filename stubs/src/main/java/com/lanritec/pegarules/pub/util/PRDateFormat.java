// Stand-in for the engine's date formatting: parsing text in a pattern, locale and time zone.
package com.lanritec.pegarules.pub.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class PRDateFormat {
    private PRDateFormat() {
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
