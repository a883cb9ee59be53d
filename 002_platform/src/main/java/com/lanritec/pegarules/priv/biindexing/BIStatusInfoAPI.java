package com.lanritec.pegarules.priv.biindexing;

import java.util.Map;

/**
 * The BI indexing status of an application: the status of each of its entities, by entity name.
 */
public interface BIStatusInfoAPI {

    String getAppId();

    Map<String, EntityStatusInfo> getEntityStatuses();
}
