/*
 * Holds the latest result of each health check and reduces them to an overall node state.
 * recordStatus stores a snapshot per check, keyed by lower-cased test type, and stamps it with the
 * time of recording. isHealthy and getHealthStatus read the same map. A status marked as expiring
 * counts as failed once it is older than the configured expiry interval. getHealthStatus also
 * renders every entry and the node's identity as a JSON string.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.inject.Inject;
import com.lanritec.pegarules.management.healthmonitor.HealthCheckResponse;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorConfig;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatus;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 *  Thread safe class to update and maintain response status of health checks
 *
 */
public class HealthStatusAggregatorImpl implements HealthStatusAggregator
{
  private static final String VERSION = ModuleVersion.register("$Id: HealthStatusService.java$");
  private static final LogHelper oLog = new LogHelper(HealthStatusAggregatorImpl.class);

  /**
   * The trailing Z is a literal; formatDateTime converts to GMT before formatting so the suffix
   * matches the value.
   */
  static DateTimeFormatter DATETIME_FORMATTER = (new DateTimeFormatterBuilder())
      .appendPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").toFormatter();
  
  HealthMonitorConfig mMonitorConfig;

  /**
   * Holds one entry per check. A ConcurrentHashMap lets recordStatus and the readers run on
   * different threads without locking.
   */
  private Map<String, HealthCheckStatusInternal> mResponseMap;
  
  @Inject
  public HealthStatusAggregatorImpl(HealthMonitorConfig aMonitorConfig)
  {
    this.mMonitorConfig = aMonitorConfig;
    mResponseMap = new ConcurrentHashMap<String, HealthCheckStatusInternal>();
  }

  @Override
  public void recordStatus(HealthCheckResponse aHealthCheckResponse, boolean doesExpire)
  {
    if (aHealthCheckResponse != null)
    {
      HealthCheckStatusInternal status = new HealthCheckStatusInternal(aHealthCheckResponse, doesExpire);
      // The key is the lower-cased test type, so a new response replaces the previous one for the
      // same check regardless of case.
      mResponseMap.put(aHealthCheckResponse.getTestType().toLowerCase(), status);

      // Failures are logged every time they are recorded, not only when the state changes.
      if (!aHealthCheckResponse.isSuccess())
      {
          oLog.error("Health check '%s' reported a failure. Response: '%s'",
          new Object[]{aHealthCheckResponse.getTestType().toLowerCase(), status.toJSONObject()});
      }

      if (oLog.isDebugEnabled())
      {
        oLog.debug("Health check response status is being recorded. CheckName: '%s', Response: '%s'",
         new Object[]{aHealthCheckResponse.getTestType().toLowerCase(), status.toJSONObject()});
      }
    }
  }

  @Override
  public void recordStatus(HealthCheckResponse aHealthCheckResponse)
  {
    if (aHealthCheckResponse != null)
    {
      // This overload always records an expiring status.
      recordStatus(aHealthCheckResponse, true);
    }
  }
  
  @Override
  public boolean isHealthy()
  {
    // An empty map yields true here, whereas getHealthStatus reports UNKNOWN for the same state.
    boolean isHealthy=true;
    for (Map.Entry<String, HealthCheckStatusInternal> responseEntry :
                        mResponseMap.entrySet())
    {
      HealthCheckStatusInternal statusInternal = responseEntry.getValue();
      // Only statuses that expire are considered stale once older than the expiry interval
      if(HealthCheckResponse.Status.FAILURE.equals(statusInternal.mStatus) ||
              (statusInternal.mDoesExpire && isDateTimeOlderthanInterval(statusInternal.mTimeStamp)))
      {
        // The first failed or stale entry decides the result, so the rest are not inspected.
        isHealthy=false;
        break;
      }
    }
    return isHealthy;
  }

  @Override
  public void removeMonitorResponse(String aTestName)
  {
    // Keys are stored lower-cased by recordStatus.
    mResponseMap.remove(aTestName);
  }

  @Override
  public HealthStatus getHealthStatus()
  {
    HealthStatus.State state = HealthStatus.State.HEALTHY;

    JSONArray jsonArray = new JSONArray();
    // With no recorded responses the state is UNKNOWN and the health array stays empty.
    if(mResponseMap.isEmpty()){
      state=HealthStatus.State.UNKNOWN;
    } else {

      for (Map.Entry<String, HealthCheckStatusInternal> responseEntry : mResponseMap.entrySet())
      {
        // A copy is transformed, so the stored entry keeps its original status and a later fresh
        // record can clear the failure.
        HealthCheckStatusInternal statusInternal = responseEntry.getValue().transformWithExpiryCheck();

        if (HealthCheckResponse.Status.FAILURE.equals(statusInternal.mStatus))
        {
          // Once any entry fails the state stays UNHEALTHY, but the loop continues so every entry
          // appears in the JSON.
          state = HealthStatus.State.UNHEALTHY;
        }
        jsonArray.add(statusInternal.toJSONObject());
      }
    }

    HealthStatus health = new HealthStatus(state, getResponseJSON(jsonArray, state));
    if(HealthStatus.State.UNHEALTHY.equals(state)) {
    oLog.error("Health check is reporting 'unhealthy'. Health checks status is : %s", new Object[]{health.getStatusJSON()});
    } else if (oLog.isDebugEnabled()) {
      oLog.debug("Health check is reporting '%s'. Health checks status is : %s",
              new Object[]{health.getState(), health.getStatusJSON()});

    }
    return health;

  }

  private String getResponseJSON(JSONArray aJsonArray, HealthStatus.State aState)
  {
    JSONObject outerJSON = new JSONObject();
    // The output is one object with node_id, node_type, the lower-cased state and a health array
    // of per-check objects.
    outerJSON.put("node_id", mMonitorConfig.getNodeId());
    outerJSON.put("node_type", mMonitorConfig.getNodeTypesEnabledOnCurrentNode());
    outerJSON.put("state", aState.toString().toLowerCase());
    outerJSON.put("health", aJsonArray);

    return outerJSON.toJSONString();
  }
  
  
  boolean isDateTimeOlderthanInterval(LocalDateTime dateTime){
    int delay = mMonitorConfig.getHealthStatusExpiryInterval();
    // Example: with an interval of 60 and now at 10:01:01, the cutoff is 10:00:01, so a 10:00:00
    // stamp is stale; a stamp exactly 60 seconds old is not, because isBefore is strict.
    return dateTime.isBefore(getCurrentTime().minusSeconds(delay));  
  }
  
  public LocalDateTime getCurrentTime(){
   // Both record timestamps and expiry cutoffs come from this method, so an override shifts them
   // consistently.
   return LocalDateTime.now();
  }

  /**
   * A snapshot of one response at recording time; the inner class reads the outer config and clock
   * for expiry.
   */
  class HealthCheckStatusInternal
  {
    private String mTestName;
    private String mCorrectiveAction;
    private String mMessage;
    private LocalDateTime mTimeStamp;
    private HealthCheckResponse.Status mStatus;
    private boolean mDoesExpire;

    HealthCheckStatusInternal(HealthCheckResponse aStatus, boolean aDoesExpire){

      mStatus = aStatus.getStatus();
      // test_name keeps the original case even though the map key is lower-cased.
      mTestName = aStatus.getTestType();
      mCorrectiveAction = aStatus.getCorrectiveAction();
      mMessage = aStatus.getMessage();
      // The timestamp is the time of recording, not when the check itself ran.
      mTimeStamp = getCurrentTime();
      mDoesExpire = aDoesExpire;
    }

    /**
     * A field-by-field copy used by transformWithExpiryCheck so the stored entry is not modified.
     */
    HealthCheckStatusInternal(HealthCheckStatusInternal aStatus){
      mStatus = aStatus.mStatus;
      mTestName = aStatus.mTestName;
      mCorrectiveAction = aStatus.mCorrectiveAction;
      mMessage = aStatus.mMessage;
      mTimeStamp = aStatus.mTimeStamp;
      mDoesExpire = aStatus.mDoesExpire;
    }

    JSONObject toJSONObject(){

      JSONObject jSONObject = new JSONObject();
      jSONObject.put("test_name", mTestName);
      jSONObject.put("status", mStatus.toString().toLowerCase());

      // message and corrective_action are left out when null or empty, while test_name and status
      // are always written.
      if (!StringUtils.isEmpty(mMessage))
      {
        jSONObject.put("message", mMessage);
      }

      if (!StringUtils.isEmpty(mCorrectiveAction))
      {
        jSONObject.put("corrective_action", mCorrectiveAction);
      }

      if (mTimeStamp != null)
      {
        jSONObject.put("last_reported_time", formatDateTime(mTimeStamp));
      }
      return jSONObject;
    }

    private String formatDateTime(LocalDateTime aTimeStamp)
    {
      // Example: 12:00:00.000 local time in a UTC+2 system zone is written as "…T10:00:00.000Z".
      return aTimeStamp.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("GMT")).format(DATETIME_FORMATTER);
    }

    HealthCheckStatusInternal transformWithExpiryCheck(){
      HealthCheckStatusInternal transformedObject = new HealthCheckStatusInternal(this);

      if(transformedObject.mDoesExpire && isDateTimeOlderthanInterval(transformedObject.mTimeStamp))

      {
        transformedObject.mStatus = HealthCheckResponse.Status.FAILURE;
        // Example: with an expiry interval of 60 the message reads "Status is not updated for 60
        // seconds", and the corrective action is "restart".
        transformedObject.mMessage = "Status is not updated for " + mMonitorConfig.getHealthStatusExpiryInterval() + " seconds";
        transformedObject.mCorrectiveAction = "restart";
      }

    return transformedObject;

    }

  }
}
