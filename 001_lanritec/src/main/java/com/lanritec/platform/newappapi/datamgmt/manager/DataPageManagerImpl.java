package com.lanritec.platform.newappapi.datamgmt.manager;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.IRuleGenFactory;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ParameterType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.DataPageManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.LinkedFields;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.datamgmt.RuleUtility;
import com.lanritec.platform.newappapi.datamgmt.builder.datapage.DataPageBuilder;
import com.lanritec.platform.newappapi.datamgmt.builder.datapage.Scope;
import com.lanritec.platform.newappapi.datamgmt.builder.datapage.Structure;
import com.lanritec.platform.newappapi.datamgmt.builder.datapage.Type;
import com.lanritec.platform.newappapi.datamgmt.builder.datapage.save.ConnectorSaveOptionBuilder;
import com.lanritec.platform.newappapi.datamgmt.builder.datapage.save.DBDeleteOptionBuilder;
import com.lanritec.platform.newappapi.datamgmt.builder.datapage.save.DBPatchOptionBuilder;
import com.lanritec.platform.newappapi.datamgmt.builder.datapage.save.DBSaveOptionBuilder;
import com.lanritec.platform.newappapi.datamgmt.builder.datapage.source.LookUpSourceBuilder;
import com.lanritec.platform.newappapi.datamgmt.builder.datapage.source.RESTConnectorSourceBuilder;
import com.lanritec.platform.newappapi.datamgmt.builder.datapage.source.ReportDefinitionSourceBuilder;
import com.lanritec.platform.newappapi.datamgmt.builder.parameter.ParameterBuilder;
import com.lanritec.platform.newappapi.datamgmt.builder.parameter.ParameterCategory;
import com.lanritec.platform.newappapi.datamgmt.utils.ValidatorUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Implementation class of the DataPageManager interface.
 * <p>
 * This class provides methods for creating and updating data pages in the application.
 * It supports creation of simulated list and lookup data pages with REST connectors,
 * adding save options to existing data pages, and managing data source indexing.
 * </p>
 */
public class DataPageManagerImpl implements DataPageManager {

    private static final LogHelper logger = new LogHelper(DataPageManagerImpl.class);

    /**
     * Constant representing a false boolean value as a string.
     */
    private static final String FALSE = "false";

    /**
     * Constant representing a true boolean value as a string.
     */
    private static final String TRUE = "true";

    /**
     * Constant representing the label "Globally unique ID" used for GUID parameters.
     */
    public static final String GLOBALLY_UNIQUE_ID = "Globally unique ID";

    /**
     * Utility class for working with rule records.
     */
    private final RuleUtility ruleUtility;

    /**
     * Factory for creating rule generators.
     */
    private final IRuleGenFactory ruleManagerFactory;

    /**
     * Supply a PRThread instance for use in operations.
     *
     * <p>This field provides access to the current thread context needed
     * for operations that require thread-specific information.</p>
     */
    public final Supplier<PRThread> prThreadSupplier;

    /**
     * Constant string identifying the rule type for data pages.
     */
    private final String RULE_DECLARE_PAGES = "Rule-Declare-Pages";

    /**
     * Constructs a DataPageManagerImpl with the given components.
     *
     * @param prThreadSupplier   Supplier for PRThread objects
     * @param ruleUtility        Utility class for rule operations
     * @param ruleManagerFactory Factory for rule managers
     */
    public DataPageManagerImpl(Supplier<PRThread> prThreadSupplier, RuleUtility ruleUtility,
                               IRuleGenFactory ruleManagerFactory) {
        this.prThreadSupplier = prThreadSupplier;
        this.ruleUtility = ruleUtility;
        this.ruleManagerFactory = ruleManagerFactory;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation creates a DataPageBuilder with the specified parameters
     * and uses it to create a list data page with a report definition.
     * </p>
     */
    @Override
    public ClipboardPage createSimulatedListDataPageWithRD(String label, String appliesToClass, String reportDefinition,
                                                           String integrationSystemName,
                                                           RecordAPIConfiguration recordAPIConfiguration) {

        // Label and class are checked before any thread or record access, so a blank input fails
        // without side effects. Only the label is checked first, so when both are blank the label
        // message is the one reported.
        validateNameAndClass(label, appliesToClass);

        // The supplier is read on every call rather than cached, so the API belongs to the thread
        // that is current when the method runs.
        final PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();

        // The label and the name get a list marker so they stay apart from the lookup page for the
        // same label. For example, label Order gives "List Order", and a record ID of Order gives
        // D_OrderList.
        final String dataPageLabel = "List " + label;
        final String id = "D_" + ruleUtility.getRecordID(label, RULE_DECLARE_PAGES) + "List";
        // The disabled source is a REST connector source with nothing configured; the report
        // definition source below is the one marked simulated.
        final ClipboardPage disabledSource = new RESTConnectorSourceBuilder(pegaAPI).build();

        final ClipboardPage dataPageDefinition =
                new DataPageBuilder(pegaAPI).withName(id).withUsage("Auto generated by the system").withScope(
                        Scope.THREAD).withStructure(Structure.LIST).withType(Type.READONLY).withAppliesToClass(
                        appliesToClass).withLabel(dataPageLabel).withDescription(
                        "Auto generated by the system").withAutoGeneratedTrue().queryable(true).withSource(
                        new ReportDefinitionSourceBuilder(pegaAPI).simulated(TRUE).withDisabledSource(
                                disabledSource).withAppliesToClass(appliesToClass).withReportDefinition(
                                reportDefinition).withSystemName(integrationSystemName).build()).build();

        // The same page that was persisted is returned to the caller.
        ruleUtility.createRecord(dataPageDefinition, recordAPIConfiguration, true);
        return dataPageDefinition;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation creates a lookup data page (page structure) backed by a simulated lookup source.
     * A REST connector source builder is initialized with the information of the external system to
     * lookup the specified applies-to-class; this source is attached as the disabled source.
     * When linked fields are supplied, each one becomes a required data page parameter and a source
     * parameter binding; otherwise the supplied parameters are added and the parameter page is passed
     * to the source. Finally, the data page definition is built and the data page record is created.
     * </p>
     */
    @Override
    public ClipboardPage createLookUpDataPageWithRestConnector(String label, String appliesToClass,
                                                               String restConnector,
                                                               String appliesToClassOfConnector, String requestTransform
            , String responseTransform, Map<String, ParameterType> params, Map<String, Boolean> requiredParams,
                                                               String sor, List<LinkedFields> linkedFields,
                                                               RecordAPIConfiguration recordAPIConfiguration) {

        // Connector class and connector name are not validated here; both are upper-cased below,
        // so a null in either throws NullPointerException.
        final PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();

        // The opener key is the upper-cased connector class, "!", then the upper-cased connector
        // name. For example, Data-Order and GetOrder give DATA-ORDER!GETORDER.
        final RESTConnectorSourceBuilder disabledRESTSource = new RESTConnectorSourceBuilder(pegaAPI).withMethod(
                        RESTConnectorSourceBuilder.Method.GET).withAppliesToClass(appliesToClass,
                        appliesToClassOfConnector).withRESTConnector(restConnector).withRuleOpenerKey(
                        appliesToClassOfConnector.toUpperCase() + "!" + restConnector.toUpperCase()).withRequestDataTransform(
                        requestTransform).withResponseDataTransform(responseTransform);

        LookUpSourceBuilder simulatedSource =
                new LookUpSourceBuilder(pegaAPI).withLookUpClass(appliesToClass).executeOnDataPage(
                        TRUE).simulated(
                        TRUE).withSystemName(sor);

        final DataPageBuilder dataPageBuilder = new DataPageBuilder(pegaAPI).withName(
                        "D_" + ruleUtility.getRecordID(label, RULE_DECLARE_PAGES)).withScope(Scope.THREAD)
                .withStructure(Structure.PAGE).withType(Type.READONLY).withAppliesToClass(
                        appliesToClass).withLabel(label).withDescription("Generated by autopilot chat interface").withAutoGeneratedTrue();
        // With linked fields present, params and requiredParams are ignored. Each linked field
        // becomes a required IN parameter and is bound on the source to Param.<name>.
        if (linkedFields != null && !linkedFields.isEmpty()) {
            dataPageBuilder.withAlternateKeyStorage(TRUE);
            for (LinkedFields linkedField : linkedFields) {
                // A null field type falls back to STRING. Any other type is upper-cased before
                // ParameterType.fromString, so a type like "integer" is read as "INTEGER".
                dataPageBuilder.withParams(new ParameterBuilder(pegaAPI).withName(
                                linkedField.getParametersParamName()).withType(
                                ParameterType.fromString(linkedField.getType() !=
                                        null ? linkedField.getType().toUpperCase(java.util.Locale.ROOT) : "STRING")).withLinkedField(
                                linkedField.getAltKeyStorageField()).withParamCategory(
                                ParameterCategory.IN).required().build());
                simulatedSource.withSourceParams(linkedField.getAltKeyStorageField(),
                        "Param." + linkedField.getParametersParamName());
            }

        }
        else {
            // A null or empty linked-field list takes this branch. Here the whole parameter page
            // is passed to the source instead of per-field bindings.
            dataPageBuilder.withDataPageParams(params, requiredParams);
            simulatedSource = simulatedSource.withPassingParameterPagetoSource(TRUE);
        }


        // Order matters: the disabled REST source must be built before the simulated source is
        // built, and that source must be built before the data page.
        final ClipboardPage disabledSourcePage = disabledRESTSource.build();
        simulatedSource.withDisabledSource(disabledSourcePage);
        final ClipboardPage sourcePage = simulatedSource.build();
        dataPageBuilder.withSource(sourcePage);
        final ClipboardPage dataPage = dataPageBuilder.build();

        ruleUtility.createRecord(dataPage, recordAPIConfiguration, true);
        return dataPage;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation adds a save option to an existing data page that uses a REST connector.
     * It opens the specified data page, extracts the necessary information, creates a save option
     * with the REST connector, and updates the data page.
     * </p>
     */
    @Override
    public ClipboardPage addSaveOptionToLookUpDataPageWithRestConnector(String dataPageName, String method,
                                                                        String saveOptionRESTConnector,
                                                                        String saveOptionClassName,
                                                                        String requestTransform,
                                                                        String responseTransform,
                                                                        Map<String, Boolean> params,
                                                                        RecordAPIConfiguration recordAPIConfiguration) {
        // The method must be non-null because it is dereferenced before any validation. DELETE is
        // matched ignoring case and is the only method that does not require a response transform.
        if (method.equalsIgnoreCase("DELETE")) {
            ValidatorUtils.validateNotNullOrEmpty("addSaveOptionToLookUpDataPageWithRestConnector",
                    new Object[]{dataPageName, saveOptionRESTConnector, saveOptionClassName});
        }
        else {
            ValidatorUtils.validateNotNullOrEmpty("addSaveOptionToLookUpDataPageWithRestConnector",
                    new Object[]{dataPageName, saveOptionRESTConnector, saveOptionClassName, responseTransform});
        }

        final PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();

        // Only pyPageName is set on the key page before opening, so the data page is looked up by
        // name alone.
        ClipboardPage dataPageDefinition = pegaAPI.createPage(RULE_DECLARE_PAGES, "");
        dataPageDefinition.putString("pyPageName", dataPageName);

        try {
            // The opened page replaces the key page, so the class and structure read below come
            // from the stored data page.
            dataPageDefinition = pegaAPI.getDatabase().open(dataPageDefinition, false);
        } catch (DatabaseException e) {
            // The checked DatabaseException is wrapped in a runtime exception, so a missing or
            // unreadable data page ends the call before anything is built.
            throw new PRRuntimeException("Unable to Open lookup data page for adding save plan: " + e.getMessage(), e);
        }

        String dataClassName = dataPageDefinition.getString("pyClassName");
        String dataPageStructure = dataPageDefinition.getString("pyStructure");
        // Like the DELETE check above, this mapping ignores case; see
        // evaluateWhenRuleForSaveOption.
        String whenRule = evaluateWhenRuleForSaveOption(method);

        final ClipboardPage saveOption = new ConnectorSaveOptionBuilder(pegaAPI).withConnectorSaveOption()
                .withRequestDT(requestTransform).withResponseDT(responseTransform).withRESTMethod(method)
                .withDataClassName(dataClassName).withIntClassName(saveOptionClassName)
                .withWhen(whenRule).withRESTConnector(saveOptionRESTConnector)
                .withConnectorRuleOpener(saveOptionRESTConnector, saveOptionClassName).withConnectorParameters(params)
                .withDataPageStructure(dataPageStructure).build();

        // The save option is added to a builder seeded from the opened definition.
        dataPageDefinition =
                new DataPageBuilder(pegaAPI).fromDefinition(dataPageDefinition).withSaveOption(saveOption).build();

        // This removes entries from the caller's params map itself. It runs after the save option
        // has been built with the full map.
        Map<String, Boolean> dpParams = getDataPageParams(dataPageDefinition, params);
        Map<String, ParameterType> dpParamsWithType = createDPParamMapWithType(dpParams);
        // The definition is rebuilt a second time only when some connector parameters are not yet
        // on the data page. Every added parameter is typed STRING, and its required flag comes
        // from the map.
        if (dpParams.size() > 0) {
            dataPageDefinition = new DataPageBuilder(pegaAPI).fromDefinition(dataPageDefinition).withDataPageParams(
                    dpParamsWithType, dpParams).build();
        }

        // The record already exists, so it is updated rather than created.
        ruleUtility.updateRecord(dataPageDefinition, recordAPIConfiguration, true);
        return dataPageDefinition;
    }

    /**
     * Creates a map of data page parameters with their types.
     * <p>
     * This method converts a map of parameter names and their required flags
     * into a map with parameter names and their corresponding parameter types.
     * </p>
     *
     * @param dpParams Map of parameter names and their required flags
     * @return Map of parameter names and their corresponding parameter types
     */
    private Map<String, ParameterType> createDPParamMapWithType(Map<String, Boolean> dpParams) {
        // Every parameter is typed STRING whatever its name. The required flags are not used here
        // and are passed alongside by the caller.
        Map<String, ParameterType> dpParam = new HashMap<>();
        for (Map.Entry<String, Boolean> entry : dpParams.entrySet()) {
            dpParam.put(entry.getKey(), ParameterType.STRING);
        }
        return dpParam;
    }

    /**
     * Removes from the connector parameters those already defined on the data page.
     * <p>
     * This method walks the parameters of the data page definition and removes each one
     * from the given connector parameter map, which is modified in place and returned.
     * </p>
     *
     * @param dataPageDefinition The data page definition
     * @param connectorParams Map of connector parameter names and their required flags
     * @return The connector parameters that are not yet defined on the data page
     */
    private Map<String, Boolean> getDataPageParams(ClipboardPage dataPageDefinition,
                                                   Map<String, Boolean> connectorParams) {
        // The parameter list of the opened definition is walked, and each name found in it is
        // dropped from the connector map.
        ClipboardProperty dataPageParams = dataPageDefinition.getProperty("pyParameters");
        // Indexes run from 1 to size inclusive because clipboard page lists are one-based.
        for (int i = 1; i <= dataPageParams.size(); i++) {
            final ClipboardPage param = dataPageParams.getPageValue(i);
            if (connectorParams.containsKey(param.getString("pyParametersParamName"))) {
                connectorParams.remove(param.getString("pyParametersParamName"));
            }
        }
        // The returned map is the same instance that was passed in, now holding only names the
        // data page does not define.
        return connectorParams;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation adds a default save option to an existing data page using a connector.
     * It opens the specified data page, extracts the necessary information, creates a default
     * save option with the connector, and updates the data page.
     * </p>
     */
    @Override
    public ClipboardPage addDefaultSaveOptionToLookUpDPWithConnector(String dataPageName, String classLabel,
                                                                     RecordAPIConfiguration recordAPIConfiguration) {
        // Neither argument is validated here, and classLabel is not used by this method.
        final PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();
        ClipboardPage dataPageDefinition = pegaAPI.createPage(RULE_DECLARE_PAGES, "");
        dataPageDefinition.putString("pyPageName", dataPageName);

        try {
            // Any DatabaseException is rethrown as a PRRuntimeException with the same message used
            // when adding a REST save option.
            dataPageDefinition = pegaAPI.getDatabase().open(dataPageDefinition, false);
        } catch (DatabaseException e) {
            throw new PRRuntimeException("Unable to Open lookup data page for adding save plan: " + e.getMessage(), e);
        }

        String dataClassName = dataPageDefinition.getString("pyClassName");
        String dataPageStructure = dataPageDefinition.getString("pyStructure");

        // The default save option runs the AddRecord activity under the ContainsPega when rule,
        // with no connector, transforms or parameters.
        ClipboardPage saveOption = new ConnectorSaveOptionBuilder(pegaAPI)
                .withActivitySaveOptions("AddRecord")
                .withDataClassName(dataClassName)
                .withWhen("ContainsPega")
                .withDataPageStructure(dataPageStructure)
                .build();
        dataPageDefinition = new DataPageBuilder(pegaAPI)
                .fromDefinition(dataPageDefinition)
                .withSaveOption(saveOption)
                .build();

        ruleUtility.updateRecord(dataPageDefinition, recordAPIConfiguration, true);
        return dataPageDefinition;
    }


    /**
     * {@inheritDoc}
     * <p>
     * This implementation creates a list data page (DataPage Type List) backed by a simulated
     * report definition source. A REST connector source builder is initialized with the information
     * of the external system to lookup the specified applies-to-class and attached as the disabled source.
     * The data page is queryable, thread scoped and read-only, and takes the supplied parameters.
     * Finally, the data page definition is built and the data page record is created.
     * </p>
     */
    @Override
    public ClipboardPage createListDataPageWithRestConnector(String label, String appliesToClass, String restConnector,
                                                             String appliesToClassOfConnector, String requestTransform
            , String responseTransform, Map<String, ParameterType> params, Map<String, Boolean> requiredParams,
                                                             String sor, String rdName,
                                                             RecordAPIConfiguration recordAPIConfiguration) {

        // Like the lookup variant, this takes no label or class validation. A null connector class
        // or connector name throws when it is upper-cased.
        final PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();

        final ClipboardPage disabledSource = new RESTConnectorSourceBuilder(pegaAPI).withMethod(
                        RESTConnectorSourceBuilder.Method.GET).withAppliesToClass(appliesToClass,
                        appliesToClassOfConnector).withRESTConnector(restConnector).withRuleOpenerKey(
                        appliesToClassOfConnector.toUpperCase() + "!" + restConnector.toUpperCase()).withRequestDataTransform(
                        requestTransform).withResponseDataTransform(responseTransform).build();

        // The report definition source is the simulated one, and the configured REST connector
        // source is attached only as its disabled source.
        final ClipboardPage source = new ReportDefinitionSourceBuilder(pegaAPI).withAppliesToClass(
                        appliesToClass).withReportDefinition(rdName).simulated(TRUE).withSystemName(
                        sor).withDisabledSource(disabledSource).build();

        // The name has no suffix, unlike D_<id>List from createSimulatedListDataPageWithRD.
        // Parameters and their required flags are passed through as given.
        final ClipboardPage dataPageDefinition =
                new DataPageBuilder(pegaAPI).withName("D_" + ruleUtility.getRecordID(label, RULE_DECLARE_PAGES)).
                        withScope(
                                Scope.THREAD).withStructure(Structure.LIST).withType(Type.READONLY).withAppliesToClass(
                                appliesToClass).withLabel(label).withDataPageParams(params,
                                requiredParams).withDescription("Generated by autopilot chat interface").queryable(
                                true).withAutoGeneratedTrue().withSource(source).build();

        ruleUtility.createRecord(dataPageDefinition, recordAPIConfiguration, true);
        return dataPageDefinition;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation creates a simulated lookup data page that extracts the most recent record
     * corresponding to a unique ID parameter.
     * </p>
     */
    @Override
    public ClipboardPage createSimulatedLookUpDataPage(String label, String appliesToClass, String integrationSystem,
                                                       RecordAPIConfiguration recordAPIConfiguration) {

        validateNameAndClass(label, appliesToClass);

        // This uses the same naming scheme as createLookUpDataPageWithRestConnector, with no
        // suffix.
        final String id = "D_" + ruleUtility.getRecordID(label, RULE_DECLARE_PAGES);

        final PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();

        final ClipboardPage disabledSource = new RESTConnectorSourceBuilder(pegaAPI).build();

        // The single required parameter is named and linked as .pyGUID, with alternate key storage
        // on, so the page is keyed by GUID. The source's response transform is
        // pzGetMostRecentRecord.
        final ClipboardPage dataPageDefinition = new DataPageBuilder(pegaAPI).withName(id).withLabel(
                        label).withDescription("Auto generated by the system").withUsage(
                        "Auto generated by the system").withScope(Scope.THREAD).withStructure(
                        Structure.PAGE).withType(Type.READONLY).withAppliesToClass(
                        appliesToClass).withAlternateKeyStorage(TRUE).withAutoGeneratedTrue().withParams(
                        new ParameterBuilder(pegaAPI).withName(".pyGUID").withDescription(GLOBALLY_UNIQUE_ID).withType(
                                        ParameterType.STRING).withParamCategory(ParameterCategory.IN).required()
                                .withSmartPromptType(appliesToClass).withLinkedField(".pyGUID").build()).withSource(
                        new LookUpSourceBuilder(pegaAPI).simulated(TRUE).withDisabledSource(
                                        disabledSource).withResponseDataTransform("pzGetMostRecentRecord").withLookUpClass(
                                        appliesToClass).withSystemName(integrationSystem).executeOnDataPage(
                                        TRUE).runDTOnError(TRUE).build()).build();

        ruleUtility.createRecord(dataPageDefinition, recordAPIConfiguration, true);

        return dataPageDefinition;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation opens the specified data page, runs the UpgradeOnOpen activity on the data page,
     * and deletes all instances of the D_pzDisplayAppDataTypeList declarative page.
     * </p>
     */
    @Override
    public ClipboardPage updateDataSourceIndexForDataPage(ClipboardPage dataPageDefinition) {
        final PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();
        ClipboardPage loadedPageDefinition;
        try {
            loadedPageDefinition = pegaAPI.getDatabase().open(dataPageDefinition, false);

            // A null result from open keeps the caller's definition, so the activity still runs on
            // the page that was passed in.
            if (loadedPageDefinition != null) {
                dataPageDefinition = loadedPageDefinition;
            }
        } catch (DatabaseException e) {
            // The message is built from the caller's page, which is never reassigned when open
            // throws.
            throw new PRRuntimeException(
                    "Unable to Open " + " data page : " + dataPageDefinition.get("pyPageName") + " " + e.getMessage(),
                    e);
        }
        // UpgradeOnOpen runs on the loaded definition with an empty parameter page.
        ParameterPage params = new ParameterPage();
        HashStringMap activityKeys = new HashStringMap();
        activityKeys.putString("pyActivityName", "UpgradeOnOpen");
        activityKeys.putString("pyClassName", RULE_DECLARE_PAGES);
        pegaAPI.doActivity(activityKeys, dataPageDefinition, params);
        // Clearing every instance of this declarative page makes its next reference load it again,
        // after the upgrade above.
        pegaAPI.getDeclarativePageUtils().deleteAllInstancesOfDeclarativePage("D_pzDisplayAppDataTypeList");
        return dataPageDefinition;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation creates a default simulated savable data page. The data page is set up
     * with save options for delete, patch, and default save operations.
     * </p>
     */
    @Override
    public ClipboardPage createDefaultSimulatedSavableDataPage(String label, String appliesToClass,
                                                               String integrationSystemName,
                                                               List<LinkedFields> linkedFields,
                                                               RecordAPIConfiguration recordAPIConfiguration) {

        validateNameAndClass(label, appliesToClass);
        // For example, label Order gives "Savable Order" and D_<id>Savable. The suffix keeps this
        // name apart from the lookup and list pages for the same label.
        String dataPageLabel = "Savable " + label;
        final String id = "D_" + ruleUtility.getRecordID(label, RULE_DECLARE_PAGES) + "Savable";
        final PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();
        // Here the GUID parameter and linked field have no leading dot, unlike the .pyGUID used in
        // createSimulatedLookUpDataPage.
        final String GUID = "pyGUID";

        final ClipboardPage disabledSource = new RESTConnectorSourceBuilder(pegaAPI).build();
        // Save options are added in this order: delete under pyIsDelete, patch under pyIsPatch,
        // then the unconditional save under Always, all against appliesToClass. Alternate key
        // storage is always on here, whichever parameter branch runs below.
        DataPageBuilder dataPageBuilder = new DataPageBuilder(pegaAPI)
                .withName(id)
                .withLabel(dataPageLabel)
                .withDescription("Auto generated by the system")
                .withUsage("Auto generated by the system")
                .withScope(Scope.THREAD)
                .withStructure(Structure.PAGE)
                .withType(Type.SAVABLE)
                .withAppliesToClass(appliesToClass)
                .keepOneCopy(TRUE)
                .withAlternateKeyStorage(TRUE)
                .withAutoGeneratedTrue()
                .withSource(new LookUpSourceBuilder(pegaAPI)
                        .withLookUpClass(appliesToClass)
                        .simulated(TRUE)
                        .withDisabledSource(disabledSource)
                        .withPassingParameterPagetoSource(TRUE)
                        .withSystemName(integrationSystemName)
                        .build())
                .withSaveOption(new DBDeleteOptionBuilder(pegaAPI)
                        .withWhen("pyIsDelete")
                        .withSaveClassName(appliesToClass)
                        .build())
                .withSaveOption(new DBPatchOptionBuilder(pegaAPI)
                        .withWhen("pyIsPatch")
                        .withSaveClassName(appliesToClass)
                        .build())
                .withSaveOption(new DBSaveOptionBuilder(pegaAPI)
                        .withWhen("Always")
                        .withSaveClassName(appliesToClass)
                        .build());

        // Linked fields replace the GUID parameter entirely. No source parameter bindings are
        // added, because the source already receives the whole parameter page.
        if (linkedFields != null && !linkedFields.isEmpty()) {
            for (LinkedFields linkedField : linkedFields) {
                dataPageBuilder.withParams(new ParameterBuilder(pegaAPI)
                        .withName(linkedField.getParametersParamName())
                        .withType(ParameterType.fromString(linkedField.getType() != null
                                ? linkedField.getType().toUpperCase(java.util.Locale.ROOT) : "STRING"))
                        .withLinkedField(linkedField.getAltKeyStorageField())
                        .withParamCategory(ParameterCategory.IN)
                        .required()
                        .build());
            }
        }
        else {
            // This branch is used only when no linked fields are supplied. It makes pyGUID the
            // single required key.
            dataPageBuilder = dataPageBuilder.withParams(new ParameterBuilder(pegaAPI)
                    .withName(GUID)
                    .withDescription(GLOBALLY_UNIQUE_ID)
                    .withType(ParameterType.STRING)
                    .withParamCategory(ParameterCategory.IN)
                    .required()
                    .withSmartPromptType(appliesToClass)
                    .withLinkedField(GUID)
                    .build());
        }
        final ClipboardPage dataPageDefinition = dataPageBuilder.build();
        ruleUtility.createRecord(dataPageDefinition, recordAPIConfiguration, true);
        return dataPageDefinition;
    }

    /**
     * Validates that the label and class name are not blank.
     * <p>
     * This method checks if both the label and class name parameters are non-blank.
     * If either is blank, an IllegalArgumentException is thrown.
     * </p>
     *
     * @param label     The label to validate
     * @param className The class name to validate
     * @throws IllegalArgumentException If the label or class name is blank
     */
    private static void validateNameAndClass(String label, String className) {
        if (StringUtils.isBlank(label)) {
            throw new IllegalArgumentException("Label cannot be blank");
        }
        validateClassName(className);
    }

    /**
     * Validates that the class name is not blank.
     * <p>
     * This method checks if the class name parameter is non-blank.
     * If it is blank, an IllegalArgumentException is thrown.
     * </p>
     *
     * @param className The class name to validate
     * @throws IllegalArgumentException If the class name is blank
     */
    private static void validateClassName(String className) {
        if (StringUtils.isBlank(className)) {
            throw new IllegalArgumentException("class name cannot be blank");
        }
    }

    /**
     * Evaluates the "When" rule for save options based on the HTTP method.
     * <p>
     * This method maps HTTP methods to their corresponding "When" rule conditions
     * for save options.
     * </p>
     *
     * @param method The HTTP method (e.g., "POST", "PUT", "PATCH", "DELETE")
     * @return The corresponding "When" rule condition as a string
     */
    private static String evaluateWhenRuleForSaveOption(String method) {
        // Matching ignores case. Any value that is not one of the mapped names yields Always.
        switch (method.toUpperCase(java.util.Locale.ROOT)) {
            case "POST":
                return "pyIsPost";
            case "PUT":
                return "pyIsPut";
            case "PATCH":
                return "pyIsPatch";
            case "DELETE":
                return "pyIsDelete";
            default:
                return "Always";
        }
    }
}
