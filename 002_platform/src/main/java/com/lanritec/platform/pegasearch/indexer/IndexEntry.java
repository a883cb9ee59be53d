/*
 * Holds one instance whose search document is to be updated or deleted, compared by value so that
 * a set of entries keeps one for each distinct key, tenant, class, class tenant and delete flag.
 */
package com.lanritec.platform.pegasearch.indexer;

import java.util.Objects;

/**
 * An instance whose document is to be updated or deleted: its key and tenant, and its class with the class's
 * tenant.
 */
public class IndexEntry
{
    public final String instanceKey;
    public final String instanceTenantId;
    public final String className;
    public final String classTenantId;
    public final boolean delete;

    public IndexEntry(String aInstanceKey, String aInstanceTenantId, String aClassName, String aClassTenantId, boolean aDelete)
    {
        instanceKey = aInstanceKey;
        instanceTenantId = aInstanceTenantId;
        className = aClassName;
        classTenantId = aClassTenantId;
        delete = aDelete;
    }

    @Override
    public boolean equals(Object aOther)
    {
        if (!(aOther instanceof IndexEntry))
        {
            return false;
        }
        IndexEntry other = (IndexEntry) aOther;
        // The delete flag takes part in equality, so an update and a delete of the same instance
        // are two distinct entries; a null field equals only null.
        return delete == other.delete && Objects.equals(instanceKey, other.instanceKey)
                && Objects.equals(instanceTenantId, other.instanceTenantId) && Objects.equals(className, other.className)
                && Objects.equals(classTenantId, other.classTenantId);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same five fields that equals compares, which keeps hash-based sets
        // consistent.
        return Objects.hash(instanceKey, instanceTenantId, className, classTenantId, delete);
    }
}
