/*
 * Declares, as an interface only, the store of presence records and their sessions. Lookups take
 * an operator id with a tenant id or tenant hash, a requestor id, a node id or a category. Changes
 * come through attribute set and clear, state moves to disconnected or back on reconnect,
 * processor-based replace, deletes and node clean-ups. Single lookups return Optional, so absence
 * is an empty Optional rather than null. Queries take a query string with its arguments and
 * category, and the query engine is exposed through getPresenceQueryEngine.
 */
package com.lanritec.platform.presence;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.presence.PresenceException;
import com.lanritec.pegarules.pub.presence.PresenceRecord;
import com.lanritec.platform.presence.query.IPresenceQueryEngine;

import java.util.List;
import java.util.Optional;

/**
 * The store of presence records and their sessions.
 */
public interface PresenceDataGrid {
    void initialize();

    PresenceRecord getPresenceRecord(String aOperatorId, String aTenantId, String aCategory);

    /**
     * The arguments go with the query string, and the category selects which records are searched.
     */
    List<PresenceRecord> query(String aQueryString, String[] aArguments, String aCategory);

    void setAttributes(PresenceRecord aPresenceRecord);

    String getCacheName();

    /** Applies the processor of the type to the session of the pre-process info; true when stored. */
    boolean replace(String aCustomCategory, RecordProcessorFactory.Type aProcessorType, PresencePreProcessInfo aPreProcessInfo);

    /**
     * Each returned change reports through getStateChange whether a session became active (+1),
     * stopped being active (-1) or neither (0).
     */
    List<IPresenceSessionStateChange> deletePresenceRecord(String aOperatorId);

    List<? extends PresenceRecord> getPresenceRecordsByRequestorIds(List<String> aRequestorIds);

    Optional<PresenceRecord.Session> getSessionRecord(String aRequestorId);

    boolean setAttributes(String aOperatorId, String aTenantId, ClipboardPage aCustomAttributesPage) throws PresenceException;

    boolean clearAttributes(String aOperatorId, String aTenantId, String aCustomCategoryName);

    void cleanupExpiredPassivatedSessions(List<String> aRequestorIds);

    /**
     * Both state updates take the requestor, operator, tenant and node ids, and return a boolean.
     */
    boolean updateStateToDisconnected(String aRequestorId, String aOperatorId, String aTenantId, String aNodeId);

    boolean updateSessionOnReconnect(String aRequestorId, String aOperatorID, String aTenantID, String aNodeId);

    Optional<PresenceRecord> activeSessionsForAnOperatorUsingRequestorId(String aRequestorId);

    /**
     * Looks up by operator id and tenant hash, while the method above looks up by requestor id.
     */
    Optional<PresenceRecord> activeSessionsForAnOperatorUsingOperatorId(String aOperatorId, String aTenantHash);

    IPresenceQueryEngine getPresenceQueryEngine();

    /** The records with sessions on the node (a raw list: implementations narrow the element type). */
    @SuppressWarnings("rawtypes")
    List getPresenceRecordsByNodeId(String aNodeId);

    void removeAllActiveSessionsFromNonActiveNodes(List<String> aOldNodes, List<String> aCurrentActiveNodes);

    void clearPresenceSessionsOfNonActiveNodes(List<String> aActiveNodeIds);

    List<PresenceRecord> getAllPresenceRecords(String aCustomCategory);

    /**
     * Declares the checked DatabaseException.
     */
    void defragmentPresenceSessions() throws DatabaseException;

    /**
     * Clears the sessions of the one given node.
     */
    void clearSessions(String aNodeId);
}
