package com.lanritec.platform.pegasearch.indexadmin.internal;

import com.lanritec.platform.pegasearch.indexadmin.PegaIndexAdmin;

/**
 * The search part's own administration of the dedicated indexes.
 */
public interface PegaIndexAdminInternal extends PegaIndexAdmin
{
    /**
     * Creates the dedicated index of the class (the index its search settings name).
     *
     * @param recreate       whether an existing index is dropped first
     * @param onlyIfMissing  whether nothing is done when the index exists
     */
    void createDedicatedIndex(String className, boolean recreate, boolean onlyIfMissing);

    /** Creates the dedicated index of each class whose search settings name one. */
    void createDedicatedIndexes();
}
