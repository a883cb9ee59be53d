/*
 * Exposes the advanced application settings held on a nested clipboard page as typed getters. Text
 * values cover structure, version, skin, layer classes and class group, flags turn optional
 * generation steps on or off, and the base locale has a fallback.
 */
package com.lanritec.platform.newappapi.internal.config;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public class AdvancedSettings {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * Resolved once in the constructor. Every getter reads from this nested page, not from the
	 * outer configuration page.
	 */
	private final ClipboardPage advSettingsPg;

	public AdvancedSettings(ClipboardPage configPage){	
		advSettingsPg = configPage.getPage(".pyAdvancedApplicationSettings");
	}

	public String getApplicationStructure() {
		return advSettingsPg.getString(".pyApplicationStructure");
	}
	
	public String getApplicationVersion() {
		return advSettingsPg.getString(".pyApplicationVersion");
	}
	
	
	public String getApplicationSkin() {
		return advSettingsPg.getString(".pyApplicationSkin");
	}
	
	
	public String getOrgLayerClass() {
		return advSettingsPg.getString(".pyOrgLayerClass");
	}
	
	
	public String getDivLayerClass() {
		return advSettingsPg.getString(".pyDivLayerClass");
	}
	
	public String getUnitLayerClass() {
		return advSettingsPg.getString(".pyUnitLayerClass");
	}
	
	public String getAppLayerClass() {
		return advSettingsPg.getString(".pyAppLayerClass");
	}
	
	public String getClassGroupName() {
		return advSettingsPg.getString(".pyClassGroupName");
	}
	
	public boolean isAddingUIKit() {
		return advSettingsPg.getBoolean(".pyAddUiKitLayer");
	}
	
	public boolean isCreatingDemoOperators() {
		return advSettingsPg.getBoolean(".pyCreateDemoOperators");
	}
	
	public boolean isSkippingRoleNameCloning() {
		return advSettingsPg.getBoolean(".pySkipRoleNameCloning");
	}
	
	public boolean isUseDXAPI() {
		return advSettingsPg.getBoolean(".pyUseDXAPI");
	}
	
	/**
	 * Only an empty string is replaced by the default: "" yields "en-US", while any other value,
	 * including null, is returned unchanged.
	 */
	public String getBaseLanguage(){
		String baseLanguage = advSettingsPg.getString(".pyBaseLocale");
		if("".equals(baseLanguage)){
			baseLanguage = "en-US";
		}
		return baseLanguage;
	}
}
