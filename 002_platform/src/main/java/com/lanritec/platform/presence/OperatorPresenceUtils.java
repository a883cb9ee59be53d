/*
 * Reads the blacklisted operators from SystemSettings on every call, with no caching here, so a
 * change to the dynamic setting applies at the next check. executeWithBatchRequestor creates a
 * BATCH requestor and sets its tenant. It then runs the task under that requestor's lock through
 * the session provider and destroys the requestor whether the task succeeds or fails.
 */
package com.lanritec.platform.presence;

import com.google.inject.Inject;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.pub.PRException;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.EngineRunnable;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presence helpers: the blacklisted operators (setting Pega-Engine/operatorpresence/blacklisted/operators,
 * comma-separated) and running a task on a batch requestor of its own.
 */
public class OperatorPresenceUtils {
    private final SystemSettings mSettings;
    private final PRSessionProviderForModules mSessionProvider;

    @Inject
    public OperatorPresenceUtils(SystemSettings aSettings, PRSessionProviderForModules aSessionProvider) {
        mSettings = aSettings;
        mSessionProvider = aSessionProvider;
    }

    public List<String> getBlacklistedOperators() {
        String operators = mSettings.getDynamic("Pega-Engine", "operatorpresence/blacklisted/operators");
        // A missing or blank setting gives an empty, unmodifiable list.
        if (operators == null || operators.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (String operator : operators.split(",")) {
            if (!operator.trim().isEmpty()) {
                // Entries are trimmed and lower-cased and empty entries are dropped: " Admin, ,bob
                // " gives [admin, bob].
                list.add(operator.trim().toLowerCase());
            }
        }
        return list;
    }

    public boolean isOperatorBlacklisted(String aOperatorId) {
        // The id is normalized the same way, so " ADMIN " matches "admin"; a null id is never
        // blacklisted.
        return aOperatorId != null && getBlacklistedOperators().contains(aOperatorId.trim().toLowerCase());
    }

    /** Runs the task on a new batch requestor of the tenant, which ends afterwards. */
    public Object executeWithBatchRequestor(EngineRunnable aTask, String aTenantName) throws PRException {
        IPRRequestor requestor = mSessionProvider.createRequestor("BATCH");
        requestor.setTenantName(aTenantName);
        try {
            return mSessionProvider.doWithRequestorLocked(requestor.getRequestorId(), 0, 0, null, null, null, null, aTask, false, false, null);
        } catch (RuntimeException e) {
            // Runtime failures are wrapped in a PRException that names the tenant.
            throw new PRException("Task on batch requestor of tenant " + aTenantName + " failed", e);
        } finally {
            // In finally, so the requestor is destroyed on success and on failure alike.
            requestor.destroy();
        }
    }
}
