package com.lanritec.pegarules.priv.newapplication.datamgmt.model;

/**
 * One key per record operation; UPDATE and PARTIALUPDATE are separate keys.
 */
public enum URLKey {

    /**
     * Retrieve a set of records.
     */
    LIST,

    /**
     * Lookup a single record.
     */
    LOOKUP,

    /**
     * Create a single record.
     */
    CREATE,

    /**
     * Update a single record.
     */
    UPDATE,

    /**
     * Partial update a single record.
     */
    PARTIALUPDATE,

    /**
     * Delete a record.
     */
    DELETE

}
