// Stand-in for the engine's date and time utilities: the current time as an engine timestamp
// (yyyyMMdd'T'HHmmss.SSS GMT).
package com.lanritec.pegarules.pub.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {
    public String getCurrentTimeStamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS 'GMT'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
