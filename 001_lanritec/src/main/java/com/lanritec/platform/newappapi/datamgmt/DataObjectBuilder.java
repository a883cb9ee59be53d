/*
 * Generates, one chained step at a time on a single builder, the rules behind an application data
 * object: integration system, classes, properties, category, application settings, table, report
 * definition, list and lookup data pages, REST connectors, data transforms, auth profiles and
 * views. Steps read fields filled by earlier steps (class names, integration system ID, category
 * ID, report definition name, data pages), so each must run after the steps it reads from. Each
 * created rule's instance key goes into the caller's rulesToDelete list, and the table's class
 * into tablesToDelete, for rollback. Valid OpenAPI list or lookup endpoints yield REST-backed data
 * pages; otherwise simulated pages are built.
 */
package com.lanritec.platform.newappapi.datamgmt;

import com.google.common.collect.ArrayListMultimap;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.IRuleGenFactory;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ParameterType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ScalarPropertyType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.AuthProfileManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.AuthScheme;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateDataObject;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateField;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateSystemOfRecord;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.LinkedFields;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.URLKey;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.datamgmt.utils.AuthProfileUtils;
import com.lanritec.platform.newappapi.datamgmt.utils.CategoryUtils;
import com.lanritec.platform.newappapi.datamgmt.utils.DataPageUtils;
import com.lanritec.platform.newappapi.datamgmt.utils.IntegrationSystemUtils;
import com.lanritec.platform.newappapi.datamgmt.utils.OASUtils;
import com.lanritec.platform.newappapi.datamgmt.utils.PropertyUtils;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem.HttpMethod;
import io.swagger.v3.oas.models.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State accumulates across calls and no method resets it, so one instance covers one data object.
 */
public class DataObjectBuilder {

    private static final LogHelper logger = new LogHelper(DataObjectBuilder.class);

    /**
     * Inputs supplied through the with methods; only some steps check them before use.
     */
    private CandidateDataObject candidateDataObject;
    private CandidateSystemOfRecord candidateSystemOfRecord;
    private RecordAPIConfiguration recordAPIConfiguration;
    private IRuleGenFactory ruleGenFactory;
    private PegaAPI pegaAPI;
    private RuleUtility ruleUtility;
    private OpenAPI openAPI;
    private String baseURL;
    /**
     * Caller-owned lists: steps append rule instance keys and table class names to them but never
     * read them back, so both must be set before the first step that creates something.
     */
    private List<String> rulesToDelete;
    private List<String> tablesToDelete;

    /**
     * Maps each candidate field label to the property page created for it; later steps translate
     * key and linked-field labels into generated property names through it. Fields whose property
     * was already relevant are absent.
     */
    private Map<String, ClipboardPage> createdProperties = new HashMap<>();
    /**
     * Generated property names in creation order, later fed to the table step as the data object's
     * field list.
     */
    private List<String> propertyNameIds = new ArrayList<>();
    /**
     * Generated names of properties whose candidate field is primary; drives markAsPrimary and the
     * primary fields view.
     */
    private List<String> primaryFields = new ArrayList<>();
    /**
     * Set by createTablesForSimulatedDPs and consumed by createReportDefinition; null until that
     * step runs.
     */
    private List<String> dataObjectFieldsWithSysFields;
    /**
     * Replaced wholesale by updateLinkedFields with the candidate's list, which the lookup data
     * page then receives.
     */
    private List<LinkedFields> linkedFields = new ArrayList<>();
    /**
     * Method-prefixed CRUD URLs such as "POST /orders", copied from the candidate in
     * addSaveOptionsToLookUpDataPage and read by processSaveOption.
     */
    private Map<String, String> crudURLs = new HashMap<>();
    /**
     * Caches app setting names by security key so connectors sharing a scheme and scopes reuse one
     * setting.
     */
    private Map<String, String> authProfileAppSettingMap = new HashMap<>();

    /**
     * Values produced by earlier steps; each stays null until its step runs, and later steps
     * concatenate or pass them as they are.
     */
    private String integrationSystemID;
    private String dataTypeName;
    private String dataClassName;
    private String intClassName;
    private String categoryID;
    private String baseURLAppSettingName;
    private String rdName;
    private String listEndPoint;
    private String lookUpEndPoint;

    /**
     * Class key names; starts as pyGUID and is replaced by updateClassKeys only when candidate
     * keys exist.
     */
    private String[] keys = new String[]{"pyGUID"};

    /**
     * Computed by validateLookUpandListEndpoints and false by default, so without that call both
     * data pages are built simulated.
     */
    private boolean isLookUpEndPointValid, isListEndPointValid;
    /**
     * Set by createListDataPage and createLookUpDataPage; later steps skip their work while these
     * are null.
     */
    private ClipboardPage lookUpDP = null, listDP = null;

    private DataObjectBuilder()
    {
        // Instances are obtained through create()
    }

    /**
     * Starts a builder with default keys and empty collections; the with methods must supply
     * dependencies before any create step.
     */
    public static DataObjectBuilder create() {
        return new DataObjectBuilder();
    }

    public DataObjectBuilder withCandidateDataObject(CandidateDataObject candidateDataObject) {
        this.candidateDataObject = candidateDataObject;
        return this;
    }

    public DataObjectBuilder withCandidateSystemOfRecord(CandidateSystemOfRecord candidateSystemOfRecord) {
        this.candidateSystemOfRecord = candidateSystemOfRecord;
        return this;
    }

    public DataObjectBuilder withRecordAPIConfiguration(RecordAPIConfiguration recordAPIConfiguration) {
        this.recordAPIConfiguration = recordAPIConfiguration;
        return this;
    }

    public DataObjectBuilder withRuleGenFactory(IRuleGenFactory ruleManagerFactory) {
        this.ruleGenFactory = ruleManagerFactory;
        return this;
    }

    public DataObjectBuilder withPegaAPI(PegaAPI pegaAPI) {
        this.pegaAPI = pegaAPI;
        return this;
    }

    public DataObjectBuilder withOpenAPI(OpenAPI openAPI) {
        this.openAPI = openAPI;
        return this;
    }

    public DataObjectBuilder withBaseURL(String baseURL) {
        this.baseURL = baseURL;
        return this;
    }

    public DataObjectBuilder withRuleUtility(RuleUtility ruleUtility) {
        this.ruleUtility = ruleUtility;
        return this;
    }

    /**
     * Kept by reference, so keys appended by every step are visible to the caller without a return
     * value.
     */
    public DataObjectBuilder withRulesToDelete(List<String> rulesToDelete) {
        this.rulesToDelete = rulesToDelete;
        return this;
    }

    public DataObjectBuilder withTablesToDelete(List<String> tablesToDelete) {
        this.tablesToDelete = tablesToDelete;
        return this;
    }

    public DataObjectBuilder createIntegrationSystem() {
        // Validate required dependencies
        if (candidateSystemOfRecord == null || pegaAPI == null || recordAPIConfiguration == null) {
            throw new IllegalStateException("CandidateSystemOfRecord, PegaAPI, and RecordAPIConfiguration must be set before building integration system");
        }

        // A blank label yields an empty integration system ID and skips icon and creation; later
        // steps still build names from it, for example the child category ID becomes "Category_".
        String sor = candidateSystemOfRecord.getLabel();

        // Handle blank SOR label - warn but don't fail
        if (StringUtils.isBlank(sor)) {
            logger.warn("System of Record label is blank");
            integrationSystemID = "";
            return this;
        }

        // An existing system found by label supplies its ID; a blank result means none exists and
        // one is created below.
        integrationSystemID = IntegrationSystemUtils.checkExistingIntegrationSystem(sor, pegaAPI);
        // The icon step runs for both found and new systems, but its URL is used only when
        // creating.
        String sorIconURL = IntegrationSystemUtils.createIconIfNotExist(candidateSystemOfRecord, pegaAPI, recordAPIConfiguration);
        boolean isExistingSystem = StringUtils.isNotBlank(integrationSystemID);

        if (isExistingSystem) {
            logger.debug("Integration System found: %s", sor);
        } else {
            ClipboardPage integrationSystem = ruleGenFactory.getIntegrationSystemManager()
                    .createIntegrationSystem(sor, sorIconURL, recordAPIConfiguration);
            integrationSystemID = integrationSystem.getString("pySystemId");
            logger.debug("Integration System created: %s", integrationSystemID);

            // Add the key to rule deletion list
            if (StringUtils.isNotBlank(integrationSystemID)) {
                // Only newly created systems are recorded for rollback; an existing one is left
                // alone. The key is built from the uppercased ID, e.g. ID "crm1" gives
                // "DATA-INTEGRATIONSYSTEM CRM1".
                rulesToDelete.add("DATA-INTEGRATIONSYSTEM " + integrationSystemID.toUpperCase());
            } else {
                logger.warn("Integration System ID is blank, cannot track for deletion");
            }
        }

        return this;
    }

    /**
     * Create data and interface classes for the data object
     * @return DataObjectBuilder instance for method chaining
     * @throws IllegalStateException if required dependencies are not set
     * @throws PRRuntimeException if class names cannot be created
     */
    public DataObjectBuilder createDataAndIntClasses() {
        // Validate required dependencies
        if (candidateDataObject == null || pegaAPI == null || recordAPIConfiguration == null) {
            throw new IllegalStateException("CandidateDataObject, PegaAPI and RecordAPIConfiguration must be set before building data and intclasses");
        }

        dataTypeName = candidateDataObject.getLabel();
        String parentClassName = candidateDataObject.getParentClassName();
        String description = candidateDataObject.getDescription();
        String appliesToClass = candidateDataObject.getAppliesToClass();

        // The application's data and integration classes decide below whether a separate
        // integration class is built.
        String applicationDataClass = pegaAPI.findPage("Application").getString("pyDataClassOfApp");
        String applicationIntClass = pegaAPI.findPage("Application").getString("pyIntClassOfApp");
        ClipboardPage generatedDataClassPage;
        ClipboardPage generatedIntClassPage;

        // The concrete class holds the data object's instances and is created on every call.
        generatedDataClassPage = ruleGenFactory.getClassManager().createConcreteClass(dataTypeName, description, appliesToClass,
                parentClassName, recordAPIConfiguration);

        // The feature-toggle value is compared with the exact string "true"; any other value,
        // including a different case, skips adding the default action.
        if (pegaAPI.findPage("D_pzBlueprintFeatureToggles").getString("Infinity251").equals("true")) {
            ruleGenFactory.getClassManager().addDefaultAction(generatedDataClassPage, recordAPIConfiguration);
        }

        // When the application uses one class for data and integration, no abstract class is
        // created and both names read below end up equal; later steps compare dataClassName with
        // intClassName to choose the rule set suffix.
        if (applicationIntClass.equals(applicationDataClass)) {
            generatedIntClassPage = generatedDataClassPage;
        }
        else {
            // The abstract integration class is created under the application's integration class.
            generatedIntClassPage = ruleGenFactory.getClassManager()
                    .createAbstractClass(dataTypeName, applicationIntClass, true, applicationIntClass,
                            recordAPIConfiguration);
        }

        // Read the generated class names
        dataClassName = generatedDataClassPage.getString("pyClassName");
        intClassName = generatedIntClassPage.getString("pyClassName");

        // Either blank name aborts the chain before the adds below, so class pages created in this
        // call are not recorded in rulesToDelete.
        if (StringUtils.isBlank(dataClassName)) {
            throw new PRRuntimeException("Unable to create a class for the data object name: " + dataTypeName);
        } else {
            logger.debug("Class Name created: " + dataClassName + " for data object: " + dataTypeName);
        }

        if (StringUtils.isBlank(intClassName)) {
            throw new PRRuntimeException("Unable to create an int class for data object name: " + dataTypeName);
        } else {
            logger.debug("Class Name created: " + intClassName + " for data object : " + dataTypeName);
        }
        // The integration class key is added only when it is a distinct page; when shared, adding
        // it would record the same key twice.
        rulesToDelete.add(generatedDataClassPage.getString("pzInsKey"));
        if (!applicationIntClass.equals(applicationDataClass)) {
            rulesToDelete.add(generatedIntClassPage.getString("pzInsKey"));
        }

        return this;
    }

    /**
     * Create data object with application association
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder createDataObjectWithAppAssociation() {
        // Associates the data object with the application name and version from ruleUtility;
        // dataClassName must already be set by createDataAndIntClasses.
        String[] appInsKeys = ruleGenFactory.getClassManager()
                .createDataObjectWithAppAssociation(candidateDataObject.getLabel(), ruleUtility.getApplicationName(),
                        ruleUtility.getApplicationVersion(), dataClassName, recordAPIConfiguration);

        // Add app association keys to deletion list if created
        if (appInsKeys != null && appInsKeys.length > 0) {
            // The first two returned keys are recorded; a null or empty array records nothing.
            rulesToDelete.add(appInsKeys[0]);
            rulesToDelete.add(appInsKeys[1]);
            logger.debug("Data object created with app association, added keys to deletion list: %s, %s",
                    appInsKeys[0], appInsKeys[1]);
        } else {
            logger.debug("No app association keys returned for data object");
        }

        return this;
    }

    /**
     * Create properties from candidate fields
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder createPropertiesFromCandidateFields() {
        logger.debug("Creating properties from candidate fields for %s", dataClassName);

        // A null or empty field list leaves createdProperties, propertyNameIds and primaryFields
        // empty, so later key and linked-field mapping finds no properties.
        List<CandidateField> candidateFieldList = candidateDataObject.getCandidateFields();
        if (candidateFieldList == null || candidateFieldList.isEmpty()) {
            logger.warn("No candidate fields provided for data object: %s", candidateDataObject.getLabel());
            return this;
        }

        logger.debug("Found %d candidate fields to process", candidateFieldList.size());

        // Load relevant records once for all fields
        ArrayListMultimap<String, String> relevantRecords = ArrayListMultimap.create();
        relevantRecords.putAll(dataClassName,
                PropertyUtils.loadRelevantRecords(pegaAPI, dataClassName, "Rule-Obj-Property"));

        for (CandidateField candidateField : candidateFieldList) {
            // Maps the candidate's data type string to the scalar property type passed to the
            // property manager.
            ScalarPropertyType propType = ScalarPropertyType.findByPropertyType(candidateField.getDataType());

            ClipboardPage propertyPage = ruleGenFactory.getPropertyManager()
                    .createScalarProperty(candidateField.getLabel(), candidateField.getDescription(), dataClassName, propType,
                            recordAPIConfiguration);

            // Add the property to relevant record only if not yet added
            if (propertyPage != null && !relevantRecords.get(propertyPage.getString("pyClassName"))
                    .contains(propertyPage.getString("pyPropertyName").toUpperCase())) {

                // Keyed by candidate label, not generated name; a duplicate label overwrites the
                // earlier page.
                createdProperties.put(candidateField.getLabel(), propertyPage);

                ruleGenFactory.getPropertyManager()
                        .markAsRelevant(propertyPage.getString("pyClassName"),
                                propertyPage.getString("pyPropertyName"),
                                recordAPIConfiguration.getRuleSetName());

                propertyNameIds.add(propertyPage.getString("pyPropertyName"));

                if (candidateField.isPrimary()) {
                    primaryFields.add(propertyPage.getString("pyPropertyName"));
                }

                // Add generated rules to delete later
                rulesToDelete.add(propertyPage.getString("pzInsKey"));
                // Link and tag entries use the uppercased class name with the property name as is,
                // e.g. class "Data-Order" and property "Total" give "DATA-LINK-RELEVANTRECORD
                // DATA-ORDER!RULE-OBJ-PROPERTY!!Total".
                rulesToDelete.add(
                        "DATA-LINK-RELEVANTRECORD " + propertyPage.getString("pyClassName").toUpperCase() +
                                "!RULE-OBJ-PROPERTY!!" + propertyPage.getString("pyPropertyName"));
                rulesToDelete.add(
                        "DATA-TAG-RELEVANTRECORD " + propertyPage.getString("pyClassName").toUpperCase() +
                                "!RULE-OBJ-PROPERTY!!" + propertyPage.getString("pyPropertyName"));

                // Mark all the primary fields as primary, batch mode
                if (!primaryFields.isEmpty()) {
                    ruleGenFactory.getPropertyManager()
                            .markAsPrimary(dataClassName, primaryFields, recordAPIConfiguration);
                }
            }
        }

        logger.debug("Created %d properties, with %d primary fields", createdProperties.size(), primaryFields.size());

        return this;
    }

    /**
     * Create category for the integration system
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder createCategory() {
        // The shared parent Integration category is looked up first; only when none exists is one
        // created with a generated unique ID.
        String parentCategoryID = CategoryUtils.fetchIntegrationCategoryId(pegaAPI);
        logger.debug("Fetched parent integration category ID: %s", parentCategoryID);

        if (StringUtils.isBlank(parentCategoryID)) {
            // The ID comes from a platform utility function resolved by name and called with
            // pegaAPI as its only argument.
            parentCategoryID = (String) pegaAPI.resolveMethodCall("pxGetUniqueID--(PublicAPI)",
                    "pxGetUniqueID", "Pega-RULES",
                    "Utilities", new Object[] { pegaAPI });

            // Create parent level category for integrations
            ClipboardPage parentCategory = ruleGenFactory.getCategoryManager()
                    .createCategory(parentCategoryID, "Integration", "", recordAPIConfiguration);

            if (parentCategory != null) {
                logger.debug("Created parent integration category: %s", parentCategoryID);
                rulesToDelete.add(parentCategory.getString("pzInsKey"));
                // The parent ID becomes the pyID of the returned page; if creation returns null,
                // the generated ID is kept and used as the parent below.
                parentCategoryID = parentCategory.getString("pyID");
            }
        }

        // The child category ID derives from the integration system, e.g. "SYS1" gives
        // "Category_SYS1", so data objects on one system share a category.
        String categoryIDName = "Category_" + integrationSystemID;
        String existingChildCategory = CategoryUtils.fetchChildIntegrationCategoryId(pegaAPI, parentCategoryID, categoryIDName);
        if (existingChildCategory == null) {
            // Only the display name is made unique under the parent; the ID stays fixed.
            String categoryName = CategoryUtils.generateUniqueCategoryName(pegaAPI, parentCategoryID, integrationSystemID);
            ClipboardPage category = ruleGenFactory.getCategoryManager()
                    .createCategory(categoryIDName, categoryName, parentCategoryID, recordAPIConfiguration);
            // If creation returns null, categoryID keeps its prior value, null on a fresh builder,
            // and the app settings receive that value.
            if (category != null) {
                logger.debug("Created child category: %s with ID: %s", categoryName, categoryID);
                rulesToDelete.add(category.getString("pzInsKey"));
                categoryID = category.getString("pyID");
                logger.debug("Category created: %s", categoryID);
            }
        } else {
            // An existing child category is reused and, unlike a new one, is not recorded for
            // deletion.
            categoryID = existingChildCategory;
            logger.debug("Using existing child category: %s", categoryID);
        }

        return this;
    }

    /**
     * Create resource path app setting for the integration system (base URL)
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder createResourcePathAppSetting() {
        logger.debug("Creating resource path app setting for integration system: %s", dataTypeName);

        String appName = ruleUtility.getApplicationName();
        // The setting goes into the application's rule set, suffixed "Int" when a separate
        // integration class exists, e.g. "Orders" becomes "OrdersInt"; createAuthProfileAppSetting
        // picks the rule set the same way.
        String ruleSet = pegaAPI.findPage("Application").getProperty("pyRuleSet")
                .getStringValue();
        if (!dataClassName.equals(intClassName)) {
            ruleSet = ruleSet + "Int";
        }

        // The setting key joins the application name and integration system ID, e.g. "Shop-SYS1",
        // filed under categoryID with baseURL as its value.
        ClipboardPage baseURLApplicationSetting = ruleGenFactory.getApplicationSettingsManager()
                .createResourcePathAppSetting("BaseURL", appName + "-" + integrationSystemID, ruleSet,
                        categoryID, baseURL, recordAPIConfiguration);

        // REST connectors reference the setting by this instance name, so this step must run
        // before createRESTConnector.
        baseURLAppSettingName = baseURLApplicationSetting.getString("pxInsName");
        logger.debug("BaseURL AppSetting created: %s with value: %s", baseURLAppSettingName, baseURL);
        rulesToDelete.add(baseURLApplicationSetting.getString("pzInsKey"));
        return this;
    }

    /**
     * Update class keys from candidate keys
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder updateClassKeys() {
        logger.debug("Updating class keys for %s", dataClassName);

        // Copied into a new list so the in-place rename below leaves the candidate's own key list
        // unchanged.
        List<String> classKeys = new ArrayList<>();
        classKeys.addAll(candidateDataObject.getCandidateKeys());

        if (!classKeys.isEmpty()) {
            logger.debug("Found %d candidate keys: %s", classKeys.size(), classKeys);

            // Store original key names before transformation
            List<String> originalKeyNames = new ArrayList<>(classKeys);

            // Map property names to actual property names from createdProperties
            classKeys.replaceAll(s -> {
                ClipboardPage propertyPage = createdProperties.get(s);
                if (propertyPage == null) {
                    logger.warn("Property not found in createdProperties for key: %s", s);
                    return s; // Keep original if not found
                }
                return propertyPage.getString("pyPropertyName");
            });

            // Update keys array
            keys = classKeys.toArray(new String[0]);
            logger.debug("Updating class keys with: %s", String.join(", ", keys));

            // Determine if auto-generated key should be used
            // Enable auto-generated key ONLY when OAS is not provided AND exactly one key field exists
            // AND that key field is of type Text/string
            boolean useAutoGeneratedKey = false;
            if (openAPI == null && classKeys.size() == 1 && !originalKeyNames.isEmpty()) {
                String originalKeyName = originalKeyNames.get(0);
                ClipboardPage propertyPage = createdProperties.get(originalKeyName);
                if (propertyPage != null) {
                    String propertyType = propertyPage.getString("pyStringType");
                    if (ScalarPropertyType.TEXT.getPropertyType().equalsIgnoreCase(propertyType)) {
                        useAutoGeneratedKey = true;
                        logger.debug("Auto-generated key enabled for single TEXT key: %s", originalKeyName);
                    }
                }
            }

            ruleGenFactory.getClassManager().updateClassKeys(dataClassName, classKeys, useAutoGeneratedKey, recordAPIConfiguration);
        } else {
            logger.debug("No class keys provided, will use default: %s", "pyGUID");
        }

        return this;
    }

    /**
     * Create tables for simulated data pages
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder createTablesForSimulatedDPs() {
        // Ensure we have at least one key
        if (keys == null || keys.length == 0) {
            keys = new String[] { "pyGUID" };
        }

        String tableName = ruleGenFactory.getClassManager().createDataBaseTable(dataClassName, keys);
        logger.debug("Table name created: %s", tableName);
        // The table is tracked by class name, not by the returned table name.
        tablesToDelete.add(dataClassName);
        ClipboardPage dadt = ruleGenFactory.getClassManager()
                .createDADT(dataClassName, tableName, recordAPIConfiguration);
        if (dadt != null) {
            rulesToDelete.add(dadt.getString("pzInsKey"));
        }

        // Relevant records are reloaded here so properties marked relevant earlier count; keys are
        // compared uppercased, matching the check in createPropertiesFromCandidateFields.
        ArrayList<String> relevantRecords = PropertyUtils.loadRelevantRecords(pegaAPI, dataClassName, "Rule-Obj-Property");
        // Mark keys as Relevant
        for (String key : keys) {
            if (!relevantRecords.contains(key.toUpperCase())) {
                ruleGenFactory.getPropertyManager()
                        .markAsRelevant(dataClassName, key, recordAPIConfiguration.getRuleSetName());
            }
        }

        // Optimize properties
        List<String> result = PropertyUtils.appendSysDefaultFields(propertyNameIds);
        dataObjectFieldsWithSysFields = ruleGenFactory.getPropertyManager().optimizeProperties(dataClassName, result);

        // Ensure keys are in the fields list
        for (String key : keys) {
            if (!dataObjectFieldsWithSysFields.contains(key)) {
                dataObjectFieldsWithSysFields.add(0, key);
            }
        }

        return this;
    }

    /**
     * Create report definition for the data object
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder createReportDefinition() {
        // Depends on dataObjectFieldsWithSysFields from createTablesForSimulatedDPs; rdName set
        // here feeds both data page steps and stays null if no page comes back.
        ClipboardPage reportDefinition = ruleGenFactory.getReportDefinitionManager()
                .createDefaultReportDefinition(dataClassName, dataTypeName, dataObjectFieldsWithSysFields, recordAPIConfiguration);

        if (reportDefinition != null) {
            rdName = reportDefinition.getString("pyRuleName");
            rulesToDelete.add(reportDefinition.getString("pzInsKey"));
            logger.debug("Report Definition created: %s", rdName);
        }

        return this;
    }

    /**
     * This method is responsible to set linked fields from candidateKeys for non swagger flows
     */
    public DataObjectBuilder setLinkedFields()
    {
        logger.debug("Setting linked fields for non swagger flow for %s", dataTypeName);
        List<LinkedFields> linkedFieldList = null;

        // Builds linked fields from the candidate keys, using each key's generated property name
        // for both sides of the link and its string type.
        List<String> classKeys=candidateDataObject.getCandidateKeys();
        if(classKeys!=null && !classKeys.isEmpty())
        {
            linkedFieldList = new ArrayList<>();
            for(String key: classKeys ) {
                ClipboardPage propertyPage =createdProperties.get(key);
                // Keys without a created property are left out rather than failing.
                if(createdProperties.get(key)==null)
                {
                    logger.debug("Linked field property not found: %s", key);
                }
                else {
                    LinkedFields linkedField = new LinkedFields(propertyPage.getString("pyPropertyName"), propertyPage.getString("pyPropertyName"));
                    linkedField.setType(propertyPage.getString("pyStringType"));
                    linkedFieldList.add(linkedField);
                }
            }
        }

        // The candidate's linked fields are overwritten with this list, or with null when there
        // are no keys, so this must run before updateLinkedFields for that step to see it.
        candidateDataObject.setLinkedFields(linkedFieldList);

        return this;
    }

    /**
     * Update linked fields with property names
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder updateLinkedFields() {

        // Reads the candidate's linked fields, from setLinkedFields or as supplied, and rewrites
        // each storage field label to its generated property name and type. The same objects are
        // edited, so candidate and builder share them.
        linkedFields = candidateDataObject.getLinkedFields();
        if (linkedFields != null && !linkedFields.isEmpty()) {
            logger.debug("Processing %d linked fields", linkedFields.size());

            for (LinkedFields linkedField : linkedFields) {
                String fieldName = linkedField.getAltKeyStorageField();
                // Entries without a storage field are left untouched.
                if (StringUtils.isBlank(fieldName)) {
                    continue;
                }

                ClipboardPage propertyPage = createdProperties.get(fieldName);
                // Fields whose label has no created property keep their label and existing type.
                if (createdProperties.get(fieldName) == null) {
                    logger.debug("Linked field property not found: %s", fieldName);
                }
                else {
                    linkedField.setAltKeyStorageField(propertyPage.getString("pyPropertyName"));
                    linkedField.setType(propertyPage.getString("pyStringType"));
                    logger.debug("Updated linked field: %s with property name: %s", fieldName, propertyPage.getString("pyPropertyName"));
                }
            }
        }

        return this;
    }

    /**
     * Validate lookup and list endpoints
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder validateLookUpandListEndpoints() {
        logger.debug("Validating lookup and list endpoints for %s", dataTypeName);

        // CRUD URLs are keyed by URLKey names and hold a method and path separated by a space, as
        // the later split on the first space assumes.
        listEndPoint = this.candidateDataObject.getCrudURLs().get(URLKey.LIST.toString());
        lookUpEndPoint = this.candidateDataObject.getCrudURLs().get(URLKey.LOOKUP.toString());

        logger.debug("List endpoint: %s", listEndPoint);
        logger.debug("Lookup endpoint: %s", lookUpEndPoint);

        // An endpoint is valid only when present and accepted by DataPageUtils against the OpenAPI
        // document for that page type; a missing URL just makes the page simulated.
        isLookUpEndPointValid = StringUtils.isNotBlank(lookUpEndPoint)
                && DataPageUtils.validEndPointForDataPage(lookUpEndPoint, URLKey.LOOKUP, openAPI);
        isListEndPointValid = StringUtils.isNotBlank(listEndPoint)
                && DataPageUtils.validEndPointForDataPage(listEndPoint, URLKey.LIST, openAPI);

        logger.debug("Lookup endpoint valid: %b", isLookUpEndPointValid);
        logger.debug("List endpoint valid: %b", isListEndPointValid);

        return this;
    }

    /**
     * Create list data page
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder createListDataPage() {

        if (isListEndPointValid) {
            logger.debug("Creating list data page with REST connector for %s", dataTypeName);

            // The HTTP method is read from the URL before its prefix is cut off.
            HttpMethod method = DataPageUtils.getHttpMethod(listEndPoint);
            // Keeps the text from the first space on, so "GET /orders" becomes " /orders" with its
            // leading space; unlike processSaveOption no trim follows, and this value goes to the
            // connector and parameter lookups.
            listEndPoint = listEndPoint.substring(listEndPoint.indexOf(" "));

            // Names are the data type name joined with the LIST key's string form; the data page
            // name is "List " plus the data type name.
            String connectorName = dataTypeName + "_" + URLKey.LIST;
            String responseDTName = dataTypeName + "_Response_" + URLKey.LIST;
            String dataPageName = "List " + dataTypeName;

            // If no connector is built, an empty reference is passed on rather than stopping.
            String restConnectorRef = createRESTConnector(connectorName, listEndPoint, method, true);
            // The response transform gets a null schema and deserializes into the data class as a
            // non-CRUD transform.
            String responseDTRef = createDataTransform(responseDTName, null, "DESERIALIZE", URLKey.LIST.toString(),
                    false);

            // Parameter types and required flags come from the OpenAPI operation for the same path
            // and method as the connector.
            Map<String, ParameterType> params = DataPageUtils.getParameterTypeMap(openAPI, listEndPoint, method);
            Map<String, Boolean> requiredParams = DataPageUtils.getParameterRequiredMap(openAPI, listEndPoint, method);
            listDP = ruleGenFactory.getDataPageManager()
                    .createListDataPageWithRestConnector(dataPageName, dataClassName, restConnectorRef,
                            intClassName, "", responseDTRef, params, requiredParams,
                            integrationSystemID, rdName, recordAPIConfiguration);
            ruleGenFactory.getDataPageManager().updateDataSourceIndexForDataPage(listDP);
        } else {
            logger.debug("Creating simulated list data page for %s", dataTypeName);
            // The simulated page reads through the report definition named by rdName.
            listDP = ruleGenFactory.getDataPageManager()
                    .createSimulatedListDataPageWithRD(dataTypeName, dataClassName, rdName,
                            integrationSystemID, recordAPIConfiguration);
        }

        // A null page from either branch is neither recorded nor logged, leaving listDP null for
        // the view and data source steps.
        if (listDP != null) {
            rulesToDelete.add(listDP.getString("pzInsKey"));
            logger.debug("Data Page Created : %s", listDP.getString("pyRuleName"));
        }

        return this;
    }

    /**
     * Create lookup data page
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder createLookUpDataPage() {

        if( isLookUpEndPointValid)
        {
            logger.debug("Creating lookup data page with REST connector for %s", dataTypeName);

            HttpMethod method = DataPageUtils.getHttpMethod(lookUpEndPoint);

            // Same prefix cut as the list page: the text from the first space on, untrimmed.
            lookUpEndPoint = lookUpEndPoint.substring(lookUpEndPoint.indexOf(" "));

            String connectorName = dataTypeName + "_" + URLKey.LOOKUP;
            String responseDTName = dataTypeName + "_Response_" + URLKey.LOOKUP;
            String dataPageName = "Lookup " + dataTypeName;

            // authProfileRequired is true, so the connector goes through
            // createAuthProfileAppSetting.
            String restConnectorRef = createRESTConnector(connectorName, lookUpEndPoint, method,true);

            String responseDTRef = createDataTransform(responseDTName, null, "DESERIALIZE", URLKey.LOOKUP.toString(),
                    false);

            Map<String, ParameterType> params = DataPageUtils.getParameterTypeMap(openAPI, lookUpEndPoint, method);
            Map<String, Boolean> requiredParams = DataPageUtils.getParameterRequiredMap(openAPI, lookUpEndPoint, method);

            // Receives linkedFields, so updateLinkedFields must have run for keys to carry
            // generated property names.
            lookUpDP = ruleGenFactory.getDataPageManager()
                    .createLookUpDataPageWithRestConnector(dataPageName, dataClassName, restConnectorRef,
                            intClassName, "" , responseDTRef, params, requiredParams, integrationSystemID,
                            linkedFields, recordAPIConfiguration);
            ruleGenFactory.getDataPageManager().updateDataSourceIndexForDataPage(lookUpDP);
        }
        else
        {
            logger.debug("Creating simulated lookup data page for %s", dataTypeName);
            // The simulated lookup page is savable and also gets the linked fields.
            lookUpDP = ruleGenFactory.getDataPageManager()
                    .createDefaultSimulatedSavableDataPage(dataTypeName, dataClassName,
                            integrationSystemID, linkedFields, recordAPIConfiguration);
        }

        if(lookUpDP !=null)
        {
            rulesToDelete.add(lookUpDP.getString("pzInsKey"));
            logger.debug("Data Page Created : %s", lookUpDP.getString("pyRuleName"));
        }

        return this;
    }

    /**
     * Add save options to lookup data page
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder addSaveOptionsToLookUpDataPage() {
        // crudURLs is refreshed from the candidate here, and processSaveOption depends on it.
        crudURLs = this.candidateDataObject.getCrudURLs();

        // Save options go only onto a REST-backed lookup page; a simulated page gets none.
        if (lookUpDP != null && isLookUpEndPointValid) {
            logger.debug("Adding save options to lookup data page: %s", lookUpDP.getString("pxInsName"));
            boolean savePlansAdded = false;

            // Process CREATE option
            if (processSaveOption(URLKey.CREATE, HttpMethod.POST, true)) {
                savePlansAdded = true;
            }

            // Process UPDATE option
            if (processSaveOption(URLKey.UPDATE, HttpMethod.PUT, true)) {
                savePlansAdded = true;
            }

            // Process PARTIALUPDATE option
            if (processSaveOption(URLKey.PARTIALUPDATE, HttpMethod.PATCH, true)) {
                savePlansAdded = true;
            }

            // Process DELETE option
            if (processSaveOption(URLKey.DELETE, HttpMethod.DELETE, false)) {
                savePlansAdded = true;
            }

            // Add default save plan if any save options were added
            if (savePlansAdded) {
                logger.debug("Adding default save option to lookup data page");
                ruleGenFactory.getDataPageManager().addDefaultSaveOptionToLookUpDPWithConnector(lookUpDP.getString("pxInsName"),
                        dataTypeName, recordAPIConfiguration);
            }
        }

        return this;
    }

    /**
     * Process a save option (CREATE, UPDATE, etc.) and add it to the look up data page if available
     *
     * @param key The URL key type (CREATE, UPDATE, etc.)
     * @param method The HTTP method to check
     * @param needsDT Whether data transforms are needed for this operation
     * @return True if the save option was added, false otherwise
     */
    private boolean processSaveOption(URLKey key, HttpMethod method, boolean needsDT) {
        // A missing CRUD URL means no save option; the method written in the URL is ignored and
        // the fixed method argument is used instead.
        if (!crudURLs.containsKey(key.toString())) {
            return false;
        }

        // Drops the method prefix and trims, e.g. "PUT /orders/{id}" becomes "/orders/{id}".
        String endpoint = crudURLs.get(key.toString()).substring(crudURLs.get(key.toString()).indexOf(" ")).trim();
        logger.debug("Processing save option for %s with method %s at endpoint %s", key, method, endpoint);

        // Every save option reuses the LOOKUP connector and transform names, so each operation
        // asks the managers for rules with those same names.
        String connectorName = dataTypeName + "_" + URLKey.LOOKUP;
        String requestDTName = dataTypeName + "_Request_" + URLKey.LOOKUP;
        String responseDTName = dataTypeName + "_Response_" + URLKey.LOOKUP;

        // Fetch the operation for the given endpoint and method
        Operation operation = OASUtils.fetchOperation(openAPI, endpoint, method);

        if (operation != null) {
            // Create REST connector for this operation
            String restConnectorRef = createRESTConnector(connectorName, endpoint, method, true);

            // Create data transforms if needed
            String requestDTRef = needsDT ? createDataTransform(requestDTName, null, "SERIALIZE",
                    URLKey.LOOKUP.toString(), true) : "";

            String responseDTRef = needsDT ? createDataTransform(responseDTName, null, "DESERIALIZE",
                    URLKey.LOOKUP.toString(), true) : "";

            // Fetch parameters for save plan
            Map<String, Boolean> params = OASUtils.fetchParamsForSavePlan(openAPI, endpoint, method);

            // Add save option to the look up data page
            ruleGenFactory.getDataPageManager().addSaveOptionToLookUpDataPageWithRestConnector(lookUpDP.getString("pxInsName"),
                    method.toString(), restConnectorRef, intClassName, requestDTRef, responseDTRef, params,
                    recordAPIConfiguration);

            logger.debug("Added %s save option to data page %s", key, lookUpDP.getString("pxInsName"));
            return true;
        } else {
            logger.debug("Not able to create save plan for datapage " + lookUpDP.getString("pxInsName")
                    + " as " + method.toString() + " does not exist for " + endpoint);
        }

        return false;
    }

    /**
     * Create REST connector for the integration system
     *
     * @param connectorName Name of the connector to create
     * @param endpoint REST endpoint
     * @param method HTTP method
     * @param authProfileRequired Whether auth profile is required
     * @return Reference to the created connector
     */
    public String createRESTConnector(String connectorName, String endpoint, HttpMethod method, boolean authProfileRequired) {
        logger.debug("Creating REST connector '%s' for endpoint: %s %s", connectorName, method, endpoint);
        // acceptType stays null and is passed as is.
        String acceptType = null;

        // Fetch the operation from OpenAPI spec
        Operation operation = OASUtils.fetchOperation(openAPI, endpoint, method);

        // Without a matching operation no connector or auth setting is made, and the empty
        // reference goes back to callers, who pass it on.
        if (operation == null) {
            logger.warn("No operation found in OpenAPI spec for: %s %s", method, endpoint);
            return "";
        }

        // Create auth profile app setting if required
        String authProfileAppSettingName = "";
        if (authProfileRequired) {
            logger.debug("Auth profile required, creating auth profile app setting");
            authProfileAppSettingName = createAuthProfileAppSetting(operation);
        }

        // Create REST connector
        String restConnectorRef = "";
        // The connector references the base URL setting by name, so createResourcePathAppSetting
        // must have run first.
        ClipboardPage restConnector = ruleGenFactory.getConnectorManager()
                .createRestConnector(connectorName, method.toString(), endpoint, openAPI,
                        acceptType, intClassName, authProfileAppSettingName, baseURLAppSettingName,
                        integrationSystemID, recordAPIConfiguration);

        if (restConnector != null) {
            // pyServiceName is what data pages and save options use to refer to the connector.
            restConnectorRef = restConnector.getString("pyServiceName");
            logger.debug("REST Connector for %s Datapage created:%s", URLKey.LIST, connectorName);
            rulesToDelete.add(restConnector.getString("pzInsKey"));
        } else {
            logger.warn("Failed to create REST connector: %s", connectorName);
        }

        return restConnectorRef;
    }

    /**
     * Create auth profile app setting for an operation
     *
     * @param operation The OpenAPI operation
     * @return Reference to the created auth profile app setting
     */
    public String createAuthProfileAppSetting(Operation operation) {
        String securitySchemeRef = "";
        List<String> scopeList = new ArrayList<>();
        String appName = ruleUtility.getApplicationName();
        String ruleSet = pegaAPI.findPage("Application").getProperty("pyRuleSet")
                .getStringValue();

        if (!dataClassName.equals(intClassName)) {
            ruleSet = ruleSet + "Int";
        }

        // Extract security scheme from operation
        if (operation.getSecurity() != null && !operation.getSecurity().isEmpty()) {
            // Each security requirement's first entry is read and later ones overwrite earlier
            // ones, so the last requirement with an entry decides scheme and scopes; with no
            // security both stay empty.
            for (Map<String, List<String>> security : operation.getSecurity()) {
                Map.Entry<String, List<String>> firstEntry = security.entrySet().stream().findFirst().orElse(null);
                if (firstEntry != null) {
                    securitySchemeRef = firstEntry.getKey();
                    scopeList = firstEntry.getValue();
                }
            }
        }

        // Create unique identifier for this security configuration
        String authProfileKey = securitySchemeRef;
        if (!scopeList.isEmpty()) {
            authProfileKey = authProfileKey + "|" + String.join("|", scopeList);
        }
        if (StringUtils.isBlank(authProfileKey)) {
            authProfileKey = dataTypeName;
        }

        // Return existing auth profile if already created
        if (authProfileAppSettingMap.get(authProfileKey) != null) {
            return authProfileAppSettingMap.get(authProfileKey);
        }

        String authProfileName = "";

        // Create auth profile if needed
        if (!authProfileKey.equalsIgnoreCase(dataTypeName)) {
            // The grant type is derived from the scheme in the OpenAPI document and must match an
            // AuthScheme constant name.
            String securityGrantType = AuthProfileUtils.getSecuritySchemeFromOpenAPI(openAPI, securitySchemeRef);
            authProfileName = createAuthProfile(securitySchemeRef, scopeList, securityGrantType);
        }

        // Create app setting for the auth profile
        ClipboardPage authApplicationSetting = ruleGenFactory.getApplicationSettingsManager()
                .createAuthProfileAppSetting("AuthProfile", appName + "-" + integrationSystemID, ruleSet,
                        categoryID, authProfileName, recordAPIConfiguration);

        String authProfileAppSettingName = "";
        // Only created settings are cached; a null page returns an empty name and a later call
        // tries again.
        if (authApplicationSetting != null) {
            authProfileAppSettingName = authApplicationSetting.getString("pxInsName");
            authProfileAppSettingMap.put(authProfileKey, authProfileAppSettingName);
            logger.debug("Auth Profile AppSetting created:%s", authProfileAppSettingName);
            rulesToDelete.add(authApplicationSetting.getString("pzInsKey"));
        }

        return authProfileAppSettingName;
    }

    /**
     * Create auth profile based on security scheme
     *
     * @param securitySchemeRef Reference to the security scheme
     * @param scopeList List of scopes
     * @param securityGrantType Type of security grant
     * @return Name of the created auth profile
     */
    public String createAuthProfile(String securitySchemeRef, List<String> scopeList, String securityGrantType) {
        logger.debug("Creating auth profile for security scheme: %s, grant type: %s", securitySchemeRef, securityGrantType);
        // A blank grant type yields an empty profile name, which the app setting then stores.
        if (StringUtils.isBlank(securityGrantType)) {
            logger.warn("Empty security grant type, cannot create auth profile");
            return "";
        }

        AuthProfileManager manager = ruleGenFactory.getAuthProfileManager();
        // The profile name is the data type name plus "_Auth", e.g. "Order_Auth"; the instance
        // name returned by the manager replaces it.
        String authProfileName = dataTypeName + "_Auth";
        logger.debug("Attempting to create auth profile: %s", authProfileName);

        ClipboardPage clipboardPage = null;
        try {
            // valueOf throws IllegalArgumentException for a grant type naming no AuthScheme
            // constant; it is logged and rethrown, ending the chain.
            switch (AuthScheme.valueOf(securityGrantType)) {
                case OAUTH2_PASSWORD:
                    clipboardPage = manager.createOAuth2PasswordCredentials(authProfileName,
                            OASUtils.fetchTokenEndPoint(securitySchemeRef, securityGrantType, openAPI),
                            OASUtils.fetchScope(securitySchemeRef, scopeList, securityGrantType, openAPI),
                            recordAPIConfiguration);
                    break;

                case OAUTH2_CLIENT_CREDENTIAL:
                    clipboardPage = manager.createOAuth2ClientCredentials(authProfileName,
                            OASUtils.fetchTokenEndPoint(securitySchemeRef, securityGrantType, openAPI),
                            OASUtils.fetchScope(securitySchemeRef, scopeList, securityGrantType, openAPI),
                            recordAPIConfiguration);
                    break;

                case HTTP_BASIC:
                    clipboardPage = manager.createBasicAuth(authProfileName, recordAPIConfiguration);
                    break;

                case OAUTH2_AUTHORIZATIONCODE:
                    // The authorization code flow also needs the authorization endpoint and the
                    // platform's redirect URL.
                    clipboardPage = manager.createOAuth2AuthorizationCode(
                            authProfileName,
                            OASUtils.fetchTokenEndPoint(securitySchemeRef, securityGrantType, openAPI),
                            OASUtils.fetchScope(securitySchemeRef, scopeList, securityGrantType, openAPI),
                            OASUtils.fetchAuthEndpoint(openAPI),
                            AuthProfileUtils.getRedirectURL(pegaAPI),
                            recordAPIConfiguration);
                    break;

                // AuthScheme constants without a case leave clipboardPage null, which yields an
                // empty name below.
                default:
                    break;
            }

            // Update auth profile name if created successfully
            if (clipboardPage != null) {
                authProfileName = clipboardPage.getString("pxInsName");
                rulesToDelete.add(clipboardPage.getString("pzInsKey"));
                logger.debug("Auth Profile created:%s", authProfileName);
            } else {
                logger.warn("Failed to create auth profile for scheme: %s", securityGrantType);
                authProfileName = "";
            }

            return authProfileName;

        } catch (IllegalArgumentException illegalArgumentException) {
            logger.error("Invalid AuthScheme passed", illegalArgumentException);
            throw illegalArgumentException;
        }
    }

    /**
     * Create data transform for the integration system
     *
     * @param dataTransformName Name of the data transform
     * @param schema OpenAPI schema
     * @param executionMode Execution mode (e.g., SERIALIZE, DESERIALIZE)
     * @param dataPageType Type of data page
     * @param isCRUD Whether this is for CRUD operations
     * @return Reference to the created data transform
     */
    public String createDataTransform(String dataTransformName, Schema<?> schema, String executionMode, String dataPageType, boolean isCRUD) {
        logger.debug("Creating data transform: %s for %s with mode %s", dataTransformName, dataPageType, executionMode);

        // Candidate fields are converted to properties on every call, and the manager gets both
        // class names, the OpenAPI document and the optional schema.
        ClipboardPage dataTransform
                = ruleGenFactory.getDataTransformManager()
                .generateDataTransform(dataTransformName, dataClassName, intClassName, openAPI, schema,
                        PropertyUtils.extractPropertiesFromCandidateFields(this.candidateDataObject.getCandidateFields()),
                        dataPageType, executionMode, isCRUD, recordAPIConfiguration);

        logger.debug("Data Transform for %s Data Page created:%s", URLKey.LIST, dataTransformName);
        // The transform is referenced by pyModelName; an empty string is returned when none was
        // made.
        if (dataTransform != null) {
            rulesToDelete.add(dataTransform.getString("pzInsKey"));
            logger.debug("Data Transform for %s Data Page created: %s", dataPageType, dataTransformName);
            return dataTransform.getString("pyModelName");
        }
        return "";
    }

    /**
     * Create primary fields view
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder createAndUpdatePrimaryView() {
        logger.debug("Initializing primary fields view for %s", dataClassName);
        // The primary fields view is initialized even when no field is primary; it is then filled
        // only if primary property names exist.
        ruleGenFactory.getViewManager().initializePrimaryFieldsView(dataClassName, recordAPIConfiguration);

        if (!primaryFields.isEmpty()) {
            logger.debug("Updating primary fields view with %d fields: %s",
                    primaryFields.size(), String.join(", ", primaryFields));
            ruleGenFactory.getViewManager().updatePrimaryFieldsViewOAS(dataClassName, primaryFields);
        }

        return this;
    }

    /**
     * Create list view
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder createListView() {
        // The list view needs the list data page, so it is skipped when createListDataPage
        // produced none.
        if (listDP != null) {
            logger.debug("Creating default list view for %s with data page %s",
                    dataClassName, listDP.getString("pyRuleName"));
            ruleGenFactory.getViewManager()
                    .createDefaultListView(candidateDataObject.getLabel(), dataClassName,
                            listDP.getString("pyRuleName"));
        }

        return this;
    }

    /**
     * Update default data sources for the data object
     * @return DataObjectBuilder instance for method chaining
     */
    public DataObjectBuilder updateDefaultDataSourcesForDataObject() {

        // Both pages must exist; the lookup page name is passed in two argument positions
        // alongside the list page name.
        if (lookUpDP != null && listDP != null) {
            logger.debug("Setting lookup DP: %s, list DP: %s",
                    lookUpDP.getString("pyRuleName"), listDP.getString("pyRuleName"));

            ruleGenFactory.getClassManager().updateDefaultDataSourcesForDataObject(dataClassName,
                    lookUpDP.getString("pyRuleName"), listDP.getString("pyRuleName"),
                    lookUpDP.getString("pyRuleName"), recordAPIConfiguration);

            logger.debug("Successfully updated default data sources for %s", dataClassName);
        } else {
            logger.warn("Cannot update default data sources - missing lookup or list data page");
        }

        return this;
    }
}
