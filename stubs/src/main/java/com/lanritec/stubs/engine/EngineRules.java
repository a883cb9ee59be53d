// Stand-in for the engine's own rules that code runs by name: the activities that create, update
// and save records, optimize properties, mark relevant records, set primary fields and make views;
// the default models (pyDefault) of the rule classes; the data pages that the new-application code
// reads (Application, pxRequestor, D_pzDataPage, ...); and the library functions it calls. Each
// activity does the plain thing its name says on the database of the thread and reports what it
// did (ActivityRegistry records that). Failures that the engine reports as messages go on the
// primary page.
package com.lanritec.stubs.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.database.PegaDatabase;
import com.lanritec.pegarules.priv.database.schema.PegaSchemaBuilder;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;

import java.io.IOException;
import java.time.Instant;
import java.util.UUID;

public final class EngineRules {
    private static final ObjectMapper JSON = new ObjectMapper();

    private EngineRules() {
    }

    /** Registers the engine's rules in the registry and returns it. */
    public static ActivityRegistry register(ActivityRegistry aRegistry) {
        aRegistry.register("pxCreateRecord", EngineRules::createRecord)
                .register("pxUpdateRecord", EngineRules::updateRecord)
                .register("Save", (aThread, aPage, aParameters) -> {
                    aThread.getDatabase().save(aPage, false, false);
                    return "Saved " + aThread.getDatabase().getHandle(aPage);
                })
                .register("pxUpdate", EngineRules::updateDataObject)
                .register("pzUpdateActionsForClass", EngineRules::updateActionsForClass)
                .register("pxOptimizeTopLevelProperty", EngineRules::optimizeProperty)
                .register("pxSetRelevantRecord", (aThread, aPage, aParameters) -> relevantRecord(aThread, aParameters, false))
                .register("pxLinkRelevantRecord", (aThread, aPage, aParameters) -> relevantRecord(aThread, aParameters, true))
                .register("pxUpdatePrimaryFields", EngineRules::updatePrimaryFields)
                .register("pxInitializePrimaryFields", EngineRules::initializePrimaryFields)
                .register("pxPublishView", EngineRules::publishView)
                .register("pxGetUIPagesClassFromApp", EngineRules::uiPagesClass)
                .register("pxGenerateListView", EngineRules::generateListView)
                .register("pxRetrieveReportData", EngineRules::retrieveReportData)
                .register("UpgradeOnOpen", EngineRules::upgradeDataPage)
                .register("pxCreateSORIcon", EngineRules::createSystemIcon);
        registerNewApplication(aRegistry);
        IndexingRules.register(aRegistry);
        aRegistry.registerFunction("pxGetUniqueID", (aThread, aArguments) -> "ID-" + UUID.randomUUID().toString().replace("-", "").toUpperCase())
                .registerFunction("pzMakeRecordID", (aThread, aArguments) -> new RecordIds(aThread.getDatabase())
                        .getRecordID(null, (String) aArguments[0], (String) aArguments[1]));
        aRegistry.registerModel("Rule-Obj-Class.pyDefault", (aThread, aPage, aParameters) -> {
                    seed(aPage, "pyKeyDefList", "Embed-ClassKeys");
                    aPage.putString("pyClassType", "Concrete");
                    return "";
                })
                .registerModel("Rule-Obj-Model.pyChangeTransformType", (aThread, aPage, aParameters) -> {
                    // The transform maps the data model format (JSON) instead of the clipboard.
                    aPage.putString("pyTransformType", aPage.getString("pyDataModelFormat"));
                    return "";
                })
                .registerModel("Rule-Obj-Model.pzAutoSyntaxErrTemplate", (aThread, aPage, aParameters) -> {
                    // Step stepNumber: apply the error handling transform when a step failed.
                    ClipboardPage step = aPage.getProperty("pyProperties").getPageValue(Integer.parseInt(aParameters.getString("stepNumber")));
                    step.putString("pyActionName", "WHEN");
                    step.putString("pyPropertiesName", "hasMessages");
                    step.getProperty("pyChildren").getPageValue(1).putString("pyActionName", "APPLY_MODEL");
                    step.getProperty("pyChildren").getPageValue(1).putString("pyPropertiesName", "pxErrorHandlingTemplate");
                    return "";
                })
                .registerModel("Rule-Declare-Pages.pyDefault", (aThread, aPage, aParameters) -> {
                    seed(aPage, "pyDataSourceList", "Embed-DataSource");
                    seed(aPage, "pyParameters", "Embed-MethodParams");
                    return "";
                });
        aRegistry.registerDataPage("Application", EngineRules::application)
                .registerDataPage("pxRequestor", (aThread, aPage, aParameters) -> {
                    aPage.putString("pxReqContextURI", "/prweb");
                    aPage.putString("pzTenantName", ((EngineRequestor) ((EngineThread) aThread).getRequestor()).getTenantName());
                    return "";
                })
                .registerDataPage("D_pzRelevantFieldsForContext", EngineRules::relevantFields)
                .registerDataPage("D_pzBlueprintFeatureToggles", (aThread, aPage, aParameters) -> {
                    // Each toggle is the setting blueprint/<toggle>; a toggle not set is off.
                    SystemSettings settings = new SystemSettings();
                    aPage.putString("Infinity251", String.valueOf("true".equalsIgnoreCase(settings.getDynamic("blueprint", "Infinity251"))));
                    return "";
                })
                .registerDataPage("D_pxGetFile", (aThread, aPage, aParameters) -> {
                    // A repository is a folder under the setting repository/folder; pyStream is the
                    // file's stream, none for a file that is not there.
                    java.nio.file.Path file = java.nio.file.Path.of(new SystemSettings().getDynamic("repository", "folder"),
                            aParameters.getString("repositoryName"), aParameters.getString("filePath"));
                    try {
                        aPage.getProperty("pyStream").setValue(java.nio.file.Files.isRegularFile(file) ? java.nio.file.Files.newInputStream(file) : null);
                    } catch (java.io.IOException e) {
                        throw new PRRuntimeException(e);
                    }
                    return "";
                })
                .registerDataPage("D_pzIntegrationSystemList", (aThread, aPage, aParameters) -> listInto(aThread, aPage, "Data-IntegrationSystem"))
                .registerDataPage("D_pxChildCategories", EngineRules::childCategories)
                .registerDataPage("D_pzHTMLControl", (aThread, aPage, aParameters) -> {
                    // A control's definition: its name is its label and the stream that renders it.
                    aPage.putString("pyLabel", aParameters.getString("Name"));
                    aPage.putString("pyStreamName", aParameters.getString("Name"));
                    aPage.putString("pyAutoHTML", "true");
                    return "";
                })
                .registerDataPage("D_pzDataPage", (aThread, aPage, aParameters) -> {
                    ClipboardPage rule = open(aThread, "Rule-Declare-Pages", "pyPageName", aParameters.getString("datapageID"));
                    if (rule != null) {
                        aPage.putAll(rule);
                    }
                    return "";
                });
        return aRegistry;
    }

    /** The list's first entry, a page of the class, which the builders then remove or fill. */
    private static void seed(ClipboardPage aPage, String aList, String aClassName) {
        ClipboardPage entry = aPage.getProperty(aList).getPageValue(1);
        entry.putString("pxObjClass", aClassName);
    }

    private static boolean isTrue(ParameterPage aParameters, String aName) {
        return "true".equalsIgnoreCase(aParameters.getString(aName));
    }

    /** The stored instance of the class with the keys (name, value, ...), or null. */
    static ClipboardPage open(PRThread aThread, String aClassName, String... aKeys) {
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", aClassName);
        for (int i = 0; i < aKeys.length; i += 2) {
            keys.putString(aKeys[i], aKeys[i + 1] == null ? "" : aKeys[i + 1]);
        }
        try {
            return aThread.getDatabase().open(keys, false);
        } catch (DatabaseException e) {
            throw new PRRuntimeException(e);
        }
    }

    private static void commitIf(PRThread aThread, ParameterPage aParameters) {
        if (isTrue(aParameters, "Commit")) {
            aThread.getDatabase().commit();
        }
    }

    /** The ruleset of the record: the parameters' RuleSetName, version and branch. */
    private static void ruleSet(ClipboardPage aRecord, ParameterPage aParameters) {
        String ruleSet = aParameters.getString("RuleSetName");
        if (ruleSet != null && !ruleSet.isEmpty()) {
            aRecord.putString("pyRuleSet", ruleSet);
            aRecord.putString("pyRuleSetVersion", aParameters.getString("RuleSetVersion") == null ? "" : aParameters.getString("RuleSetVersion"));
            aRecord.putString("pyBranchID", aParameters.getString("BranchID") == null ? "" : aParameters.getString("BranchID"));
        }
    }

    /**
     * Saves a new record of the primary page's class with its fields: a blank pyGUID key is
     * generated, another blank key or an existing record with the same keys is refused.
     */
    private static String createRecord(PRThread aThread, ClipboardPage aRecord, ParameterPage aParameters) {
        EngineDatabase database = (EngineDatabase) aThread.getDatabase();
        for (String key : database.keysOf(aRecord.getString("pxObjClass"))) {
            if (aRecord.getString(key).isEmpty()) {
                if (!"pyGUID".equals(key)) {
                    aRecord.addMessage("The key " + key + " of the record is blank");
                    return "Refused: blank key " + key;
                }
                aRecord.putString(key, UUID.randomUUID().toString());
            }
        }
        String handle = database.getHandle(aRecord);
        if (database.open(handle, false) != null) {
            aRecord.addMessage("A record " + handle + " already exists");
            return "Refused: " + handle + " exists";
        }
        ruleSet(aRecord, aParameters);
        instanceNames(aRecord, handle, database.keysOf(aRecord.getString("pxObjClass")));
        if (isTrue(aParameters, "isAutoGenerated")) {
            aRecord.putString("pzIsAutoGenerated", "true");
        }
        aRecord.putString("pxCreateDateTime", Instant.now().toString());
        database.save(aRecord, false, false);
        commitIf(aThread, aParameters);
        return "Created " + handle;
    }

    /**
     * The instance's names: pxInsName (the handle without its class), pxInsId (its last key) and,
     * for a rule, pyRuleName (its last key) where the rule class names it otherwise.
     */
    private static void instanceNames(ClipboardPage aRecord, String aHandle, java.util.List<String> aKeys) {
        aRecord.putString("pxInsName", aHandle.substring(aHandle.indexOf(' ') + 1));
        String last = aKeys.isEmpty() ? aRecord.getString("pxInsName") : aRecord.getString(aKeys.get(aKeys.size() - 1));
        aRecord.putString("pxInsId", last);
        if (aRecord.getString("pxObjClass").startsWith("Rule-") && aRecord.getString("pyRuleName").isEmpty()) {
            aRecord.putString("pyRuleName", last);
        }
    }

    /** Saves the changed fields of an existing record; a record that is not there is refused. */
    private static String updateRecord(PRThread aThread, ClipboardPage aRecord, ParameterPage aParameters) {
        Database database = aThread.getDatabase();
        String handle = database.getHandle(aRecord);
        if (open(aThread, handle) == null) {
            aRecord.addMessage("No record " + handle + " to update");
            return "Refused: no " + handle;
        }
        ruleSet(aRecord, aParameters);
        aRecord.putString("pxUpdateDateTime", Instant.now().toString());
        database.save(aRecord, false, false);
        commitIf(aThread, aParameters);
        return "Updated " + handle;
    }

    private static ClipboardPage open(PRThread aThread, String aHandle) {
        try {
            return aThread.getDatabase().open(aHandle, false);
        } catch (DatabaseException e) {
            throw new PRRuntimeException(e);
        }
    }

    /** Rule-DataObject.pxUpdate: the data object rule of ImplClassName, named Name and labelled Label. */
    private static String updateDataObject(PRThread aThread, ClipboardPage aRecord, ParameterPage aParameters) {
        aRecord.putString("pyClassName", aParameters.getString("ImplClassName"));
        aRecord.putString("pyRuleName", aParameters.getString("Name"));
        aRecord.putString("pyLabel", aParameters.getString("Label"));
        aRecord.putString("pxUpdateDateTime", Instant.now().toString());
        aThread.getDatabase().save(aRecord, false, false);
        commitIf(aThread, aParameters);
        return "Saved " + aThread.getDatabase().getHandle(aRecord);
    }

    /** The class's default actions (create, edit, delete) on its stored class rule. */
    private static String updateActionsForClass(PRThread aThread, ClipboardPage aClass, ParameterPage aParameters) {
        ClipboardPage stored = open(aThread, "Rule-Obj-Class", "pyClassName", aClass.getString("pyClassName"));
        if (stored == null) {
            aClass.addMessage("No class " + aClass.getString("pyClassName"));
            return "Refused: no class";
        }
        ClipboardProperty actions = stored.getProperty("pyDefaultActions");
        actions.clearValue();
        for (String action : new String[] {"Create", "Edit", "Delete"}) {
            actions.getPageValue(-1).putString("pyActionName", action);
        }
        ruleSet(stored, aParameters);
        aThread.getDatabase().save(stored, false, false);
        aThread.getDatabase().commit();
        return "Default actions of " + aClass.getString("pyClassName");
    }

    /** A column for the property ClassName.PropertyName in the class's table. */
    private static String optimizeProperty(PRThread aThread, ClipboardPage aPrimary, ParameterPage aParameters) {
        String className = aParameters.getString("ClassName");
        String property = aParameters.getString("PropertyName");
        ClipboardPage mapping = open(aThread, "Data-Admin-DB-Table", "pyClassName", className);
        if (mapping == null) {
            aPrimary.addMessage("The class " + className + " has no table");
            return "Refused: no table for " + className;
        }
        try {
            PegaSchemaBuilder builder = ((PegaDatabase) aThread.getDatabase()).getSchemaBuilderForClass(className, mapping.getString("pyDatabaseName"));
            builder.optimizeProperty(property);
            builder.applySchemaChanges();
        } catch (DatabaseException e) {
            aPrimary.addMessage(e.getMessage());
            return "Failed: " + e.getMessage();
        }
        return "Column " + property.toLowerCase() + " of " + className;
    }

    /**
     * Marks the record RecordType RecordIdentifier relevant for ContextClass (a Data-Tag-RelevantRecord)
     * or links it (a Data-Link-RelevantRecord, active when IsActiveLink); a record already marked is
     * refused.
     */
    private static String relevantRecord(PRThread aThread, ParameterPage aParameters, boolean aLink) {
        String className = aLink ? "Data-Link-RelevantRecord" : "Data-Tag-RelevantRecord";
        ClipboardPage record = aThread.createPage(className, "");
        record.putString("pyClassName", aParameters.getString("ContextClass"));
        record.putString("pxRecordType", aParameters.getString("RecordType"));
        record.putString("pxContextClass", aParameters.getString("ContextClass"));
        record.putString("pyPurpose", "");
        record.putString("pyRecordIdentifier", aParameters.getString("RecordIdentifier"));
        String handle = aThread.getDatabase().getHandle(record);
        if (open(aThread, handle) != null) {
            throw new PRRuntimeException("Relevant record " + handle + " already present");
        }
        record.putString("pxRecordInsId", (aParameters.getString("ContextClass") + "!" + aParameters.getString("RecordIdentifier")).toUpperCase());
        record.putString("pxIsActive", Boolean.toString(!aLink || isTrue(aParameters, "IsActiveLink")));
        ruleSet(record, aParameters);
        // the ruleset name the publication's query of relevant records reads (ApplicationFacadeImpl)
        if (record.containsKey("pyRuleSet")) {
            record.putString("pyRuleSetName", record.getString("pyRuleSet"));
        }
        aThread.getDatabase().save(record, false, false);
        commitIf(aThread, aParameters);
        return (aLink ? "Linked " : "Marked ") + handle;
    }

    /** Report data into the page pyPageName: the report pxLoadRelevantRecords (relevant records of ContextClass and RecordType). */
    private static String retrieveReportData(PRThread aThread, ClipboardPage aPrimary, ParameterPage aParameters) {
        String report = aParameters.getString("pyReportName");
        if (!"pxLoadRelevantRecords".equals(report)) {
            aPrimary.addMessage("No report " + report);
            return "Refused: no report " + report;
        }
        ClipboardPage results = aThread.findPage(aParameters.getString("pyPageName"));
        if (results == null) {
            results = aThread.createPage("Code-Pega-List", aParameters.getString("pyPageName"));
        }
        ClipboardProperty list = results.getProperty("pxResults");
        list.clearValue();
        for (ClipboardPage record : ((EngineDatabase) aThread.getDatabase()).list(aParameters.getString("pyReportClass"))) {
            if (record.getString("pyClassName").equalsIgnoreCase(aParameters.getString("ContextClass"))
                    && record.getString("pxRecordType").equalsIgnoreCase(aParameters.getString("RecordType"))) {
                list.getPageValue(-1).putAll(record);
            }
        }
        results.putString("pxResultCount", Integer.toString(list.size()));
        return "Report " + report + ": " + list.size() + " rows";
    }

    /** The class metadata's primary fields: the PrimaryFields list for ContextClass. */
    private static String updatePrimaryFields(PRThread aThread, ClipboardPage aPrimary, ParameterPage aParameters) {
        String className = aParameters.getString("ContextClass");
        ClipboardPage metadata = open(aThread, "Rule-ClassMetadata", "pyClassName", className);
        if (metadata == null) {
            metadata = aThread.createPage("Rule-ClassMetadata", "");
            metadata.putString("pyClassName", className);
        }
        ClipboardProperty fields = metadata.getProperty("pyPrimaryFields");
        fields.clearValue();
        ClipboardProperty given = aParameters.getProperty("PrimaryFields");
        StringBuilder names = new StringBuilder();
        for (int i = 1; given != null && i <= given.size(); i++) {
            String name = given.getPageValue(i).getString("pyPropertyName");
            fields.getPageValue(-1).putString("pyPropertyName", name);
            names.append(names.length() == 0 ? "" : ",").append(name);
        }
        ruleSet(metadata, aParameters);
        aThread.getDatabase().save(metadata, false, false);
        aThread.getDatabase().commit();
        aParameters.putString("pyAutomationErrors", "");
        return "Primary fields of " + className + ": " + names;
    }

    /** The primary fields view (pyPrimaryFields) of the class rule's class, with an empty field region. */
    private static String initializePrimaryFields(PRThread aThread, ClipboardPage aClass, ParameterPage aParameters) {
        String className = aClass.getString("pyClassName");
        ObjectNode metadata = JSON.createObjectNode();
        metadata.put("name", "pyPrimaryFields");
        metadata.put("type", "View");
        metadata.putObject("config").put("template", "DataReference").put("localeReference", "@LR " + className.toUpperCase() + "!VIEW!PYPRIMARYFIELDS");
        metadata.putArray("children").addObject().put("name", "Fields").put("type", "Region").putArray("children");
        ClipboardPage view = aThread.createPage("Rule-UI-View", "");
        view.putString("pyClassName", className);
        view.putString("pyRuleName", "pyPrimaryFields");
        view.putString("pyLabel", "Primary fields");
        view.putString("pxViewMetadata", metadata.toString());
        ruleSet(view, aParameters);
        aThread.getDatabase().save(view, false, false);
        commitIf(aThread, aParameters);
        return "View pyPrimaryFields of " + className;
    }

    /** Saves the view that the config (viewClass, viewName, viewLabel, viewMetadata) describes. */
    private static String publishView(PRThread aThread, ClipboardPage aPrimary, ParameterPage aParameters) {
        JsonNode config;
        try {
            config = JSON.readTree(aParameters.getString("config"));
        } catch (IOException e) {
            aPrimary.addMessage("Invalid view config: " + e.getMessage());
            return "Refused: invalid config";
        }
        String className = config.path("viewClass").asText();
        String name = config.path("viewName").asText();
        ClipboardPage view = open(aThread, "Rule-UI-View", "pyClassName", className, "pyRuleName", name);
        if (view == null) {
            view = aThread.createPage("Rule-UI-View", "");
            view.putString("pyClassName", className);
            view.putString("pyRuleName", name);
        }
        view.putString("pyLabel", config.path("viewLabel").asText());
        view.putString("pxViewMetadata", config.path("viewMetadata").asText());
        aThread.getDatabase().save(view, false, false);
        aThread.getDatabase().commit();
        return "Published view " + name + " of " + className;
    }

    /** UIPagesClassName: the UI pages class of the application AppName AppVersion (Org-App-UIPages). */
    private static String uiPagesClass(PRThread aThread, ClipboardPage aPrimary, ParameterPage aParameters) {
        ClipboardPage application = open(aThread, "Rule-Application", "pyProductName", aParameters.getString("AppName"),
                "pyProductVersion", aParameters.getString("AppVersion"));
        if (application == null) {
            aPrimary.addMessage("No application " + aParameters.getString("AppName"));
            return "Refused: no application";
        }
        String prefix = classPrefix(application);
        aParameters.putString("UIPagesClassName", prefix + "-UIPages");
        return "UIPagesClassName " + prefix + "-UIPages";
    }

    /** A list view RuleName of ClassName over the data page ReferenceList with the fields of FieldsListPage. */
    private static String generateListView(PRThread aThread, ClipboardPage aView, ParameterPage aParameters) {
        ObjectNode metadata = JSON.createObjectNode();
        metadata.put("name", aParameters.getString("RuleName"));
        metadata.put("type", "View");
        ObjectNode config = metadata.putObject("config");
        config.put("template", aParameters.getString("Template"));
        config.put("type", aParameters.getString("Type"));
        config.put("referenceList", aParameters.getString("ReferenceList"));
        config.put("caseTypeReference", aParameters.getString("CaseTypeReference"));
        config.put("personalization", isTrue(aParameters, "personalization"));
        ArrayNode fields = config.putArray("fields");
        String fieldsReference = aParameters.getString("FieldsListPage");
        int dot = fieldsReference == null ? -1 : fieldsReference.indexOf('.');
        ClipboardPage fieldsPage = dot < 0 ? null : aThread.findPage(fieldsReference.substring(0, dot));
        ClipboardProperty fieldList = fieldsPage == null ? null : fieldsPage.getIfPresent(fieldsReference.substring(dot + 1));
        for (int i = 1; fieldList != null && i <= fieldList.size(); i++) {
            ClipboardProperty subFields = fieldList.getPageValue(i).getIfPresent("pySubFields");
            for (int j = 1; subFields != null && j <= subFields.size(); j++) {
                fields.addObject().put("name", subFields.getPageValue(j).getString("pyPropertyName"))
                        .put("label", subFields.getPageValue(j).getString("pyLabel"));
            }
        }
        aView.putString("pyClassName", aParameters.getString("ClassName"));
        aView.putString("pyRuleName", aParameters.getString("RuleName"));
        aView.putString("pyLabel", aParameters.getString("Label"));
        aView.putString("pxViewMetadata", metadata.toString());
        aThread.getDatabase().save(aView, false, false);
        aThread.getDatabase().commit();
        return "List view " + aParameters.getString("RuleName") + " of " + aParameters.getString("ClassName");
    }

    /** The prefix of the application's classes: its data class (pyDataClassOfApp) without "-Data". */
    private static String classPrefix(ClipboardPage aApplication) {
        String dataClass = aApplication.getString("pyDataClassOfApp");
        return dataClass.endsWith("-Data") ? dataClass.substring(0, dataClass.length() - "-Data".length()) : dataClass;
    }

    /** The current application's record (the thread's current application). */
    private static String application(PRThread aThread, ClipboardPage aPage, ParameterPage aParameters) {
        String handle = ((EngineThread) aThread).getApplication();
        ClipboardPage application = handle == null ? null : open(aThread, handle);
        if (application == null) {
            throw new PRRuntimeException("No current application" + (handle == null ? "" : " " + handle));
        }
        aPage.putAll(application);
        return "";
    }

    /** The relevant properties of ContextClass in .pxResults: name, label and mode of each. */
    private static String relevantFields(PRThread aThread, ClipboardPage aPage, ParameterPage aParameters) {
        String className = aParameters.getString("ContextClass");
        ClipboardProperty results = aPage.getProperty("pxResults");
        for (ClipboardPage record : ((EngineDatabase) aThread.getDatabase()).list("Data-Tag-RelevantRecord")) {
            String identifier = record.getString("pyRecordIdentifier");
            if (className.equals(record.getString("pyClassName")) && "Rule-Obj-Property".equals(record.getString("pxRecordType"))) {
                String property = identifier.substring(identifier.lastIndexOf('!') + 1);
                ClipboardPage result = results.getPageValue(-1);
                result.putString("pyPropertyName", property);
                result.putString("pyLabel", aThread.getDictionary().getPropertyLabel(className, property));
                result.putString("pyPropertyMode", aThread.getDictionary().fromDefinition(className, property, "pyPropertyMode"));
            }
        }
        aPage.putString("pxResultCount", Integer.toString(results.size()));
        return "";
    }

    /** The categories whose parent is ParentCategoryKey (the top-level ones when it is not given) in .pxResults. */
    private static String childCategories(PRThread aThread, ClipboardPage aPage, ParameterPage aParameters) {
        String parent = aParameters.getString("ParentCategoryKey") == null ? "" : aParameters.getString("ParentCategoryKey");
        ClipboardProperty results = aPage.getProperty("pxResults");
        for (ClipboardPage category : ((EngineDatabase) aThread.getDatabase()).list("Data-Category")) {
            if (parent.equalsIgnoreCase(category.getString("pyParentCategoryID"))) {
                results.getPageValue(-1).putAll(category);
            }
        }
        return "";
    }

    /** Rule-Declare-Pages.UpgradeOnOpen: numbers the data page's sources (pyDataSourceIndex) and saves it. */
    private static String upgradeDataPage(PRThread aThread, ClipboardPage aDataPage, ParameterPage aParameters) {
        ClipboardProperty sources = aDataPage.getProperty("pyDataSourceList");
        for (int i = 1; i <= sources.size(); i++) {
            sources.getPageValue(i).putString("pyDataSourceIndex", Integer.toString(i));
        }
        aThread.getDatabase().save(aDataPage, false, false);
        return "Upgraded " + aThread.getDatabase().getHandle(aDataPage) + ": " + sources.size() + " sources";
    }

    /** The icon of the system SystemName, taken from SorIconURL, as a binary file rule; pySystemIcon names it. */
    private static String createSystemIcon(PRThread aThread, ClipboardPage aSystem, ParameterPage aParameters) {
        String id = new RecordIds(aThread.getDatabase()).getRecordID(null, aParameters.getString("SystemName"), "Rule-File-Binary");
        ClipboardPage icon = aThread.createPage("Rule-File-Binary", "");
        icon.putString("pyApplicationName", "integrationsystem");
        icon.putString("pyFileName", id);
        icon.putString("pyFileType", "png");
        icon.putString("pySourceURL", aParameters.getString("SorIconURL"));
        ruleSet(icon, aParameters);
        aThread.getDatabase().save(icon, false, false);
        aSystem.putString("pySystemIcon", "integrationsystem/" + id + ".png");
        return "Icon " + aThread.getDatabase().getHandle(icon);
    }

    /**
     * The rules that building a new application runs: saving and deleting its records, collecting
     * a page's messages, processing saved records, and the list functions over queued pages.
     */
    private static void registerNewApplication(ActivityRegistry aRegistry) {
        aRegistry.register("Delete", (aThread, aPage, aParameters) -> {
                    String handle = aThread.getDatabase().getHandle(aPage);
                    try {
                        aThread.getDatabase().delete(handle, false, false, true, aParameters.getString("memo"));
                    } catch (DatabaseException e) {
                        aThread.getStepStatus().set(30, "Could not delete " + handle + ": " + e.getMessage(), "");
                        return "Not deleted " + handle;
                    }
                    return "Deleted " + handle;
                })
                .register("pzPageMessagesToPageList", (aThread, aPage, aParameters) -> {
                    // The page named by pageName (a top-level page, or the page of that reference below one).
                    String reference = aParameters.getString("pageName");
                    ClipboardPage source = reference == null ? null : aThread.findPage(reference.split("\\.")[0]);
                    String messages = source == null ? "" : source.getMessagesAll();
                    for (String message : messages.split("\n")) {
                        if (!message.isBlank()) {
                            aPage.getProperty("pxResults").getPageValue(-1).putString("pyMessage", message.trim());
                        }
                    }
                    return "Messages of " + reference;
                })
                .register("pzProcessObjectPostSaveForAE", (aThread, aPage, aParameters) -> {
                    // After the save: the stored record is read back; one that is not there is an error.
                    String handle = aThread.getDatabase().getHandle(aPage);
                    try {
                        if (aThread.getDatabase().open(handle, false) == null) {
                            aParameters.putString("bError", "true");
                            aPage.addMessage("No saved record " + handle);
                        }
                    } catch (DatabaseException e) {
                        aParameters.putString("bError", "true");
                    }
                    return "Processed " + handle;
                });
        aRegistry.register("pxSetupGenerator", EngineRules::setupGenerator)
                .register("pzValidateNewAppAPIParameters", EngineRules::validateNewApplication)
                .register("pzSetRuleSets", EngineRules::setRuleSets)
                .register("pzHandleError", (aThread, aPage, aParameters) -> {
                    // The messages of the configuration page go to the generation page's error, for the caller to show.
                    aPage.putString("pyApplicationGenerator.pyError.pyLabel", aPage.getMessagesAll());
                    return "Failed: " + aPage.getMessagesAll();
                });
        aRegistry.register("pzGetLinkClassFromApp", (aThread, aApplication, aParameters) -> {
                    // The link class sits beside the application's data class (<prefix>-Link).
                    String prefix = aApplication == null ? "" : classPrefix(aApplication);
                    String link = prefix.isEmpty() ? "" : prefix + "-Link";
                    if (isTrue(aParameters, "ValidateClassExists") && !link.isEmpty()
                            && open(aThread, "Rule-Obj-Class", "pyClassName", link) == null) {
                        link = "";
                    }
                    aParameters.putString("LinkClassName", link);
                    return "LinkClassName " + link;
                })
                .register("pzAddRuleSetPrerequisite", (aThread, aVersion, aParameters) -> prerequisite(aVersion, aParameters, -1))
                .register("pzInsertRulesetPrerequisite", (aThread, aVersion, aParameters) ->
                        prerequisite(aVersion, aParameters, Integer.parseInt(aParameters.getString("IndexForInsert"))))
                .register("pzAddBuiltOnAppPrerequisites", (aThread, aConfig, aParameters) -> {
                    // The built-on application heads the list of applications the new one is built on.
                    ClipboardProperty builtOn = aConfig.getProperty("pyBuiltOnApplications");
                    ClipboardPage entry = builtOn.getPageValue(-1);
                    entry.putString("pyApplicationName", aParameters.getString("BuiltOnApp"));
                    entry.putString("pyApplicationVersion", aParameters.getString("BuiltOnVersion"));
                    return "Built on " + aParameters.getString("BuiltOnApp") + " " + aParameters.getString("BuiltOnVersion");
                })
                .register("pzUpdateInheritance", (aThread, aSkin, aParameters) -> {
                    // The skin inherits the mixins of the skins it names (pyInheritedSkins), in order.
                    ClipboardProperty inherited = aSkin.getProperty("pyInheritedSkins");
                    StringBuilder names = new StringBuilder();
                    for (int i = 1; i <= inherited.size(); i++) {
                        names.append(i > 1 ? "," : "").append(inherited.getPageValue(i).getString("pyPurpose"));
                    }
                    aSkin.putString("pyInheritanceChain", names.toString());
                    return "Inherits " + names;
                })
                .register("pzCopyClassKeys", (aThread, aClass, aParameters) -> {
                    // The keys of the class className, copied to the new class rule.
                    ClipboardPage parent = open(aThread, "Rule-Obj-Class", "pyClassName", aParameters.getString("className"));
                    ClipboardProperty keys = parent == null ? null : parent.getIfPresent("pyKeyDefList");
                    aClass.remove("pyKeyDefList");
                    for (int i = 1; keys != null && i <= keys.size(); i++) {
                        aClass.getProperty("pyKeyDefList").getPageValue(i).putAll(keys.getPageValue(i));
                    }
                    return "Keys of " + aParameters.getString("className") + ": " + (keys == null ? 0 : keys.size());
                })
                .register("pzAssociateClassWithApp", (aThread, aPage, aParameters) -> {
                    // The class joins the application's classes (pyClassesOfApp), saved with the application; an application
                    // not saved yet is the one being prepared, saved when it is generated.
                    ClipboardPage application = open(aThread, "Rule-Application", "pyProductName", aParameters.getString("AppName"),
                            "pyProductVersion", aParameters.getString("AppVersion"));
                    boolean saved = application != null;
                    if (!saved) {
                        application = preparedApplication(aThread, aParameters.getString("AppName"), aParameters.getString("AppVersion"));
                    }
                    if (application == null) {
                        throw new PRRuntimeException("No application " + aParameters.getString("AppName") + " " + aParameters.getString("AppVersion"));
                    }
                    application.getProperty("pyClassesOfApp").add(aParameters.getString("ClassName"));
                    if (saved) {
                        aThread.getDatabase().save(application, false, false);
                        commitIf(aThread, aParameters);
                    }
                    return "Associated " + aParameters.getString("ClassName") + " with " + aParameters.getString("AppName");
                })
                .register("pxAssociateDataObject", (aThread, aPage, aParameters) -> {
                    // The data object dataObjectPurpose joins the application's metadata (saved with the generated records).
                    ClipboardPage metadata = aThread.createPage("Data-Rule-AppMetadata", "");
                    metadata.putString("pyAppName", aParameters.getString("appName"));
                    metadata.putString("pyAppVersion", aParameters.getString("appVersion"));
                    metadata.putString("pyMetadataType", "DataObject");
                    metadata.putString("pyMetadataKey", aParameters.getString("dataObjectPurpose"));
                    metadata.putString("pyRuleSet", aParameters.getString("ruleSetName"));
                    aThread.getDatabase().save(metadata, false, false);
                    return "Associated data object " + aParameters.getString("dataObjectPurpose") + " with " + aParameters.getString("appName");
                })
                .register("pzRemovePropertiesForSaveAs", (aThread, aPage, aParameters) -> {
                    // A copy to be saved as a new record loses the stored record's identity and history.
                    for (String name : new String[] { "pzInsKey", "pxInsId", "pxCreateDateTime", "pxCreateOperator", "pxCreateOpName",
                            "pxCreateSystemID", "pxUpdateDateTime", "pxUpdateOperator", "pxUpdateOpName", "pxUpdateSystemID", "pzRuleSetVersionMajor" }) {
                        aPage.remove(name);
                    }
                    return "Cleared for save-as";
                })
                .register("pzSetAppStudioManagedRole", (aThread, aGroup, aParameters) -> {
                    // The role that App Studio manages for the access group: named after the group.
                    String role = aGroup.getString("pyAccessGroup") + "_AppStudioManaged";
                    aGroup.putString("pyUserRoleManagedFromAppStudio", role);
                    return "Managed role " + role;
                })
                .register("pzPrepareSampleAssets", (aThread, aConfig, aParameters) -> "No sample assets")
                .register("pzPrepareFrameworkAssetsForGeneration", (aThread, aConfig, aParameters) -> "No framework assets");
        aRegistry.registerDataPage("D_Application", (aThread, aPage, aParameters) -> {
                    ClipboardPage application = open(aThread, "Rule-Application", "pyProductName", aParameters.getString("AppName"),
                            "pyProductVersion", aParameters.getString("AppVersion"));
                    if (application != null) {
                        aPage.replace(application);
                    }
                    return "";
                })
                .registerDataPage("D_pxGetDataObjectForAClass", (aThread, aPage, aParameters) -> {
                    // The data object rule of the class refClassName, if it has one.
                    ClipboardPage dataObject = open(aThread, "Rule-DataObject", "pyClassName", aParameters.getString("refClassName"));
                    if (dataObject != null) {
                        aPage.getProperty("pxResults").getPageValue(-1).putAll(dataObject);
                    }
                    return "";
                });
        aRegistry.registerModel("pyDefault", (aThread, aPage, aParameters) -> {
                    // A new entry of a page list with no class yet takes the class its property rule defines.
                    // The entry's reference ends with the list's name and the subscript: ...pyList(3).
                    ClipboardPage owner = aPage.getString("pxObjClass").isEmpty() ? aPage.getParentPage() : null;
                    java.util.regex.Matcher entry = java.util.regex.Pattern.compile("([A-Za-z0-9_]+)\\(\\d+\\)$").matcher(aPage.getReference());
                    String pageClass = owner == null || !entry.find() ? ""
                            : aThread.getDictionary().fromDefinition(owner.getString("pxObjClass"), entry.group(1), "pyPageClass");
                    if (!pageClass.isEmpty()) {
                        aPage.putString("pxObjClass", pageClass);
                        applyClassModel(aThread, aPage, aParameters, pageClass);
                    }
                    return "";
                })
                .registerModel("pyNewAppDefaults", (aThread, aPage, aParameters) -> {
                    // A record the new application makes: generated, available, in the draft-free state.
                    aPage.putString("pyRuleAvailable", "Yes");
                    aPage.putString("pyUsage", "Generated by New Application");
                    return "";
                })
                .registerModel("pyNewOperatorSuffix", (aThread, aConfig, aParameters) -> {
                    // Operator IDs end with @ and the organization's domain (its name in lower case), handed back as OperatorSuffix.
                    aParameters.putString("OperatorSuffix", "@" + aConfig.getString("pyOrganizationName").toLowerCase().replaceAll("[^a-z0-9]", "") + ".com");
                    return "";
                })
                .registerModel("pzDefaultApplicationGuides", (aThread, aApplication, aParameters) -> {
                    aApplication.getProperty("pyApplicationGuides").getPageValue(-1).putString("pyGuideName", "pyGettingStarted");
                    return "";
                });
        aRegistry.registerFunction("pxGetHighestVersionOfAnApplication", (aThread, aArguments) -> {
                    ClipboardPage results = aThread.createPage("Code-Pega-List", "");
                    results.putString("pyProductName", (String) aArguments[0]);
                    try {
                        aThread.getDatabase().executeRDB("SELECT pyproductversion FROM {Class:Rule-Application} WHERE pyproductname = {.pyProductName}"
                                + " ORDER BY pyproductversion DESC LIMIT 1", results);
                    } catch (DatabaseException e) {
                        throw new PRRuntimeException(e);
                    }
                    return results.getProperty("pxResults").size() == 0 ? "" : results.getProperty("pxResults").getPageValue(1).getString("pyproductversion");
                })
                .registerFunction("PageExistsWithClass", (aThread, aArguments) -> {
                    ClipboardPage page = aThread.findPage((String) aArguments[0]);
                    return page != null && !page.getString("pxObjClass").isEmpty();
                })
                .registerFunction("pzGenerateCaseClassname", (aThread, aArguments) -> {
                    // The case class keeps its last name part under the new work pool.
                    String original = (String) aArguments[1];
                    String last = original.substring(original.lastIndexOf('-', original.length() - 2) + 1);
                    String pool = (String) aArguments[0];
                    return (pool.endsWith("-") ? pool : pool + "-") + last;
                })
                .registerFunction("pzUpdateClassRefOnPrimaryFieldsView", (aThread, aArguments) -> {
                    // The view's metadata (pxViewMetadata JSON) names the view's new class.
                    ClipboardPage view = (ClipboardPage) aArguments[0];
                    try {
                        JsonNode metadata = JSON.readTree(view.getString("pxViewMetadata").isEmpty() ? "{}" : view.getString("pxViewMetadata"));
                        ((ObjectNode) metadata).put("classID", (String) aArguments[1]);
                        view.putString("pxViewMetadata", JSON.writeValueAsString(metadata));
                    } catch (IOException e) {
                        throw new PRRuntimeException(e);
                    }
                    return null;
                });
        // The releases a new application plans by default: the stored Data-Release records.
        aRegistry.registerDataPage("D_pzDefaultReleases", (aThread, aPage, aParameters) -> listInto(aThread, aPage, "Data-Release"));
        // The avatars a persona can take: the stored Data-Persona-Avatar records.
        aRegistry.registerDataPage("D_pzPersonaAvatars", (aThread, aPage, aParameters) -> listInto(aThread, aPage, "Data-Persona-Avatar"));
        aRegistry.registerDataPage("pxProcess", (aThread, aPage, aParameters) -> {
                    String host;
                    try {
                        host = java.net.InetAddress.getLocalHost().getHostName();
                    } catch (java.net.UnknownHostException e) {
                        host = "localhost";
                    }
                    // The system is the node: its id setting, else the host name.
                    String id = new SystemSettings().getDynamic("node", "id");
                    aPage.putString("pxSystemName", id == null || id.isBlank() ? host : id);
                    // The node: its id (as the node page has it) and its host.
                    aPage.putString("pxSystemNodeID", aThread.getNodePage().getString("pxSystemNodeID"));
                    aPage.putString("pxSystemNode", host);
                    return "";
                })
                .registerDataPage("Declare_AuthPolicies", (aThread, aPage, aParameters) -> {
                    // The operator password policy: the settings security/<name>, else the engine's minimums.
                    SystemSettings settings = new SystemSettings();
                    aPage.putString("pyMinOperPwdLength", String.valueOf(settings.getAsInt("security/pyMinOperPwdLength", 8)));
                    aPage.putString("pyMinNumericCharsInOperPwd", String.valueOf(settings.getAsInt("security/pyMinNumericCharsInOperPwd", 1)));
                    aPage.putString("pyMinLowerCaseCharsInOperPwd", String.valueOf(settings.getAsInt("security/pyMinLowerCaseCharsInOperPwd", 1)));
                    aPage.putString("pyMinUpperCaseCharsInOperPwd", String.valueOf(settings.getAsInt("security/pyMinUpperCaseCharsInOperPwd", 1)));
                    aPage.putString("pyMinSpecialCharsInOperPwd", String.valueOf(settings.getAsInt("security/pyMinSpecialCharsInOperPwd", 1)));
                    return "";
                });
        aRegistry.registerFunction("pxPrependToStringListIfUnique", (aThread, aArguments) -> {
                    ClipboardProperty list = (ClipboardProperty) aArguments[0];
                    String value = (String) aArguments[1];
                    for (int i = 1; i <= list.size(); i++) {
                        if (value.equals(list.getStringValue(i))) {
                            return null;
                        }
                    }
                    list.add(1, value);
                    return null;
                })
                .registerFunction("findInPageList", (aThread, aArguments) -> pagesWhere((ClipboardProperty) aArguments[2],
                        page -> String.valueOf(aArguments[0]).equals(page.getString((String) aArguments[1]))))
                .registerFunction("pxFindInPageListContains", (aThread, aArguments) -> pagesWhere((ClipboardProperty) aArguments[2], page -> {
                    String value = page.getString((String) aArguments[1]);
                    return Boolean.TRUE.equals(aArguments[3]) ? value.startsWith((String) aArguments[0]) : value.contains((String) aArguments[0]);
                }))
                .registerFunction("IndexInPageList", (aThread, aArguments) -> {
                    ClipboardProperty list = (ClipboardProperty) aArguments[2];
                    for (int i = 1; i <= list.size(); i++) {
                        if (String.valueOf(aArguments[0]).equals(list.getPageValue(i).getString((String) aArguments[1]))) {
                            return i;
                        }
                    }
                    return -1;
                })
                .registerFunction("findInPageListWhen", (aThread, aArguments) -> pagesWhere((ClipboardProperty) aArguments[1],
                        page -> when((String) aArguments[0], page)));
    }

    /** The stored instances of the class, each added to the page's .pxResults. */
    private static String listInto(PRThread aThread, ClipboardPage aPage, String aClassName) {
        ClipboardProperty results = aPage.getProperty("pxResults");
        for (ClipboardPage record : ((EngineDatabase) aThread.getDatabase()).list(aClassName)) {
            results.getPageValue(-1).putAll(record);
        }
        return "";
    }

    /** The pages of the list that pass the test. */
    private static java.util.ArrayList<ClipboardPage> pagesWhere(ClipboardProperty aList, java.util.function.Predicate<ClipboardPage> aTest) {
        java.util.ArrayList<ClipboardPage> pages = new java.util.ArrayList<>();
        for (int i = 1; i <= aList.size(); i++) {
            if (aTest.test(aList.getPageValue(i))) {
                pages.add(aList.getPageValue(i));
            }
        }
        return pages;
    }

    /** The when rules the new application code names. */
    private static boolean when(String aName, ClipboardPage aPage) {
        switch (aName) {
            case "pzIsAClassGroup":
                return "ISCLASSGROUP".equals(aPage.getString("pyClassGroupIndicator"));
            case "pzDoesNotHaveWorkSpacePortal":
                // No portal of the access group is marked as a workspace.
                for (int i = 1; i <= aPage.getProperty("pyUserPortals").size(); i++) {
                    if ("workspace".equals(aPage.getProperty("pyUserPortals").getPageValue(i).getString("pyCategory"))) {
                        return false;
                    }
                }
                return true;
            default:
                throw new PRRuntimeException("No when rule " + aName);
        }
    }

    /** The advanced settings a new application takes from the parameters of the same name without "py". */
    private static final String[] ADVANCED_SETTINGS = { "pyApplicationStructure", "pyApplicationVersion", "pyApplicationSkin",
            "pyOrgLayerClass", "pyDivLayerClass", "pyUnitLayerClass", "pyAppLayerClass", "pyClassGroupName", "pyAddUiKitLayer",
            "pyCreateDemoOperators", "pySkipRoleNameCloning", "pyUseDXAPI" };

    /**
     * pxSetupGenerator: makes the configuration page ready for a new run: the generation page
     * (.pyApplicationGenerator), the generation settings (VerboseMode, AllowUserGeneration), the
     * advanced settings, the application pages and empty lists of case and data types.
     */
    private static String setupGenerator(PRThread aThread, ClipboardPage aConfig, ParameterPage aParameters) {
        // The generation page stays the same page (a run's transaction holds it) and takes its class.
        aConfig.putString("pyApplicationGenerator.pxObjClass", "Data-Application-Generation");
        aConfig.putString("pyGenerationSettings.pyVerboseModeEnabled", String.valueOf(isTrue(aParameters, "VerboseMode")));
        aConfig.putString("pyGenerationSettings.pyAllowUserGeneration", String.valueOf(isTrue(aParameters, "AllowUserGeneration")));
        for (String setting : ADVANCED_SETTINGS) {
            String value = aParameters.getString(setting.substring(2));
            aConfig.putString("pyAdvancedApplicationSettings." + setting, value == null ? "" : value);
        }
        aConfig.putString("pyImplementationAppInfo.pxObjClass", "Rule-Application");
        aConfig.putString("pyFrameworkAppInfo.pxObjClass", "Rule-Application");
        aConfig.putString("pyCaseTypesToClone.pxObjClass", "Code-Pega-List");
        aConfig.putString("pyDataTypesToLink.pxObjClass", "Code-Pega-List");
        return "Generator ready";
    }

    /**
     * pzValidateNewAppAPIParameters: the application and organization names must be given and the
     * application version must not exist yet; each failure is a message on the primary page.
     */
    private static String validateNewApplication(PRThread aThread, ClipboardPage aConfig, ParameterPage aParameters) {
        String name = aParameters.getString("AppName");
        String version = aParameters.getString("AppVersion");
        if (name == null || name.isBlank()) {
            aConfig.addMessage("pyNewAppAPI-ParamBlank\tAppName\tpxSetBasicDefaults");
        }
        String org = aParameters.getString("OrgName");
        if (org == null || org.isBlank()) {
            aConfig.addMessage("pyNewAppAPI-ParamBlank\tOrgName\tpxSetBasicDefaults");
        }
        if (name != null && !name.isBlank()) {
            ClipboardPage keys = aThread.createPage("Rule-Application", "");
            keys.putString("pyProductName", name);
            keys.putString("pyProductVersion", version == null ? "" : version);
            try {
                if (aThread.getDatabase().open(keys, false) != null) {
                    aConfig.addMessage("pzNewAppParamAppExists\t" + name + "\t" + version);
                }
            } catch (DatabaseException e) {
                aConfig.addMessage(e.getMessage());
            }
        }
        return aConfig.hasMessages() ? "Invalid: " + aConfig.getMessagesAll() : "Valid " + name;
    }

    /**
     * pzSetRuleSets: the thread's ruleset list becomes the ruleset list (pyRuleSetList) of the application on the page
     * SelectedApplication (else the built-on application the configuration page names) and of the
     * applications it is built on, unless noFrameworks.
     */
    private static String setRuleSets(PRThread aThread, ClipboardPage aConfig, ParameterPage aParameters) {
        ClipboardPage application = aThread.findPage(aParameters.getString("SelectedApplication"));
        try {
            if (application == null) {
                ClipboardPage keys = aThread.createPage("Rule-Application", "");
                keys.putString("pyProductName", aConfig.getString("pyBuiltOnApplicationName"));
                keys.putString("pyProductVersion", aConfig.getString("pyBuiltOnApplicationVersion"));
                application = aThread.getDatabase().open(keys, false);
            }
            java.util.List<String> ruleSets = new java.util.ArrayList<>();
            java.util.Set<String> seen = new java.util.HashSet<>();
            boolean frameworks = !isTrue(aParameters, "noFrameworks");
            while (application != null && seen.add(aThread.getDatabase().getHandle(application))) {
                ClipboardProperty list = application.getProperty("pyRuleSetList");
                for (int i = 1; i <= list.size(); i++) {
                    ruleSets.add(list.getStringValue(i));
                }
                String builtOn = application.getString("pyDependsOnName");
                if (!frameworks || builtOn.isEmpty()) {
                    break;
                }
                ClipboardPage keys = aThread.createPage("Rule-Application", "");
                keys.putString("pyProductName", builtOn);
                keys.putString("pyProductVersion", application.getString("pyDependsOnVersion"));
                application = aThread.getDatabase().open(keys, false);
            }
            ((EngineAuthorization) aThread.getAuthorization()).switchRuleSetList(ruleSets);
            return "RuleSets " + String.join(",", ruleSets);
        } catch (DatabaseException e) {
            throw new PRRuntimeException(e);
        }
    }

    /** The application of the name and version in pyApplicationsToCreate of a configuration page on the thread's stack, or null. */
    private static ClipboardPage preparedApplication(PRThread aThread, String aName, String aVersion) {
        for (ClipboardPage page : ((EngineThread) aThread).getStepPages()) {
            ClipboardProperty queue = page == null ? null : page.getIfPresent("pyApplicationGenerator.pyApplicationsToCreate");
            java.util.List<ClipboardPage> found = queue == null ? java.util.List.of()
                    : pagesWhere(queue, aEntry -> aName.equals(aEntry.getString("pyProductName")) && aVersion.equals(aEntry.getString("pyProductVersion")));
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    /** Adds RuleSet:Version to the version's prerequisites (pyRequiresRuleSetVersion), at the index or at the end (-1). */
    private static String prerequisite(ClipboardPage aVersion, ParameterPage aParameters, int aIndex) {
        String entry = aParameters.getString("RuleSet") + ":" + aParameters.getString("Version");
        ClipboardProperty list = aVersion.getProperty("pyRequiresRuleSetVersion");
        for (int i = 1; i <= list.size(); i++) {
            if (list.getStringValue(i).startsWith(aParameters.getString("RuleSet") + ":")) {
                return "Already requires " + list.getStringValue(i);
            }
        }
        if (aIndex < 1 || aIndex > list.size()) {
            list.add(entry);
        } else {
            list.add(aIndex, entry);
        }
        return "Requires " + entry;
    }

    /** The class's own pyDefault model (a page that has just taken its class). */
    private static void applyClassModel(PRThread aThread, ClipboardPage aPage, ParameterPage aParameters, String aClassName) {
        if (aThread instanceof EngineThread) {
            ((EngineThread) aThread).getActivities().applyModel(aClassName, "pyDefault", aThread, aPage, aParameters);
        }
    }
}
