// Stand-in for the engine's public date and time utilities (PRDateTimeUtils implements it).
package com.lanritec.pegarules.pub.util;

public interface DateTimeUtils {
    /** The current time as an engine timestamp (yyyyMMdd'T'HHmmss.SSS GMT). */
    String getCurrentTimeStamp();
}
