/*
 * Holds fixed string names shared across the new-application process: clipboard property names,
 * class names, layer labels, default ruleset and application versions, and property-reference
 * paths. Every value is a compile-time constant except VERSION, and the class cannot be
 * instantiated. Some values are bare property names, some carry a leading dot, and some include a
 * list subscript, so each must be used in the form it is written.
 */
package com.lanritec.platform.newappapi.internal;

import com.lanritec.pegarules.priv.ModuleVersion;

/**
 * Names of classes and properties used throughout the new application process.
 */

@SuppressWarnings("PMD")
public class NewAppConsts {

    /**
     * The registration call runs once, when the class is initialised.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public static final String CREATE_LAYER_SELECTED = "pyCreateLayerOptionSelected";
    public static final String IMPL_STRUCTURE = "Implementation";
    public static final String FW_STRUCTURE = "Framework";
    public static final String PROCESS_COMMANDER = "Pega-ProcessCommander";
    public static final String PEGA_RULES = "PegaRULES";
    public static final String PEGA_RULES_UTILITIES = "pega_rules_utilities";
    /**
     * This is a three-part dash-separated ruleset version; the interface documentation for
     * appendRsPrereq names 01-01-01 as the version used when the highest version is not requested.
     */
    public static final String STANDARD_RSV = "01-01-01";
    /**
     * Description text stored on generated records.
     */
    public static final String STANDARD_USAGE = "Generated automatically through New Application process";

    // Labels that are commonly used when storing something into ruleset list
    public static final String PY_RULESET_NAME = "pyRuleSetName";
    public static final String PY_RULESET = "pyRuleSet";
    public static final String PY_RULESET_VERSION = "pyRuleSetVersion";
    /**
     * Unlike the bare names around it, this value begins with a dot, so it is already in
     * property-reference form.
     */
    public static final String PY_RULESET_VERSION_ID = ".pyRuleSetVersionID";
    public static final String PY_LABEL = "pyLabel";
    public static final String PY_RULE_NAME = "pyRuleName";
    public static final String ABV = "pyAppBasedValidation";
    public static final String PY_DESCRIPTION = "pyDescription";
    public static final String PY_USAGE = "pyUsage";
    public static final String PY_DEFAULT = "pyDefault";
    public static final String PY_ROUTING_TABLE = "pyRoutingTable";
    public static final String PX_OBJ_CLASS = "pxObjClass";
    public static final String DATA_APP_GENERATION = "Data-Application-Generation";
    public static final String DATA_APP_CONFIGURATION = "Data-Application-Configuration";
    public static final String PY_CLASSNAME = "pyClassName";
    public static final String PX_RESULTS = "pxResults";
    public static final String PZ_INS_KEY = "pzInsKey";
    public static final String PX_INS_NAME = "pxInsName";
    /**
     * Short layer labels; the six constants that follow map these same layers, in the same order,
     * to their ruleset property names.
     */
    public static final String ORG = "Org";
    public static final String ORG_INT = "OrgInt";
    public static final String DIV = "Div";
    public static final String UNIT = "Unit";
    public static final String FW = "Fw";
    public static final String IMPL = "Impl";
    /**
     * The implementation layer's property is pyAppRuleSetName, with no suffix, while the framework
     * layer's is pyAppRuleSetNameFW.
     */
    public static final String ORG_RS = "pyAppRuleSetOrg";
    public static final String ORG_INT_RS = "pyAppRuleSetOrgInt";
    public static final String DIV_RS = "pyAppRuleSetDivision";
    public static final String UNIT_RS = "pyAppRuleSetUnit";
    public static final String FW_RS = "pyAppRuleSetNameFW";
    public static final String IMPL_RS = "pyAppRuleSetName";
    public static final String ABSTRACT = "Abstract";
    public static final String CONCRETE = "Concrete";
    /**
     * This prefix ends with a dash, as DATA does, so a name can be appended to it directly.
     */
    public static final String WORK_COVER = "Work-Cover-";
    /**
     * These suffixes begin with a dash, so concatenating one onto a class name such as A-B gives
     * A-B-Data, A-B-UIPages, A-B-Link or A-B-FW.
     */
    public static final String DASH_DATA = "-Data";
    public static final String DASH_UI = "-UIPages";
    public static final String DASH_LINK = "-Link";
    public static final String DASH_FW = "-FW";
    public static final String DATA = "Data-";
    /**
     * Three distinct upper-case marker values, kept apart from the property names around them.
     */
    public static final String ISCLASSGROUP = "ISCLASSGROUP";
    public static final String HASCLASSGROUP = "HASCLASSGROUP";
    public static final String NOCLASSGROUP = "NOCLASSGROUP";
    public static final String PY_DERIVES_FROM = "pyDerivesFrom";
    public static final String PY_CLASS = "pyClass";
    public static final String PY_CLASS_GROUP = "pyClassGroup";

    // Configuration layer class names, etc, for example, pyFrameworkLayerClass
    // Labels corresponding to the app layer classes on the config page
    public static final String ORG_ROOT_CLASS = "pyOrgRootClass";
    /**
     * The framework and implementation layers each have their own class-group property; the
     * division and unit layers have only layer and data classes.
     */
    public static final String ORG_FW_CLASS = "pyOrgFWClass";
    public static final String ORG_DATA_CLASS = "pyOrgDataClass";
    public static final String FW_LAYER_CLASS = "pyFrameworkLayerClass";
    public static final String FW_DATA_CLASS = "pyFrameworkDataClass";
    public static final String FW_CLASSGROUP_CLASS = "pyFrameworkClassGroup";
    public static final String DIV_LAYER_CLASS = "pyDivisionLayerClass";
    public static final String DIV_DATA_CLASS = "pyDivisionDataClass";
    public static final String UNIT_LAYER_CLASS = "pyUnitLayerClass";
    public static final String UNIT_DATA_CLASS = "pyUnitDataClass";
    public static final String IMPL_LAYER_CLASS = "pyAppLayerClass";
    public static final String IMPL_DATA_CLASS = "pyAppDataClass";
    public static final String IMPL_CLASSGROUP_CLASS = "pyAppClassGroup";
    public static final String FW_UI_PAGE_CLASS = "pyFrameworkUIPagesClass";
    public static final String IMPL_UI_PAGE_CLASS = "pyAppUIPagesClass";
    /**
     * The BUILTON_ names refer to classes of the built-on application, not to the new
     * application's own layers.
     */
    public static final String BUILTON_UI_PAGE_CLASS = "pyBuiltOnAppUIPagesClass";
    public static final String FW_LINK_CLASS = "pyFrameworkLinkClass";
    public static final String IMPL_LINK_CLASS = "pyAppLinkClass";
    public static final String BUILTON_LINK_CLASS = "pyBuiltOnAppLinkClass";

    // Production Clipboard pages and properties
    public static final String PRODUCT_NAME = "pyProductName";
    public static final String PRODUCT_VERSION = "pyProductVersion";
    public static final String DEPENDS_ON_NAME = "pyDependsOnName";
    public static final String DEPENDS_ON_VERSION = "pyDependsOnVersion";
    /**
     * The application version uses dots and three parts (01.01.01), while STANDARD_APP_RSV below
     * uses dashes and only two parts (01-01), so the two cannot be swapped for one another.
     */
    public static final String STANDARD_APP_VERSION = "01.01.01";
    public static final String STANDARD_APP_RSV = "01-01";
    /**
     * The subscript here is <APPEND> rather than an index, unlike RULESET_LIST_ONE, which
     * addresses position 1 of the same list.
     */
    public static final String APPEND_RS = ".pyRuleSetList(<APPEND>)";
    public static final String RULESET_LIST_ONE = ".pyRuleSetList(1)";
    public static final String APP_SKIN = "AppSkin";
    public static final String SKIN_TYPE = "pySkinType";

    // Application class properties --primary fields, wizard display, etc
    public static final String PROJECT_METHODOLOGY = "pyProjectMethodology";
    public static final String PRODUCT_ALIAS = "pyProductAlias";

    /**
     * An opaque identifier that is used exactly as written; it is not built from other constants.
     */
    public static final String CHANNEL_CONFIGURATION_RULE = "099c2f99-53df-4a57-81ab-fba3fff26835";

    /*** Labels for the Applications Wizard ***/
    public static final String USERS = "Users";
    /**
     * Property names for work types shown in the applications wizard.
     */
    public static final String WORK_TYPE_CLASSNAME = "pyWorkTypeImplementationClassName";
    public static final String WORK_TYPE_NAME = "pyWorkTypeName";
    public static final String WORK_PREFIX = "pyWorkPrefix";
    public static final String SHOW_IN_NEW_WORK = "pyShowInNewWorkMenu";
    public static final String WORK_ICON = "pyWorkIcon";

    /**
     * Bare property names without a leading dot, used for metadata, access, portal, organisation
     * and activity settings.
     */
    public static final String PY_METADATA_KEY = "pyMetadataKey";
    public static final String PY_ACCESSGROUP = "pyAccessGroup";
    public static final String PY_ACCESSROLE = "pyAccessRole";
    public static final String PY_PORTAL = "pyPortal";
    public static final String PY_PURPOSE = "pyPurpose";
    public static final String PY_DEFAULT_CHANNEL = "pyDefaultChannel";
    public static final String PY_ORGANIZATION = "pyOrganization";
    public static final String PY_ORG_DIVISION = "pyOrgDivision";
    public static final String PY_ORG_UNIT = "pyOrgUnit";
    public static final String PY_USE_APPLICATIONS = "pyUseApplications";
    public static final String PY_ACTIVITY_NAME = "pyActivityName";

    /**
     * These two paths address the milestones list by position. The append form uses a lower-case
     * <append>, unlike APPEND_RS.
     */
    public static final String PY_MILESTONES_APPEND = ".pyMilestones(<append>)";
    public static final String PY_MILESTONES_LAST = ".pyMilestones(<last>)";
    public static final String PY_ERROR_MESSAGE_KEY_PREFIX = ".pyErrorMessageKeyPrefix";
    /**
     * Built by concatenation at compile time: ".pyMilestones(<last>)" + ".pyErrorMessageKeyPrefix"
     * gives ".pyMilestones(<last>).pyErrorMessageKeyPrefix", which addresses a property on the
     * last milestone entry.
     */
    public static final String PY_MILESTONES_LAST_PY_ERROR_MESSAGE_KEY_PREFIX = PY_MILESTONES_LAST + PY_ERROR_MESSAGE_KEY_PREFIX;
    /**
     * These dotted paths name the committed and pending handle lists as two separate properties.
     */
    public static final String PY_HANDLES_OF_ITEMS_COMMITTED = ".pyHandlesOfItemsCommitted";
    public static final String PY_HANDLES_OF_ITEMS_PENDING = ".pyHandlesOfItemsPending";

    /*** Class names ***/
    public static final String ACCESS_GROUP_CLASS = "Data-Admin-Operator-AccessGroup";
    /**
     * Full class names of operator, organisation, work group and work basket data instances.
     */
    public static final String OPERATOR_CLASS = "Data-Admin-Operator-ID";
    public static final String ORGANIZATION_CLASS = "Data-Admin-Organization";
    public static final String DIVISION_CLASS = "Data-Admin-OrgDivision";
    public static final String UNIT_CLASS = "Data-Admin-OrgUnit";
    public static final String WORKGROUP_CLASS = "Data-Admin-WorkGroup";
    public static final String WORKBASKET_CLASS = "Data-Admin-WorkBasket";
    /**
     * Rule class names; note that the mobile channel name is written entirely in upper case.
     */
    public static final String ACCESS_ROLE_CLASS = "Rule-Access-Role-Name";
    public static final String ACCESS_ROLE_OBJ_CLASS = "Rule-Access-Role-Obj";
    public static final String APPLICATION_CLASS = "Rule-Application";
    public static final String CLASS_CLASS = "Rule-Obj-Class";
    public static final String CASE_TYPE_CLASS = "Rule-Obj-CaseType";
    public static final String DATA_APPMETADATA = "Data-AppMetadata";
    public static final String DATA_RULE_APPMETADATA = "Data-Rule-AppMetadata";
    public static final String RULE_DATAOBJECT = "Rule-DataObject";
    public static final String RULE_UI_VIEW = "Rule-UI-View";
    public static final String RULE_PORTALSKIN = "Rule-PortalSkin";
    public static final String RULE_CHANNEL_MOBILE = "RULE-CHANNEL-MOBILE";

    /*** Labels ***/
    public static final String PX_ADMIN_STUDIO = "pxAdminStudio";
    /**
     * Labels that are compared or stored as plain strings.
     */
    public static final String DEVELOPER = "Developer";
    public static final String PX_EXPRESS = "pxExpress";
    public static final String PY_PRIMARY_FIELDS_VIEW = "pyPrimaryFields";

    /**
     * The constructor is private, and the class declares no instance members, so the class is only
     * ever used through its static fields.
     */
    private NewAppConsts() {
    }
}
