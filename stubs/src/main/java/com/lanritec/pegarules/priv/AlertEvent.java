// Stand-in for the engine's alert events: a performance alert with its code, message, value and
// threshold, written to the log it is given.
package com.lanritec.pegarules.priv;

public class AlertEvent {
    private final String code;
    private final String message;
    private final Object value;
    private final Object threshold;

    private AlertEvent(String aCode, String aMessage, Object aValue, Object aThreshold) {
        code = aCode;
        message = aMessage;
        value = aValue;
        threshold = aThreshold;
    }

    public static AlertEvent newPerformanceAlert(String aCode, String aMessage, Object aValue, Object aThreshold) {
        return new AlertEvent(aCode, aMessage, aValue, aThreshold);
    }

    public AlertLogEvent withoutRequestor(String aOperator, String aRequestor, String aThread) {
        return new AlertLogEvent();
    }

    public class AlertLogEvent {
        public void log(LogHelper aLog) {
            aLog.warnForced("ALERT %s: %s (value %s, threshold %s)", code, message, value, threshold);
        }
    }
}
