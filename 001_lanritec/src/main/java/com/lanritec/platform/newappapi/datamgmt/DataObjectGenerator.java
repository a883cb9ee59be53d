/*
 * Turns a candidate data object and its system of record into generated rules by driving a
 * DataObjectBuilder through a fixed sequence of steps. This class supplies the builder with the
 * PegaAPI, the factory, the RuleUtility and two cleanup lists. When the system of record carries
 * non-blank OpenAPI content, the document is parsed and a base URL is derived before the build;
 * otherwise the build takes a linked-fields branch. Any RecordAPIException, RuntimeException or
 * JsonProcessingException triggers a rollback, table drops and rule deletions driven by those
 * lists, and is then logged rather than rethrown. The lists are instance fields replaced on every
 * call, so concurrent calls on one instance would overwrite each other's lists.
 */
package com.lanritec.platform.newappapi.datamgmt;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.database.PegaDatabase;
import com.lanritec.pegarules.priv.database.schema.PegaSchemaBuilder;
import com.lanritec.pegarules.priv.newapplication.datamgmt.IDataObjectGenerator;
import com.lanritec.pegarules.priv.newapplication.datamgmt.IRuleGenFactory;
import com.lanritec.pegarules.priv.newapplication.datamgmt.exception.RecordAPIException;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateDataObject;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.CandidateSystemOfRecord;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.datamgmt.utils.OASUtils;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class DataObjectGenerator implements IDataObjectGenerator {
    private static final LogHelper logger = new LogHelper(DataObjectGenerator.class);
    public static final String GUID = "pyGUID";
    public static final String RESPONSE_LITERAL = "_Response_";
    public static final String REQUEST_LITERAL = "_Request_";
    public static final String PY_RULE_NAME = "pyRuleName";
    public static final String PZ_INS_KEY = "pzInsKey";
    /**
     * Handles that deleteDataRulesAndApplicationSettings removes on failure; replaced with a new
     * empty list at the start of each generate call.
     */
    private List<String> rulesToDelete;
    /**
     * Class names whose tables deleteTables drops on failure; reset together with rulesToDelete.
     */
    private List<String> tablesToDelete;

    private final IRuleGenFactory ruleGenFactory;
    private final RuleUtility ruleUtility;
    /**
     * Invoked on each generate call rather than at construction, so the PRThread used is the one
     * current when generation runs.
     */
    private final Supplier<PRThread> prThreadSupplier;

    public DataObjectGenerator(IRuleGenFactory ruleGenFactory,
                               RuleUtility ruleUtility,
                               Supplier<PRThread> prThreadSupplier) {

        this.ruleGenFactory = ruleGenFactory;
        this.ruleUtility = ruleUtility;
        this.prThreadSupplier = prThreadSupplier;
    }

    @Override
    public void generateExternalDataObjectsFromBlueprint(CandidateDataObject candidateDataObject,
                                                         CandidateSystemOfRecord candidateSystemOfRecord,
                                                         RecordAPIConfiguration recordAPIConfiguration) {

        // The cast and the list resets happen before the try, so a failure at this point escapes
        // without any cleanup.
        PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();
        rulesToDelete = new ArrayList<>();
        tablesToDelete = new ArrayList<>();
        try {
            // If any one of the three is blank, RecordAPIException is thrown before anything is
            // built, so the catch runs with both lists empty and only the rollback has any effect.
            if(Stream.of(recordAPIConfiguration.getRuleSetName(), recordAPIConfiguration.getRuleSetVersion(),
                    recordAPIConfiguration.getBranchID()).anyMatch(StringUtils::isBlank)){
                throw new RecordAPIException("RuleSetName, RuleSetVersion, and BranchID are mandatory fields in RecordAPIConfiguration");
            }

            // The builder receives the same list objects as the fields, so whatever they hold when
            // an exception arrives is exactly what the catch blocks clean up.
            DataObjectBuilder dataObjectBuilder = DataObjectBuilder.create().withCandidateDataObject(candidateDataObject)
                    .withCandidateSystemOfRecord(candidateSystemOfRecord).withRecordAPIConfiguration(recordAPIConfiguration)
                    .withPegaAPI(pegaAPI).withRuleGenFactory(ruleGenFactory).withRuleUtility(ruleUtility)
                    .withRulesToDelete(rulesToDelete).withTablesToDelete(tablesToDelete);

            // Chosen by whether swagger content is non-blank; it decides which steps run between
            // the two chains.
            boolean isSwaggerFlow = false;
            if(StringUtils.isNotBlank(candidateSystemOfRecord.getSwaggerContent())){
                isSwaggerFlow = true;
                OpenAPI openAPI = OASUtils.getOpenAPI(candidateSystemOfRecord.getSwaggerContent());
                // A null parse result becomes a PRRuntimeException, which the RuntimeException
                // catch handles like any other failure.
                if(openAPI == null){
                    throw new PRRuntimeException("Encountered an exception while parsing Open API Specification");
                }
                // The base URL is derived from both the system of record and the parsed document,
                // then set on the builder along with the OpenAPI model.
                String baseURL = OASUtils.getBaseURLForDataObject(candidateSystemOfRecord, openAPI);
                dataObjectBuilder.withOpenAPI(openAPI).withBaseURL(baseURL);
            }

            // These steps run in this order on both paths; each returns the builder so the chain
            // continues, and an exception at any step stops all later steps.
            dataObjectBuilder.createIntegrationSystem().createDataAndIntClasses().createDataObjectWithAppAssociation().createPropertiesFromCandidateFields()
                    .updateClassKeys().createTablesForSimulatedDPs().createReportDefinition();

            // The swagger path adds a category and a resource-path application setting, while the
            // other path calls setLinkedFields instead.
            if(isSwaggerFlow){
                dataObjectBuilder.createCategory().createResourcePathAppSetting();
            } else {
                dataObjectBuilder.setLinkedFields();
            }

            // Clears every instance of this declarative page after the integration system step and
            // before the second chain, so any later read of it is loaded again rather than taken
            // from an existing instance.
            pegaAPI.getDeclarativePageUtils().deleteAllInstancesOfDeclarativePage("D_pzIntegrationSystemList");
            // Linked fields are updated only after the branch above. The list and lookup data
            // pages are created before save options are added and before the views and default
            // data sources are set.
            dataObjectBuilder
                    .updateLinkedFields().validateLookUpandListEndpoints().createListDataPage().createLookUpDataPage()
                    .addSaveOptionsToLookUpDataPage().createListView()
                    .createAndUpdatePrimaryView().updateDefaultDataSourcesForDataObject();

        } catch (RecordAPIException recordAPIException){
            // Cleanup runs in this order: roll back pending database work, drop the recorded
            // tables, then delete the recorded rules. The exception is only logged, so the caller
            // sees a normal return.
            rollbackChanges(pegaAPI);
            deleteTables(pegaAPI);
            deleteDataRulesAndApplicationSettings(pegaAPI);
            logger.error("Failed to save the record", recordAPIException);
        }
        catch(RuntimeException | JsonProcessingException e){
            // The same cleanup applies to runtime and JSON-processing failures, including the
            // null-parse case above.
            rollbackChanges(pegaAPI);
            deleteTables(pegaAPI);
            deleteDataRulesAndApplicationSettings(pegaAPI);
            logger.error("Encountered an exception while generating records:" + e.getMessage(), e);
        }
    }

    /**
     * A rollback failure becomes a PRRuntimeException; raised from inside a catch block, it leaves
     * generate and skips the table and rule cleanup.
     */
    private void rollbackChanges(PegaAPI pegaAPI) {
        try {
            pegaAPI.getDatabase().rollback();
        } catch (DatabaseException dbe) {
            throw new PRRuntimeException("Encountered an exception while rolling back changes", dbe);
        }
    }

    /**
     * Drops each recorded class's table through a schema builder. The first DatabaseException is
     * logged and rethrown, which leaves later tables and all recorded rules in place.
     */
    private void deleteTables(PegaAPI pegaAPI){
        PegaDatabase db = (PegaDatabase) pegaAPI.getDatabase();
        for(String className : tablesToDelete) {
            try {
                // The string "CustomerData" is passed unchanged as the second argument for every
                // class.
                PegaSchemaBuilder tableSchemaBuilder = db.getSchemaBuilderForClass(className, "CustomerData");
                tableSchemaBuilder.dropTable();
                tableSchemaBuilder.applySchemaChanges();
            } catch (DatabaseException ex) {
                logger.error("Encountered an exception while deleting table for class " + className, ex);
                throw new PRRuntimeException("Encountered an exception while deleting table for class " + className, ex);
            }
        }
    }

    /**
     * Deletes each non-blank handle. Unlike deleteTables, a failed delete is only logged and the
     * loop moves on to the next handle.
     */
    private void deleteDataRulesAndApplicationSettings(PegaAPI pegaAPI){
        for(String handle : rulesToDelete){
            if(StringUtils.isNotBlank(handle)){
                try {
                    pegaAPI.getDatabase().delete(handle,false, false, false, null);
                } catch (DatabaseException e) {
                    logger.error("Couldn't delete the rule " + handle + " during cleanup" + e);
                }
            }
        }
    }

}
