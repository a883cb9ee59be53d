package com.lanritec.platform.cluster.internal.util;

import com.hazelcast.logging.ILogger;
import com.hazelcast.logging.LoggerFactory;

/**
 * Gives Hazelcast its loggers: each is a HazelCastLogHelper of the name Hazelcast asks for.
 */
public class HazelCastLoggerFactory implements LoggerFactory {
    @Override
    public ILogger getLogger(String aName) {
        return new HazelCastLogHelper(aName);
    }
}
