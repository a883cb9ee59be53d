/*
 * Reads the health monitor settings once at construction, pushes each one up to a minimum, and
 * serves them to the executor and registry. The check interval, check timeout and status expiry
 * come from environment settings. The daemon sleep time is derived from the interval and timeout.
 * The constructor's call order matters, because the status expiry and sleep time are computed from
 * values set before them. The list of disabled checks is read again from a dynamic engine setting
 * on every call, and the thread count per round is clamped to a fixed range.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.context.PRNode;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class HealthMonitorConfigImpl implements HealthMonitorConfig {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(HealthMonitorConfigImpl.class);

	// Environment Settings
	private static final String MONITOR_INTERVAL = "monitor/health/monitorInterval";

	private static final String MONITOR_CHECK_TIMEOUT_INTERVAL = "monitor/health/checkTimeout";

	private static final String HEALTH_STATUS_TIMEOUT_INTERVAL = "monitor/health/statusTimeout";

	public static final String HEALTH_MONITOR_CHECKS_TO_DISABLE = "monitor/health/disableChecks";


	/**
	 * The daemon interval is in seconds, with a default of 15 and a minimum of 5 applied in
	 * initializeMonitorInterval.
	 */
	public static final EnvironmentSetting<Integer> CONFIG_SETTING_MONITOR_INTERVAL = EnvironmentSettings.env(MONITOR_INTERVAL, 15, // default value
			EnvironmentSettings.describe("Health monitor daemon interval in seconds"));

	/**
	 * The per-round check timeout is in milliseconds, with a default of 5000 and a minimum of 100.
	 */
	public static final EnvironmentSetting<Integer> CONFIG_SETTING_MONITOR_CHECK_TIMEOUT_INTERVAL = EnvironmentSettings.env(
			MONITOR_CHECK_TIMEOUT_INTERVAL, 5000, // default value
			EnvironmentSettings.describe("Health monitor check execution timeout in milli seconds"));
	
	/**
	 * The status expiry is in seconds, with a default of 120. It is raised to at least twice the
	 * monitor interval.
	 */
	public static final EnvironmentSetting<Integer> CONFIG_SETTING_HEALTH_STATUS_TIMEOUT_INTERVAL = EnvironmentSettings.env(
			HEALTH_STATUS_TIMEOUT_INTERVAL, 120, // default value
			EnvironmentSettings.describe("Health monitor status expiration in seconds"));

	// Thread pool size
	private static int MIN_PARALLEL_THREADS = 3;

	private static int MAX_PARALLEL_THREADS = 10;

	private Configuration mConfig;

	private SystemSettings mSettings;

	private int mHealthMonitorInterval;

	private int mHealthDaemonSleepTime;

	private int mHealthCheckTimeoutInterval;

	private int mHealthStatusTimeoutInterval;

	private String mHealthMonitorChecksToDisable;

	private String mNodeId;

	private List<String> mCurrentNodeTypes;

	@Inject
	public HealthMonitorConfigImpl(Configuration aConfig, SystemSettings aSettings, NodeClassification aNodeCLassification,PRNode aNode ) {
		mConfig = aConfig;
		mSettings = aSettings;
		mNodeId = aNode.getNodeUniqueID();
		mCurrentNodeTypes = aNodeCLassification.getNodeTypesEnabledOnCurrentNode();
		// The monitor interval must be set before the status expiry and sleep time, and the check
		// timeout before the sleep time, since both are derived from those values.
		initializeMonitorInterval(aConfig);
		initializeCheckTimeoutInterval(aConfig);
		initializeStatusTimeoutInterval(aConfig);
		initializeHealthDaemonSleepTime();
	}

	private void initializeMonitorInterval(Configuration aConfig) {

		mHealthMonitorInterval = mConfig.get(CONFIG_SETTING_MONITOR_INTERVAL);

		if (mHealthMonitorInterval < 5) {
			oLog.warn("Monitor interval can not be less than 5 sec. Hence resetting to 5 sec");
			mHealthMonitorInterval = 5;
		}

	}

	private void initializeCheckTimeoutInterval(Configuration aConfig) {
		mHealthCheckTimeoutInterval = mConfig.get(CONFIG_SETTING_MONITOR_CHECK_TIMEOUT_INTERVAL);

		if (mHealthCheckTimeoutInterval < 100) {
			oLog.warn("Health check interval can not be less than 100 milli sec. Hence resetting to 100 milli sec");
			mHealthCheckTimeoutInterval = 100;
		}
	}

	private void initializeStatusTimeoutInterval(Configuration aConfig) {
		mHealthStatusTimeoutInterval = mConfig.get(CONFIG_SETTING_HEALTH_STATUS_TIMEOUT_INTERVAL);
		
		// The expiry is raised so a status outlives at least two monitor intervals. For example,
		// with an interval of 40 and an expiry of 60, the expiry becomes 80. With the defaults,
		// 120 is at least 30 and is kept.
		if (mHealthStatusTimeoutInterval < 2*mHealthMonitorInterval) {
			mHealthStatusTimeoutInterval = 2*mHealthMonitorInterval;
			oLog.warn("Health monitor expiry timeout is less than Config setting monitor interval. Hence resetting to "
					+ "%s" , mHealthStatusTimeoutInterval);
		}
	}

	
	private void initializeHealthDaemonSleepTime() {
		// The timeout is whole seconds from integer division, so 1500 ms counts as 1. With the
		// defaults, 15 - 5000/1000 gives 10 s. An interval of 6 with a timeout of 3000 gives 3,
		// which is raised to 5.
		mHealthDaemonSleepTime = mHealthMonitorInterval - (mHealthCheckTimeoutInterval / 1000);
		if (mHealthDaemonSleepTime < 5) {
			oLog.warn("Health deamon sleep time can not be less than 5 sec. Hence resetting to 5 sec");
			mHealthDaemonSleepTime = 5;
		}
	}

	@Override
	public int getHealthDaemonSleepTime() {
		return mHealthDaemonSleepTime;
	}

	@Override
	public int getHealthCheckTimeoutInterval() {
		return mHealthCheckTimeoutInterval;
	}
	
	@Override
	public int getHealthStatusExpiryInterval() {
		return mHealthStatusTimeoutInterval;
	}

	@Override
	public List<String> getHealthMonitorChecksToBeDisabled() {

		// The value is read on every call, so changes to the dynamic setting take effect without a
		// restart.
		mHealthMonitorChecksToDisable = mSettings.getEngineDynamic("Pega-Engine",
				HEALTH_MONITOR_CHECKS_TO_DISABLE);
		mHealthMonitorChecksToDisable = convertConfigValueToLowerCase().apply(mHealthMonitorChecksToDisable);

		List<String> healthChecksToBeDisabled = new ArrayList<>();

		if (StringUtils.isBlank(mHealthMonitorChecksToDisable) == false) {
			// The value is lowercased and split on commas with trimming. For example, "CheckA,
			// checkB" gives ["checka", "checkb"]. Empty strings are not omitted, so "a,,b" also
			// yields an empty entry. A blank or null setting gives an empty list.
			healthChecksToBeDisabled = Lists.newArrayList(Splitter.on(",").trimResults()
					.split(mHealthMonitorChecksToDisable));
		}

		return healthChecksToBeDisabled;
	}

	protected static Function<String, String> convertConfigValueToLowerCase() {
		return configValue -> null != configValue ? configValue.toLowerCase() : configValue;
	}

	@Override
	public String getNodeId() {
		return mNodeId;
	}
	
	@Override
	public List<String> getNodeTypesEnabledOnCurrentNode(){
		return mCurrentNodeTypes;
	}

	@Override
	public int getHealthCheckParallelThreads(int aNoOfChecks) {
		int paralleThreads;
		// The value is clamped into the range from getMinParallelThreads to getMaxParallelThreads,
		// which is 3 to 10 here. For example, 0 checks give 3 threads and 25 give 10.
		if ((aNoOfChecks >= getMinParallelThreads()) && (aNoOfChecks <= getMaxParallelThreads())) {
			paralleThreads = aNoOfChecks;
		}
		else if (aNoOfChecks < getMinParallelThreads()) {
			paralleThreads = getMinParallelThreads();
		}
		else {
			paralleThreads = getMaxParallelThreads();
		}
		return paralleThreads;
	}

	@Override
	public int getMinParallelThreads() {
		return MIN_PARALLEL_THREADS;
	}

	@Override
	public int getMaxParallelThreads() {
		return MAX_PARALLEL_THREADS;
	}

}
