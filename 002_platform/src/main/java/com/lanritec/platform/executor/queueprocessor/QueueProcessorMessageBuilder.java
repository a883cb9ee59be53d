/*
 * Collects the settings of one queue processor message through chained with-methods, and toPage
 * writes them onto a new System-Message-QueueProcessor page. The queue processor name and message
 * id are fixed by the package-private constructor, which QueueProcessorMessageFactory calls; every
 * other setting is optional. toPage stores each setting as a string property, puts each activity
 * parameter under pyActivityParams, and sets the queued page as pzContent. An unset lock config,
 * operator or step context becomes an empty string, numbers default to "0", flags to "false", and
 * other unset strings are passed on as null.
 */
package com.lanritec.platform.executor.queueprocessor;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.BasicOperatorInfo;
import com.lanritec.pegarules.pub.context.QueueProcessorLockConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * The wrapper page of a queue processor message (class System-Message-QueueProcessor): the queued
 * page as its content and what processing it needs.
 */
public class QueueProcessorMessageBuilder {
  /**
   * Serves both as the class handed to the page maker and as the pxObjClass value.
   */
  public static final String MESSAGE_CLASS = "System-Message-QueueProcessor";

  private final String queueProcessorName;
  private final String messageId;
  private ClipboardPage content;
  private QueueProcessorLockConfiguration lockConfig;
  private boolean enqueueSnapshot;
  private String tenantId;
  private String nodeId;
  private int attempts;
  private String activity;
  /**
   * A LinkedHashMap keeps parameters in the order they were first added; a repeated key keeps its
   * first position but takes the latest value.
   */
  private final Map<String, String> activityParams = new LinkedHashMap<>();
  private String accessGroup;
  private boolean runInSRC;
  private String createDateTime;
  /**
   * Alert configs accumulate across calls rather than being replaced.
   */
  private final List<String> alertConfigs = new ArrayList<>();
  private BasicOperatorInfo operator;
  private long enqueueTimestamp;
  private String stepExecutionContext;

  QueueProcessorMessageBuilder(String aQueueProcessorName, String aMessageId) {
    queueProcessorName = aQueueProcessorName;
    messageId = aMessageId;
  }

  public QueueProcessorMessageBuilder withContent(ClipboardPage aContent) {
    content = aContent;
    return this;
  }

  public QueueProcessorMessageBuilder withLockingConfig(QueueProcessorLockConfiguration aLockConfig) {
    lockConfig = aLockConfig;
    return this;
  }

  public QueueProcessorMessageBuilder withEnqueueSnapshot(boolean aEnqueueSnapshot) {
    enqueueSnapshot = aEnqueueSnapshot;
    return this;
  }

  public QueueProcessorMessageBuilder withTenatId(String aTenantId) {
    tenantId = aTenantId;
    return this;
  }

  public QueueProcessorMessageBuilder withNodeId(String aNodeId) {
    nodeId = aNodeId;
    return this;
  }

  public QueueProcessorMessageBuilder withAttempts(int aAttempts) {
    attempts = aAttempts;
    return this;
  }

  public QueueProcessorMessageBuilder withActivity(String aActivity) {
    activity = aActivity;
    return this;
  }

  public QueueProcessorMessageBuilder withActivityParams(Map<String, String> aParams) {
    // A null map is ignored, and calls merge: {a=1} and then {a=2, b=3} leave a=2, b=3 in the
    // order a, b.
    if (aParams != null) {
      activityParams.putAll(aParams);
    }
    return this;
  }

  public QueueProcessorMessageBuilder withAccessGroup(String aAccessGroup) {
    accessGroup = aAccessGroup;
    return this;
  }

  public QueueProcessorMessageBuilder withRunInSRC(boolean aRunInSRC) {
    runInSRC = aRunInSRC;
    return this;
  }

  public QueueProcessorMessageBuilder withCreateDateTime(String aCreateDateTime) {
    createDateTime = aCreateDateTime;
    return this;
  }

  public QueueProcessorMessageBuilder withAlertConfigs(Collection<String> aAlertConfigs) {
    // There is no null check here: a null collection makes addAll throw NullPointerException.
    alertConfigs.addAll(aAlertConfigs);
    return this;
  }

  public QueueProcessorMessageBuilder withBasicOperatorInfo(BasicOperatorInfo aOperator) {
    operator = aOperator;
    return this;
  }

  public QueueProcessorMessageBuilder withEnqueueTimestamp(long aEnqueueTimestamp) {
    enqueueTimestamp = aEnqueueTimestamp;
    return this;
  }

  public QueueProcessorMessageBuilder withActivityStepExecutionContext(String aContext) {
    stepExecutionContext = aContext;
    return this;
  }

  /** The wrapper page, made by the page maker (class, name). */
  public ClipboardPage toPage(BiFunction<String, String, ClipboardPage> aPageMaker) {
    // The page maker gets the message class and an empty page name.
    ClipboardPage page = aPageMaker.apply(MESSAGE_CLASS, "");
    page.putString("pxObjClass", MESSAGE_CLASS);
    page.putString("pzMessageID", messageId);
    page.putString("pyQueueProcessorName", queueProcessorName);
    page.putString("pyActivityName", activity);
    // Stores the lock type as its enum constant name, or an empty string when no lock config was
    // set.
    page.putString("pzLockType", lockConfig == null ? "" : lockConfig.getLockType().name());
    // Boolean settings are written as "true" or "false".
    page.putString("pzEnqueueSnapshot", Boolean.toString(enqueueSnapshot));
    page.putString("pzTenantId", tenantId);
    page.putString("pxQueuingNodeId", nodeId);
    page.putString("pzAttempts", Integer.toString(attempts));
    page.putString("pxAccessGroup", accessGroup);
    page.putString("pzRunInSRC", Boolean.toString(runInSRC));
    page.putString("pxCreateDateTime", createDateTime);
    // Alert configs are joined with commas, so ["A", "B"] gives "A,B" and none gives an empty
    // string.
    page.putString("pzAlertConfigs", String.join(",", alertConfigs));
    page.putString("pyOperatorID", operator == null ? "" : operator.getOperatorId());
    page.putString("pyOperatorName", operator == null ? "" : operator.getOperatorName());
    page.putString("pzEnqueueTimestamp", Long.toString(enqueueTimestamp));
    page.putString("pzActivityStepExecutionContext", stepExecutionContext == null ? "" : stepExecutionContext);
    for (Map.Entry<String, String> param : activityParams.entrySet()) {
      // Each parameter key becomes a property path; for example, key Mode gives
      // pyActivityParams.Mode.
      page.putString("pyActivityParams." + param.getKey(), param.getValue());
    }
    // The content is a page, so it is set through its property rather than with putString.
    page.getProperty("pzContent").setValue(content);
    return page;
  }
}
