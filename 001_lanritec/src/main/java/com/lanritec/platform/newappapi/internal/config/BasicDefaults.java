/*
 * Reads the basic defaults for a new application from a configuration clipboard page:
 * organization, division and unit names and labels, the base application it is built on, which
 * layer is being created, and class, class group and ruleset names. Application details such as
 * name, version, skin and dependency come from one of two nested pages. getApplicationPage picks
 * that page by the layer option on every call.
 */
package com.lanritec.platform.newappapi.internal.config;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public class BasicDefaults {

	static final private String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * Kept as a reference and read on each call, so values reflect the page's current state rather
	 * than a snapshot taken at construction.
	 */
	private final ClipboardPage configPage;

	public BasicDefaults(ClipboardPage configPage){	
		this.configPage = configPage;
	}

	public String getOrganizationName() {
		return configPage.getString(".pyOrganizationName");
	}
	
	public String getOrganizationLabel() {
		return configPage.getString(".pyOrganizationLabel");
	}
	
	public String getOrganizationTopLevelClass() {
		return configPage.getString(".pyOrgTopLevelClass");
	}
	
	public String getDivisionName() {
		return configPage.getString(".pyDivisionName");
	}
	
	public String getDivisionLabel() {
		return configPage.getString(".pyDivisionLabel");
	}
	
	public String getUnitName() {
		return configPage.getString(".pyUnitName");
	}
	
	public String getUnitLabel() {
		return configPage.getString(".pyUnitLabel");
	}
	
	/**
	 * Case-insensitive match against four base application names. For example, "pegarules" gives
	 * true, while an empty value or any other name gives false.
	 */
	public boolean isBuiltOnPega() {
		String builtOnApp = configPage.getString(".pyBuiltOnApplicationName");
		return ("PegaRULES".equalsIgnoreCase(builtOnApp)
				|| "PegaDM".equalsIgnoreCase(builtOnApp)
				|| "PegaMobile".equalsIgnoreCase(builtOnApp)
				|| "PegaSocial".equalsIgnoreCase(builtOnApp)) ? true : false;
	}
	
	/**
	 * Same check against three template names. A value can satisfy at most one of this method and
	 * isBuiltOnPega, because the two name sets do not overlap.
	 */
	public boolean isPegaApplicationTemplate() {
		String builtOnApp = configPage.getString(".pyBuiltOnApplicationName");
		return ("ServiceRequest".equalsIgnoreCase(builtOnApp)
				|| "RequestApproval".equalsIgnoreCase(builtOnApp)
				|| "TaskTracker".equalsIgnoreCase(builtOnApp)) ? true : false;
	}
	
	/**
	 * This method and isBuildingImpl compare the same property against different words, so at most
	 * one is true. Any other value, such as an empty one, makes both false.
	 */
	public boolean isBuildingFramework() {
		return "Framework".equalsIgnoreCase(configPage.getString("pyCreateLayerOptionSelected")) ? true : false;
	}
	
	public boolean isBuildingImpl() {
		return "Implementation".equalsIgnoreCase(configPage.getString("pyCreateLayerOptionSelected")) ? true : false;
	}
	
	public boolean isBuildingDivisionLayer() {
		return configPage.getBoolean(".pyCreateDivisionClassLayer");
	}
	
	/**
	 * The unit layer depends on the division layer. With division false and unit true the result
	 * is false, and the second flag is not read at all.
	 */
	public boolean isBuildingUnitLayer() {
		return isBuildingDivisionLayer() && configPage.getBoolean(".pyCreateUnitClassLayer");
	}
		
	/**
	 * Only a case-insensitive "Implementation" selects the implementation page. Every other option
	 * value, including one that builds neither layer, falls back to the framework page.
	 */
	public ClipboardPage getApplicationPage() {
		return isBuildingImpl() 
				? configPage.getPage(".pyImplementationAppInfo")
				: configPage.getPage(".pyFrameworkAppInfo");
	}
	
	/**
	 * This getter and the ones below re-evaluate getApplicationPage on each call. Changing the
	 * layer option on the page therefore switches which nested page they read.
	 */
	public String getApplicationName() {
		return getApplicationPage().getString("pyProductName");
	}
	
	public String getApplicationVersion() {
		return getApplicationPage().getString("pyProductVersion");
	}
	
	public String getApplicationLabel() {
		return getApplicationPage().getString("pyLabel");
		
	}
	
	public String getApplicationDescription() {
		return getApplicationPage().getString("pyDescription");
	}

	public String getBuiltOnApplicationName() {
		return getApplicationPage().getString("pyDependsOnName");
	}
	
	public String getBuiltOnApplicationVersion() {
		return getApplicationPage().getString("pyDependsOnVersion");
	}

	public String getSkin() {
		return getApplicationPage().getString("pySkinType");
	}
	
	public String getProjectMethodology() {
		return getApplicationPage().getString("pyProjectMethodology");
	}

	
	/**
	 * Unlike the application getters above, these class and ruleset getters read top-level
	 * properties of the configuration page directly, whatever the layer option is.
	 */
	public String getOrgRootClass() {
		return configPage.getString("pyOrgRootClass");
	}
	
	public String getOrgFwClass() {
		return configPage.getString("pyOrgFWClass");
	}
	
	public String getOrgDataClass() {
		return configPage.getString("pyOrgDataClass");
	}
	
	public String getFwLayerClass() {
		return configPage.getString("pyFrameworkLayerClass");
	}
	
	public String getFwDataClass() {
		return configPage.getString("pyFrameworkDataClass");
	}
	
	
	public String getFwClassGroup() {
		return configPage.getString("pyFrameworkClassGroup");
	}
	
	
	public String getFwUIPageClass() {
		return configPage.getString("pyFrameworkUIPagesClass");
	}
	
	public String getFwLinkClass() {
		return configPage.getString("pyFrameworkLinkClass");
	}
	
	public String getDivLayerClass() {
		return configPage.getString("pyDivisionLayerClass");
	}
	
	public String getDivDataClass() {
		return configPage.getString("pyDivisionDataClass");
	}
	
	public String getUnitLayerClass() {
		return configPage.getString("pyUnitLayerClass");
		
	}
	
	public String getUnitDataClass() {
		return configPage.getString("pyUnitDataClass");
	}
	
	public String getAppLayerClass() {
		return configPage.getString("pyAppLayerClass");
	}
	
	public String getAppDataClass() {
		return configPage.getString("pyAppDataClass");
	}
	
	public String getAppLinkClass() {
		return configPage.getString("pyAppLinkClass");
	}
	
	public String getAppClassGroup() {
		return configPage.getString("pyAppClassGroup");
		
	}
	
	public String getAppUIPageClass() {
		return configPage.getString("pyAppUIPagesClass");
	}
	
	public String getBuiltOnUIPageClass() {
		return configPage.getString("pyBuiltOnAppUIPagesClass");
	}
	
	public String getBuiltOnLinkClass() {
		return configPage.getString("pyBuiltOnAppLinkClass");
	}
	
	public String getOrgRsName() {
		return configPage.getString("pyAppRuleSetOrg");
	}
	
	public String getOrgIntRsName() {
		return configPage.getString("pyAppRuleSetOrgInt");
	}
	
	public String getDivRsName() {
		return configPage.getString("pyAppRuleSetDivision");
	}
	
	public String getUnitRsName() {
		return configPage.getString("pyAppRuleSetUnit");
	}
	
	public String getFwRsName() {
		return configPage.getString("pyAppRuleSetNameFW");
	}
	
	public String getImplRsName() {
		return configPage.getString("pyAppRuleSetName");
	}
	
	public boolean isConstellationApp() {
		return configPage.getBoolean("pyIsConstellationApp");
	}
	
}
