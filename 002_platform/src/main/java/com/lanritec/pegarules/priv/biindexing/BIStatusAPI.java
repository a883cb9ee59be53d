package com.lanritec.pegarules.priv.biindexing;

/**
 * The status of the BI indexing of an application.
 */
public interface BIStatusAPI {

    EntityStatusInfo getEntityStatus(String appId, String entityName);

    BIStatusInfoAPI getBIStatusInfo(String appId);

    void clearBIStatusInfo(String appId);
}
