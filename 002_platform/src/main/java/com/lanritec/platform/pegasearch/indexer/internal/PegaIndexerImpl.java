package com.lanritec.platform.pegasearch.indexer.internal;

/**
 * The indexer's view of what it indexes.
 */
public class PegaIndexerImpl
{
    /**
     * A class whose instances are indexed, with the tenant they belong to (null outside multi-tenancy).
     */
    public static class InstanceType
    {
        public final String className;
        public final String tenantId;

        public InstanceType(String className, String tenantId)
        {
            this.className = className;
            this.tenantId = tenantId;
        }
    }
}
