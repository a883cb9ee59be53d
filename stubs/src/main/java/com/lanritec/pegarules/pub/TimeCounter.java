// Stand-in for the engine's time counter: a predicate that holds while the wait (in milliseconds,
// counted from its making) has not run out.
package com.lanritec.pegarules.pub;

import com.google.common.base.Predicate;

public class TimeCounter implements Predicate<Object> {
    private final long deadline;

    public TimeCounter(long aWaitMillis) {
        deadline = System.currentTimeMillis() + aWaitMillis;
    }

    @Override
    public boolean apply(Object aIgnored) {
        return System.currentTimeMillis() < deadline;
    }
}
