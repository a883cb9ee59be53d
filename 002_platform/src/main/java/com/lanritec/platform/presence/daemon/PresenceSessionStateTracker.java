package com.lanritec.platform.presence.daemon;

import com.google.inject.Inject;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.serverpush.PushEngineSettings;
import com.lanritec.platform.presence.PresenceSettings;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class PresenceSessionStateTracker {

	private static final String VERSION = ModuleVersion.register("$Id$");

	private static final LogHelper oLog = new LogHelper(PresenceSessionStateTracker.class);

	private Map<String, OperatorInfo> mSessionStateTracker = new ConcurrentHashMap<String, OperatorInfo>();

	private int mMaxHeartbeatIdleTime;

	@Inject
	public PresenceSessionStateTracker(PushEngineSettings pushSettings, PresenceSettings presenceSettings) {
			// Idle limit in milliseconds, taking the heartbeat interval as seconds; for example 30
			// s × 3 missable heartbeats × 1000 = 90000 ms.
			mMaxHeartbeatIdleTime = pushSettings.getClientHeartbeatInterval() * presenceSettings.getMaxClientHeartbeatsMissable() * 1000;        
	}


	/**
	 * <p>
	 * Map data structure is used to hold the session state/information. The key is the requestor ID and the value
	 * holds the touch time, operator ID and tenant ID of the session.
	 * </p>
	 */
	public void initOrUpdateSessionEntry(String aRequestorID, DateTime aTouchTime, String aOperatorID, String aTenantID) {
		validateRequestorId(aRequestorID);
		OperatorInfo operatorInfo = mSessionStateTracker.get(aRequestorID);
		if(null == operatorInfo){
			operatorInfo = new OperatorInfo(aTouchTime, aOperatorID, aTenantID);
		} else {
			// An existing entry is changed in place, so anyone holding this OperatorInfo sees the
			// new values; the put below only matters for a new entry.
			operatorInfo.setOperatorId(aOperatorID);
			operatorInfo.setTenantId(aTenantID);                 
			operatorInfo.setTouchTime(aTouchTime);
		}
		mSessionStateTracker.put(aRequestorID, operatorInfo);
		oLog.info("Touch time for requestorID %s is =  %s ", new Object[] { aRequestorID, aTouchTime });
	}

	/**
	 *
	 * checks if session state map contains an entry with a touch time for supplied key.
	 *
	 */
	public boolean doesSessionEntryExists(String aRequestorID) {
		validateRequestorId(aRequestorID);
		// An entry whose touch time is null counts as absent.
		boolean doesSessionEntryExists = (null != getTouchTimeOfRequestor(aRequestorID));
		oLog.info("Session entry for requestorID %s exists ? %s ", new Object[] { aRequestorID, doesSessionEntryExists });
		return doesSessionEntryExists;
	}

	/**
	 * <p>
	 * Removes the corresponding session entry for the supplied requestor ID.
	 * </p>
	 */

	public void removeSessionEntry(String aRequestorID) {
		validateRequestorId(aRequestorID);
		oLog.debug("Removing session entry for requestorID %s: ", new Object[] { aRequestorID });
		mSessionStateTracker.remove(aRequestorID);
	}

	public Map<String, OperatorInfo> getSessionStateTracker(){
		// A read-only live view that reflects later changes, but the OperatorInfo values in it can
		// still be modified.
		return Collections.unmodifiableMap(mSessionStateTracker);
	}

	private void validateRequestorId(String aRequestorID) {
		if (StringUtils.isBlank(aRequestorID)) {
			if (oLog.isDebugEnabled()) {
				// The Throwable is logged only to record the caller's stack trace.
				oLog.debug("RequestorID is empty or null, hence skipping update of Presence Session State Tracker", new Throwable());
			}
			throw new IllegalArgumentException("aRequestorID is empty or null");
		}
	}

	/**
	 * <p>
	 * Checks if hearbeats are not updated and the session is idle.
	 * </p>
	 */
	public boolean isSessionIdle(String aRequestorId) {
		DateTime lastHeartbeatTime = getTouchTimeOfRequestor(aRequestorId);
		DateTime currentTime = DateTime.now();
		// Joda treats a null start as now, so a requestor with no entry gives about 0 ms and is
		// reported not idle.
		Period period = new Period(lastHeartbeatTime, currentTime, PeriodType.millis());
		oLog.info("LastHeartBeatTime = %s , CurrentTime = %s , Time difference In Millis = %s", new Object[] { lastHeartbeatTime, currentTime, period.getMillis() });
		// Reaching the limit exactly already counts as idle.
		return ((period.getMillis()) >= getMaxHeartbeatIdleTimeInMillis());
	}

	protected boolean doesExistsInPresence(String aRequestorId) {
		if (doesSessionEntryExists(aRequestorId)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the last touch time of a given requestorId
	 *
	 * @return null if there is no entry for the requestor id
	 */
	public DateTime getTouchTimeOfRequestor(String aRequestorId) {
		// This lookup has no validation, and ConcurrentHashMap throws NullPointerException on a
		// null key.
		OperatorInfo operatorInfo = mSessionStateTracker.get(aRequestorId);
		return (null != operatorInfo)?operatorInfo.getTouchTime():null;
	}

	protected int getMaxHeartbeatIdleTimeInMillis() {
		return mMaxHeartbeatIdleTime;
	}

	public void reset() {
		mSessionStateTracker.clear();
	}
	
	public OperatorInfo getOperatorInfo(String aRequestorId){
		return mSessionStateTracker.get(aRequestorId);
	}

}
