/*
 * Keeps health checks grouped by node type, under a map from node type to a map from check name to
 * check, and answers which checks apply to a set of node types. Registration refuses the universal
 * node type and any name already used under a given node type. Deregistration removes checks by
 * name, drops node types left with no checks and clears stored responses through the status
 * aggregator. Lookups always merge in the checks stored under "AllNodeTypes", drop names listed as
 * disabled in the configuration, and collapse duplicates by name.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.lanritec.pegarules.management.healthmonitor.HealthCheck;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthCheckRegistry;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorConfig;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;
import com.lanritec.platform.pegamanagement.healthmonitor.internal.exception.HealthCheckRegistrationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

public class HealthCheckRegistryImpl implements HealthCheckRegistry {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final LogHelper oLog = new LogHelper(HealthCheckRegistryImpl.class);

	public static final String INVALID_HEALTH_MONITOR = "Health check is null or name is empty, cannot register Health check";

	public static final String INVALID_NODE_TYPE = "Node types is null or empty or contains 'Universal', cannot register Health check";

	public static final String INVALID_HEALTH_MONITOR_ALIAS = "Invalid Health check registration, "
			+ "there exists a health check with given name %s whose class is %s";

	/**
	 * Both levels are ConcurrentHashMaps, so the per-node-type maps can be changed inside compute
	 * without extra locking. Keys are matched with exact case.
	 */
	private Map<String, Map<String, HealthCheck>> mOperationsMap = new ConcurrentHashMap<>();

	private HealthStatusAggregator mStatusService;

	private HealthMonitorConfig mMonitorConfig;

	@Inject
	public HealthCheckRegistryImpl(HealthStatusAggregator aStatusService, HealthMonitorConfig aMonitorConfig,
			@Named("DefaultHealthCheck") HealthCheck aDefaultCheck) {
		mStatusService = aStatusService;
		mMonitorConfig = aMonitorConfig;

		// Add Default health check in Registry with nodeType as AllnodeType
		mOperationsMap.computeIfAbsent("AllNodeTypes",
				e -> new ConcurrentHashMap<>()).putIfAbsent(aDefaultCheck.getName(), aDefaultCheck);
	}

	@Override
	public void register(List<String> aNodeTypes, HealthCheck aMonitor) {
		validateInputs(aNodeTypes, aMonitor);
		oLog.debug("Registering healthMonitor '%s' of class '%s' for NodeTypes '%s'", aMonitor.getName(),
				aMonitor.getClass().getName(), aNodeTypes.toString());

		aNodeTypes.forEach(nodeType -> {
			HealthCheck[] existing = new HealthCheck[1];
			// compute runs atomically per node type. putIfAbsent returns the check already stored
			// under that name, and it is carried out of the lambda in the one-element array so the
			// exception can be thrown outside compute.
			mOperationsMap.compute(nodeType, (key, value) -> {
				Map<String, HealthCheck> checks = (null == value) ? new ConcurrentHashMap<>() : value;
				existing[0] = checks.putIfAbsent(aMonitor.getName(), aMonitor);
				return checks;
			});
			HealthCheck monitor = existing[0];
			// A name clash means the new check was not stored for this node type. The exception
			// stops the loop, so node types later in the list are not processed.
			if (null != monitor) {
				throwRegistrationException(aMonitor);
			}
		});
	}

	private void throwRegistrationException(HealthCheck aMonitor) {
		String message = String.format(INVALID_HEALTH_MONITOR_ALIAS, aMonitor.getName(),
				aMonitor.getClass().getName());
		oLog.error(message);
		throw new HealthCheckRegistrationException(message, new Throwable());
	}

	@Override
	public void deRegister(List<String> aNodeTypes, HealthCheck aMonitor) {
		validateInputs(aNodeTypes, aMonitor);
		oLog.debug("DeRegistering healthMonitor '%s' of class '%s' for NodeTypes '%s'", aMonitor.getName(),
				aMonitor.getClass().getName(), aNodeTypes.toString());

		// Checks are matched by name only, so any check registered under the same name is removed,
		// not just this instance.
		mOperationsMap.entrySet().stream().filter(entry -> aNodeTypes.contains(entry.getKey())).forEach(entry -> {
			HealthCheck check = entry.getValue().remove(aMonitor.getName());
		});

		// Delete the entries where values are empty
		aNodeTypes.forEach(nodeType -> mOperationsMap.computeIfPresent(nodeType,
				(key, value) -> value.isEmpty() ? null : value));

		removeResponsesIfPresent(aMonitor);
	}

	private void removeResponsesIfPresent(HealthCheck aMonitor) {
		mStatusService.removeMonitorResponse(aMonitor.getName());
	}

	@Override
	public void deRegister(HealthCheck aMonitor) {
		validateMonitor(aMonitor);
		oLog.debug("DeRegistering healthMonitor '%s' of class '%s' for all NodeTypes ", aMonitor.getName(),
				aMonitor.getClass().getName());

		// Unlike the list version, this removes the name from every node type, then drops every
		// node type left empty.
		mOperationsMap.entrySet().stream().map(entry -> entry.getValue().entrySet())
				.forEach(
						innerEntry -> innerEntry.removeIf(entry -> entry.getKey()
								.equals(aMonitor.getName())));
		mOperationsMap.keySet().forEach(nodeType -> mOperationsMap.computeIfPresent(nodeType,
				(key, value) -> value.isEmpty() ? null : value));
		removeResponsesIfPresent(aMonitor);
	}

	@Override
	public List<HealthCheck> getHealthMointors(String aNodeType) {
		Preconditions.checkArgument((null != aNodeType), INVALID_NODE_TYPE);

		List<HealthCheck> monitorList = getMonitorListByNodeType(aNodeType);
		monitorList = addDefaultHealthChecks(monitorList);

		// Filter the list of monitor names (whose execution is to be disabled)
		if (null != monitorList) {
			// Disabled names come back lowercased from the configuration, so the check name is
			// lowercased before comparing. This makes the match case-insensitive.
			monitorList.removeIf(monitorCheck -> (mMonitorConfig.getHealthMonitorChecksToBeDisabled())
					.contains(monitorCheck.getName().toLowerCase()));
		}
		if (oLog.isDebugEnabled()) {
			if (null == monitorList) {
				oLog.debug("Fetched health checks for nodeType %s is null", aNodeType);
			}
			else {
				oLog.debug("Fetched health checks for nodeType %s are %s", aNodeType,
						monitorList.stream()
								.map(monitor -> monitor.getName())
								.collect(Collectors.toList()));
			}
		}
		return monitorList;
	}

	private List<HealthCheck> getMonitorListByNodeType(String aNodeType) {
		Map<String, HealthCheck> mapByNodetype = mOperationsMap.get(aNodeType);
		return (null == mapByNodetype) ? new ArrayList<>()
				: mapByNodetype.entrySet().stream().map(entry -> entry.getValue())
						.collect(Collectors.toList());
	}

	private List<HealthCheck> addDefaultHealthChecks(List<HealthCheck> aMonitorList) {
		// distinct compares the two lists by equals. When the node type is "AllNodeTypes" itself,
		// both lists are equal and its checks appear only once.
		return Stream
				.of(getMonitorListByNodeType("AllNodeTypes"),
						aMonitorList)
				.distinct()
				.flatMap(list -> list.stream())
				.collect(Collectors.toList());
	}

	private void validateInputs(List<String> aNodeTypes, HealthCheck aMonitor) {
		Preconditions.checkArgument((null != aNodeTypes && !aNodeTypes.isEmpty()), INVALID_NODE_TYPE);
		validateForDefaultType(aNodeTypes);
		validateMonitor(aMonitor);
	}

	private void validateForDefaultType(List<String> aNodeTypes) {
		// The universal type is refused in any letter case.
		Optional<String> universalNode = aNodeTypes
				.stream()
				.filter(nodeType -> NodeClassification.NODE_TYPE.UNIVERSAL.getName().equalsIgnoreCase(nodeType))
				.findAny();

		if (universalNode.isPresent()) {
			throw new HealthCheckRegistrationException("Node type '" + universalNode.get() + "' is not allowed",
					new Throwable());
		}
	}

	private void validateMonitor(HealthCheck aMonitor) {
		Preconditions.checkArgument((null != aMonitor && !StringUtils.isBlank(aMonitor.getName())),
				INVALID_HEALTH_MONITOR);
	}

	@Override
	public Collection<HealthCheck> getUniqueMonintorsForGivenNodeTypes(List<String> aNodeTypes) {

		// toMap keys by check name and keeps the first check seen for a name. For example, with
		// ["A", "AllNodeTypes"], a default check D and a check X under "A", type A yields [D, X]
		// and "AllNodeTypes" yields [D], which collapse to {D, X}. Since values come from a
		// HashMap, the order is unspecified.
		Collection<HealthCheck> mUniqueMonitorCheckList = aNodeTypes.stream()
				.map(nodeType -> getHealthMointors(nodeType))
				.flatMap(list -> list.stream())
				.collect(Collectors.toMap(mointorCheck -> mointorCheck.getName(), // Remove the duplicates based on
																					// unique names (monitorName is the
																					// key)
						Function.identity(), (value, newValue) -> value, HashMap::new)).values();

		// Remove the previous monitor check responses present in the map for the monitor checks which are to be disabled.
		removeResponseForDisabledMonitorChecks();

		return mUniqueMonitorCheckList;
	}

	/**
	 * Removes any recorded responses of the monitor checks that are disabled through configuration.
	 */
	private void removeResponseForDisabledMonitorChecks() {
		// This runs on every lookup, so responses for checks disabled through the dynamic setting
		// are cleared on the next round without a restart.
		mMonitorConfig.getHealthMonitorChecksToBeDisabled()
				.stream()
				.forEach(disabledMonitorTestName -> mStatusService.removeMonitorResponse(disabledMonitorTestName));

	}
}
