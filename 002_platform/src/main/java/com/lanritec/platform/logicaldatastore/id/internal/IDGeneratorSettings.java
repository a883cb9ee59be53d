/*
 * Resolves how many IDs to reserve per batch for a prefix, using dynamic system settings under the
 * core owning ruleset. getBatchSize tries the prefix-specific setting first, then the general
 * default setting, and falls back to the in-code default of 1000 when neither is set. Settings are
 * fetched through the Provider on every call, so a changed value applies to the next reservation.
 */
package com.lanritec.platform.logicaldatastore.id.internal;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.util.StringUtils;

import javax.inject.Inject;
import javax.inject.Provider;

/*
 * Reads the settings of ID generation   
 *
 */
public class IDGeneratorSettings {

	private static final String VERSION = ModuleVersion
			.register("$Id:$");

	private Provider<SystemSettings> systemSettingsProvider;
	/**
	 * Number of IDs to be prefetched . Batch size to be read in advance.
	 */
	private long batchSizeDefault = 1000;

	protected static final String DYNAMIC_SETTING_OWNING_CORE_RULESET = "Pega-RULES";
	protected static final String IDGENERATOR_BATCH_SIZE = "idGenerator/defaultBatchSize";
	/**
	 * The %s is replaced by the prefix, so prefix "W-" reads "idGenerator/W-/batchSize".
	 */
	protected static final String DYNAMIC_SETTING_BATCH_SIZE = "idGenerator/%s/batchSize";
	private static final LogHelper oLog = new LogHelper(IDGeneratorSettings.class);

	@Inject
	public IDGeneratorSettings(final Provider<SystemSettings> settingsProvider) {
		systemSettingsProvider = settingsProvider;
	}

	public long getBatchSize(final String prefix) {
		if (StringUtils.isBlank(prefix)) {
			throw new IllegalArgumentException("Invalid prefix for ID generator batch size");
		}

		long batchSizeFromDASS;
		long batchSizeToReturn;

		batchSizeFromDASS = getBatchSizeFromDASS(prefix);
		// Only a blank or absent value at both levels reaches the fallback, since set values below
		// 1 already throw inside readFromDASS.
		if (batchSizeFromDASS > 0) {
			batchSizeToReturn = batchSizeFromDASS;
			oLog.debug("A valid DASS was found (either prefix specific or default) for prefix %s, using value %d",
					prefix, batchSizeToReturn);
		} else {
			batchSizeToReturn = batchSizeDefault;
			oLog.debug("No default DASS or prefix specific DASS found for prefix %s, using code default value %d",
					prefix, batchSizeToReturn);
		}
		return batchSizeToReturn;
	}

	private long getBatchSizeFromDASS(final String prefix) {
		long batchSizeToReturn;
		final String dynamicSettingForPrefix = String.format(DYNAMIC_SETTING_BATCH_SIZE, prefix);
		long value = readFromDASS(dynamicSettingForPrefix);

		if (value > 0) {
			batchSizeToReturn = value;
			oLog.debug("DASS %s has a value %d that is greater than 0, using this value", dynamicSettingForPrefix,
					value);
		} else {
			// Reached only when the prefix setting is blank; the default setting's result,
			// possibly -1, is passed up unchanged.
			value = readFromDASS(IDGENERATOR_BATCH_SIZE);
			batchSizeToReturn = value;
			oLog.debug("DASS %s is not greater than 0, using default DASS value %d", dynamicSettingForPrefix,
					batchSizeToReturn);
		}
		return batchSizeToReturn;
	}

	private long readFromDASS(final String dynamicSettingForPrefix) {
		Long value;
		String valueAsString = (systemSettingsProvider.get()).getDynamic(
				DYNAMIC_SETTING_OWNING_CORE_RULESET, dynamicSettingForPrefix);
		oLog.debug("Value of %s DASS setting: %s", dynamicSettingForPrefix, valueAsString);

		// -1 marks a setting that is not present.
		value = -1L;
		if (!StringUtils.isBlank(valueAsString)) {

			try {
				// A non-numeric value is logged and leaves value at -1, which the check below
				// rejects, so unparsable, zero and negative settings all fail the call instead of
				// falling back.
				value = Long.parseLong(valueAsString);
			} catch (NumberFormatException nfe) {
				oLog.debug(String.format("Invalid ID batch size value specified for %s::%s", dynamicSettingForPrefix,
						valueAsString), nfe);
			}

			if (value < 1) {
				throw new IllegalArgumentException(
						String.format("Invalid ID batch size value, should be greater than 0 --  %s::%s ",
								dynamicSettingForPrefix, valueAsString));
			}
		} else {
			return -1;
		}
		return value;
	}
}
