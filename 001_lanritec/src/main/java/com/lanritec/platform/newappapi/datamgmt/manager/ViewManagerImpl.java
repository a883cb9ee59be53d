/*
 * Creates and updates UI view rules for a class through the Pega API, which is fetched from the
 * thread supplier on every call. initializePrimaryFieldsView opens the class definition and runs
 * the pxInitializePrimaryFields activity with the ruleset, version and branch from the
 * configuration. The two update methods open the class's pyPrimaryFields view and append one entry
 * per scalar field to its metadata. They then pass the rebuilt view JSON to the rule utility to
 * publish. createDefaultListView gets the UI pages class from the rule utility and runs
 * pxGenerateListView with a list-view template. Calls share no state beyond the two injected
 * collaborators.
 */
package com.lanritec.platform.newappapi.datamgmt.manager;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ScalarPropertyType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.exception.RecordAPIException;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.ViewManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.datamgmt.RuleUtility;

import java.util.List;
import java.util.function.Supplier;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ViewManagerImpl implements ViewManager {

    /**
     * The thread is resolved on each call rather than at construction, so each call works against
     * whichever PRThread the supplier returns at that moment.
     */
    private final Supplier<PRThread> prThreadSupplier;
    private final RuleUtility ruleUtility;

    public ViewManagerImpl(Supplier<PRThread> prThreadSupplier, RuleUtility ruleUtility) {
        this.prThreadSupplier = prThreadSupplier;
        this.ruleUtility = ruleUtility;
    }

    /**
     * Initialization of view for primary fields
     *
     * @param className Class name of rule
     * @param recordAPIConfiguration config
     */
    @Override
    public void initializePrimaryFieldsView(String className, RecordAPIConfiguration recordAPIConfiguration) {
        // Blank names are rejected before any page is created or any database access happens.
        validateClassName(className);
        PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();

        // The page starts as an empty Rule-Obj-Class page holding only its key, pyClassName. open
        // returns the stored instance, which replaces it, so the activity below runs on the real
        // class rule.
        ClipboardPage classDefinition = pegaAPI.createPage("Rule-Obj-Class", "");
        classDefinition.putString("pyClassName", className);
        try {
            classDefinition = pegaAPI.getDatabase().open(classDefinition, false);
        } catch (DatabaseException dbe) {
            // Database failures are wrapped in an unchecked PRRuntimeException, so callers see no
            // checked exception.
            throw new PRRuntimeException("Unable to open class definition for initializing primary fields view", dbe);
        }

        // The activity is looked up by name on Rule-Obj-Class and runs with the opened class
        // definition as its primary page.
        HashStringMap activityKeys = new HashStringMap();
        activityKeys.putString("pyActivityName", "pxInitializePrimaryFields");
        activityKeys.putString("pyClassName", "Rule-Obj-Class");
        ParameterPage parameterPage = new ParameterPage();
        // Commit plus the ruleset name, version and branch tell the activity where to save the
        // rule it creates. All three values come straight from the configuration.
        parameterPage.putParamValue("Commit", "true");
        parameterPage.putString("RuleSetName", recordAPIConfiguration.getRuleSetName());
        parameterPage.putString("RuleSetVersion", recordAPIConfiguration.getRuleSetVersion());
        parameterPage.putString("BranchID", recordAPIConfiguration.getBranchID());
        pegaAPI.doActivity(activityKeys, classDefinition, parameterPage);

        // The activity reports errors as messages on its primary page rather than by throwing.
        // They are therefore checked afterwards and raised as a RecordAPIException.
        if (classDefinition.hasMessages()) {
            throw new RecordAPIException(classDefinition.getMessagesAll());
        }
    }

    /**
     * Update primary fields view metadata with all the fields passed
     *
     * Only scalar fields are added; all other field types are filtered out
     *
     * @param className Class name of view to be updated
     * @param fields List of fields
     */
    @Override
    @SuppressWarnings("unchecked")
    public void updatePrimaryFieldsView(String className, List<String> fields) {
        validateClassName(className);
        PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();

        // These three keys identify the view rule: class Rule-UI-View, applies-to class className,
        // rule name pyPrimaryFields.
        StringMap viewInfo = new HashStringMap();
        viewInfo.putString("pxObjClass", "Rule-UI-View");
        viewInfo.putString("pyClassName", className);
        viewInfo.putString("pyRuleName", "pyPrimaryFields");

        ClipboardPage viewPage;
        try {
            viewPage = pegaAPI.getDatabase().open(viewInfo, false);
        } catch (DatabaseException e) {
            throw new PRRuntimeException("Unable to open view page", e);
        }

        // pxViewMetadata holds the view definition as JSON text. The cast assumes the top level is
        // an object, and text that cannot be parsed becomes a PRRuntimeException.
        String viewMetadata = viewPage.getString("pxViewMetadata");
        JSONObject viewMetadataJSON;
        try {
            viewMetadataJSON = (JSONObject) new JSONParser().parse(viewMetadata);
        } catch (ParseException e) {
            throw new PRRuntimeException("Incorrect view metadata", e);
        }

        // The metadata must have the shape {"children":[{"children":[...]}]}. New fields go into
        // the inner list of the first top-level child, after any entries already there.
        JSONArray children = (JSONArray) viewMetadataJSON.get("children");
        JSONObject firstChild = (JSONObject) children.get(0);
        JSONArray childrenInner = (JSONArray) firstChild.get("children");

        // Only scalar properties remain after this filter, so page and list properties never reach
        // the view.
        fields = ruleUtility.filterNonScalarProperties(fields, className);
        for (String field : fields) {
            JSONObject fieldJSON = new JSONObject();
            // The dictionary's pyStringType is mapped to a view component type. A type with no
            // matching enum constant becomes TextInput.
            String stringType = pegaAPI.getDictionary().fromDefinition(className, field, "pyStringType");
            fieldJSON.put("type", getUIType(stringType));

            JSONObject config = new JSONObject();
            // The value binds the property and the label is its dictionary label. For a field
            // CustomerName, value becomes "@P .CustomerName".
            config.put("value", "@P ." + field);
            config.put("label", "@L " + pegaAPI.getDictionary().getPropertyLabel(className, field));
            fieldJSON.put("config", config);

            childrenInner.add(fieldJSON);
        }

        // This is the envelope publishView receives. The edited metadata is nested as a serialised
        // string, not as a JSON object, and isViewEditing is the string "true".
        JSONObject view = new JSONObject();
        view.put("isViewEditing", "true");
        view.put("viewName", "pyPrimaryFields");
        view.put("viewClass", className);
        view.put("viewLabel", "Primary fields");
        view.put("viewMetadata", viewMetadataJSON.toJSONString());

        ruleUtility.publishView(view.toJSONString());
    }

    /**
     * Method to UpdateView with the given primary fields, also setting the rule class in the view config
     *
     * @param className  String
     * @param fields     List of String
     */
    @Override
    public void updatePrimaryFieldsViewOAS(String className, List<String> fields) {
        // The steps match updatePrimaryFieldsView through the field loop. The only difference is
        // the top-level config edit before publishing.
        validateClassName(className);
        PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();

        StringMap viewInfo = new HashStringMap();
        viewInfo.putString("pxObjClass", "Rule-UI-View");
        viewInfo.putString("pyClassName", className);
        viewInfo.putString("pyRuleName", "pyPrimaryFields");

        ClipboardPage viewPage;
        try {
            viewPage = pegaAPI.getDatabase().open(viewInfo, false);
        } catch (DatabaseException e) {
            throw new PRRuntimeException("Unable to open view page", e);
        }

        String viewMetadata = viewPage.getString("pxViewMetadata");
        JSONObject viewMetadataJSON;
        try {
            viewMetadataJSON = (JSONObject) new JSONParser().parse(viewMetadata);
        } catch (ParseException e) {
            throw new PRRuntimeException("Incorrect view metadata", e);
        }

        JSONArray children = (JSONArray) viewMetadataJSON.get("children");
        JSONObject firstChild = (JSONObject) children.get(0);
        JSONArray childrenInner = (JSONArray) firstChild.get("children");

        fields = ruleUtility.filterNonScalarProperties(fields, className);
        for (String field : fields) {
            JSONObject fieldJSON = new JSONObject();
            String stringType = pegaAPI.getDictionary().fromDefinition(className, field, "pyStringType");
            fieldJSON.put("type", getUIType(stringType));

            JSONObject config = new JSONObject();
            config.put("value", "@P ." + field);
            config.put("label", "@L " + pegaAPI.getDictionary().getPropertyLabel(className, field));
            fieldJSON.put("config", config);

            childrenInner.add(fieldJSON);
        }

        // The metadata must have a top-level "config" object. Any localeReference is dropped and
        // ruleClass is set to the class being edited.
        JSONObject metadataConfig = (JSONObject) viewMetadataJSON.get("config");
        if (metadataConfig.containsKey("localeReference"))
            metadataConfig.remove("localeReference");
        metadataConfig.put("ruleClass", className);

        // This envelope has the same shape as the one in updatePrimaryFieldsView.
        JSONObject view = new JSONObject();
        view.put("isViewEditing", "true");
        view.put("viewName", "pyPrimaryFields");
        view.put("viewClass", className);
        view.put("viewLabel", "Primary fields");
        view.put("viewMetadata", viewMetadataJSON.toJSONString());

        ruleUtility.publishView(view.toJSONString());
    }

    /**
     *
     * Create list view with given label for the class, backed by the given data page
     */
    @Override
    public void createDefaultListView(String label, String className, String dpName) {
        PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();

        ClipboardPage viewPage = pegaAPI.createPage("Rule-UI-View", "");
        // The named page ReferenceListForView holds one PageList field whose single sub-field is
        // pyPrimaryFields. The activity finds it through the FieldsListPage parameter, so the page
        // name and that parameter must agree.
        ClipboardPage refListForView = pegaAPI.createPage("Embed-Fields", "ReferenceListForView");
        ClipboardProperty pyEmbeddedFields = refListForView.getProperty("pyEmbeddedFields");
        ClipboardPage embeddedFieldPage = pyEmbeddedFields.getPageValue(1);
        embeddedFieldPage.putString(".pyPropertyMode", "PageList");
        ClipboardProperty subFields = embeddedFieldPage.getProperty("pySubFields");
        ClipboardPage subfielditem = subFields.getPageValue(-1);
        subfielditem.putString("pyPropertyName", "pyPrimaryFields");
        subfielditem.putString("pyLabel", "Primary fields");

        // The rule name is the text after the last hyphen. "A-B-Order" gives "Order", and a name
        // without a hyphen is used whole because lastIndexOf returns -1.
        String viewID = className.substring(className.lastIndexOf('-') + 1);

        // The helper writes UIPagesClassName into parameterPage. The same parameter page is then
        // filled further and passed to the activity.
        ClipboardPage appPage = pegaAPI.createPage("Rule-Application", "");
        ParameterPage parameterPage = new ParameterPage();
        ruleUtility.createUIPagesClassFromApp(appPage, parameterPage );
        String uiPagesClassName = parameterPage.getString("UIPagesClassName");

        parameterPage.putParamValue("ClassName", uiPagesClassName);
        parameterPage.putParamValue("RuleName", viewID);


        parameterPage.putParamValue("Label", label);
        parameterPage.putParamValue("ReferenceList", dpName);
        parameterPage.putParamValue("FieldsListPage", "ReferenceListForView.pyEmbeddedFields");
        parameterPage.putParamValue("Type", "casetypelist");
        parameterPage.putParamValue("Template", "ListView");
        parameterPage.putParamValue("CaseTypeReference", className);
        parameterPage.putParamValue("Icon", "");
        // These six flags switch on the list-view features that the activity reads by name.
        parameterPage.putParamValue("personalization", 'S', true);
        parameterPage.putParamValue("grouping", 'S', true);
        parameterPage.putParamValue("globalSearch", 'S', true);
        parameterPage.putParamValue("reorderFields", 'S', true);
        parameterPage.putParamValue("expandGroups", 'S', true);
        parameterPage.putParamValue("toggleFieldVisibility", 'S', true);

        // pxGenerateListView is resolved on @baseclass and fills the empty viewPage. Errors come
        // back as page messages and are raised as PRRuntimeException.
        HashStringMap activityKeys = new HashStringMap();
        activityKeys.putString("pyActivityName", "pxGenerateListView");
        activityKeys.putString("pyClassName", "@baseclass");
        pegaAPI.doActivity(activityKeys, viewPage, parameterPage);
        if(viewPage.hasMessages()){
            throw new PRRuntimeException("Unable to create List View", viewPage.getMessagesAll());
        }
    }

    /**
     * Throws IllegalArgumentException when StringUtils.isBlank reports the name as blank.
     */
    private static void validateClassName(String className) {
        if (StringUtils.isBlank(className)) {
            throw new IllegalArgumentException("class name cannot be blank");
        }
    }

    /**
     * Returns the UI type for the given string type
     *
     * This is to differentiate type names used in dictionary with ui types used in views
     *
     * @param stringType string type
     */
    private static String getUIType(String stringType) {
        // Upper-casing with Locale.ROOT keeps the enum lookup independent of the default locale.
        // valueOf throws IllegalArgumentException for unknown names, which gives the fallback. A
        // null stringType fails at toUpperCase and is not caught here.
        try {
            return ScalarPropertyType.valueOf(stringType.toUpperCase(java.util.Locale.ROOT)).getUitype();
        } catch (IllegalArgumentException e) {
            return "TextInput";
        }
    }
}
