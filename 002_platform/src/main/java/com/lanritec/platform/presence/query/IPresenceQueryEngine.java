package com.lanritec.platform.presence.query;

import com.lanritec.pegarules.pub.presence.PresenceQueryClause;
import com.lanritec.pegarules.pub.presence.PresenceRecord;

import java.util.List;

/**
 * Runs a tokenized presence query: the records of the operators whose active sessions match the
 * clauses, in the category to return.
 */
public interface IPresenceQueryEngine {
    List<PresenceRecord> queryPresence(List<String> aTokens, List<PresenceQueryClause> aQueryClauses, String aCategoryToReturn);
}
