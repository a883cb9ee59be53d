// Stand-in for the engine's date and time utilities: engine timestamps are yyyyMMdd'T'HHmmss.SSS GMT.
package com.lanritec.pegarules.exec.external.util;

import com.lanritec.pegarules.pub.util.DateTimeUtils;
import com.lanritec.pegarules.pub.util.PRDateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PRDateTimeUtils implements DateTimeUtils {
    /** The engine timestamp of now. */
    @Override
    public String getCurrentTimeStamp() {
        return PRDateFormat.formatInternalDateTime(new Date());
    }

    /** The date of an engine timestamp, or null when the text is not one. */
    public Date parseDateTimeStamp(String aTimestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS 'GMT'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(aTimestamp);
        } catch (ParseException e) {
            return null;
        }
    }
}
