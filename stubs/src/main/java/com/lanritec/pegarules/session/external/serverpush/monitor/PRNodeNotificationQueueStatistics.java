// Stand-in for the engine's notification queue statistics value (message ages in milliseconds).
package com.lanritec.pegarules.session.external.serverpush.monitor;

public class PRNodeNotificationQueueStatistics {
    private double minAge;
    private double maxAge;
    private double avgAge;

    public void setMinAge(double aAge) {
        minAge = aAge;
    }

    public void setMaxAge(double aAge) {
        maxAge = aAge;
    }

    public void setAvgAge(double aAge) {
        avgAge = aAge;
    }

    @Override
    public String toString() {
        return "min=" + minAge + ", max=" + maxAge + ", avg=" + avgAge;
    }
}
