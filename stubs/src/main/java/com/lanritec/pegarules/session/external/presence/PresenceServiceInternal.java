// Stand-in for the engine's internal presence service interface (its implementation is 002's
// PresenceServiceImpl).
package com.lanritec.pegarules.session.external.presence;

import com.lanritec.pegarules.pub.presence.PresenceException;
import com.lanritec.pegarules.pub.presence.PresenceQueryClause;
import com.lanritec.pegarules.pub.presence.PresenceRecord;

import java.util.List;
import java.util.Optional;

public interface PresenceServiceInternal {
    List<PresenceRecord> queryPresence(String aQueryString, List<PresenceQueryClause> aQueryClauses, String aCategoryToReturn)
            throws PresenceException;

    boolean isEnabled();

    Optional<PresenceRecord> activeSessionsForAnOperatorUsingRequestorId(String aRequestorId);

    Optional<PresenceRecord> activeSessionsForAnOperatorUsingOperatorId(String aOperatorId);
}
