/*
 * Exposes property operations over the rules engine API taken from the current PRThread.
 * optimizeProperties checks each property against the dictionary and the database, then calls
 * optimizeProperty, which runs a base-class activity and turns page messages into a
 * RecordAPIException. The two create methods build a property-definition page with PropertyBuilder
 * and save it through RuleUtility. markAsRelevant and markAsPrimary pass parameter pages to engine
 * activities, and markAsPrimary checks the automation's error page afterwards. Every public method
 * gets the PegaAPI from the supplier at call time, and the shared validators reject blank class
 * names and labels before any engine call.
 */
package com.lanritec.platform.newappapi.datamgmt.manager;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.EmbeddedPropertyType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ScalarPropertyType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.exception.RecordAPIException;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.PropertyManager;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.RecordAPIConfiguration;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.datamgmt.RuleUtility;
import com.lanritec.platform.newappapi.datamgmt.builder.property.PropertyBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

/**
 * Implementation for the PropertyManager interface
 */
public class PropertyManagerImpl implements PropertyManager {
    private static final LogHelper logger = new LogHelper(PropertyManager.class);

    /**
     * Rule class used both when deriving a new property's record ID and as the RecordType
     * parameter in markAsRelevant.
     */
    private static final String PROPERTY_CLASS = "Rule-Obj-Property";
    /**
     * Class used for the scratch primary pages and for the activities that optimizeProperty and
     * markAsRelevant run.
     */
    private static final String BASE_CLASS = "@baseclass";

    /**
     * Read through get() at the start of each public method instead of being cached, so each call
     * uses the thread the supplier returns at that moment.
     */
    private final Supplier<PRThread> prThreadSupplier;
    private final RuleUtility ruleUtility;

    /**
     * Constructor for the class
     *
     * @param prThreadSupplier supplies the PRThread object
     * @param ruleUtility      class for utility methods
     */
    public PropertyManagerImpl(Supplier<PRThread> prThreadSupplier, RuleUtility ruleUtility) {
        this.prThreadSupplier = prThreadSupplier;
        this.ruleUtility = ruleUtility;
    }

    @Override
    public List<String> optimizeProperties(String appliesToClass, List<String> properties) {
        validateClassName(appliesToClass);

        // An empty list passes this check and returns an empty result without any engine call.
        if (null == properties) {
            throw new IllegalArgumentException("properties cannot be blank");
        }

        List<String> result = new ArrayList<>();
        PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();
        // The list is not de-duplicated, so a repeated name is checked and possibly optimized
        // again.
        for (String propertyName : properties) {
            ImmutablePropertyInfo proInfo = pegaAPI.getDictionary().getImmutablePropertyInfo(appliesToClass, propertyName);

            // Properties missing from the dictionary, or whose mode is not string, are skipped
            // with a warning and left out of the result.
            if (proInfo == null || !proInfo.isModeString()) {
                logger.warn("Skipping this property as it is not scalar: " + propertyName);
                continue;
            }

            try {
                // A property that already maps to a column is skipped, so the result lists only
                // properties this call optimized.
                if (null != pegaAPI.getDatabase().getColumnForProperty(appliesToClass, propertyName)) {
                    logger.warn("Skipping optimisation of this property as it already has a column: " + propertyName);
                    continue;
                }
            } catch (DatabaseException e) {
                logger.warn("Failed to check property column mapping for " + appliesToClass + ", " + propertyName, e);
            }

            // A RecordAPIException thrown here stops the loop. Properties optimized earlier stay
            // optimized, but the partial result list is never returned.
            optimizeProperty(appliesToClass, propertyName);
            result.add(propertyName);

        } //end propertyName loop

        return result;
    }

    @Override
    public void optimizeProperty(String className, String propertyName) {
        PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();
        // Both parameters are passed as type 'T' values named ClassName and PropertyName, which
        // the activity receives on its parameter page.
        ParameterPage parameterPage = new ParameterPage();
        parameterPage.putParamValue("ClassName", 'T', className);
        parameterPage.putParamValue("PropertyName", 'T', propertyName);
        HashStringMap activityKeys = new HashStringMap();
        activityKeys.putString("pyActivityName", "pxOptimizeTopLevelProperty");
        activityKeys.putString("pyClassName", BASE_CLASS);

        // A fresh, unnamed page serves as the activity's primary page, so any messages found on it
        // afterwards come from this run only.
        ClipboardPage cp = pegaAPI.createPage(BASE_CLASS, "");
        pegaAPI.doActivity(activityKeys, cp, parameterPage);

        // Activity problems show up as messages on the primary page rather than as an exception,
        // so they are turned into a RecordAPIException here.
        if (cp.hasMessages()) {
            throw new RecordAPIException(cp.getMessagesAll());
        }
    }

    @Override
    public ClipboardPage createScalarProperty(String label, String description, String appliesToClass, ScalarPropertyType type, RecordAPIConfiguration recordAPIConfiguration) {
        // The label must not be blank because it feeds both the label and the record ID that
        // RuleUtility derives for the property class.
        validateNameAndClass(label, appliesToClass);

        PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();
        ClipboardPage propertyDefinition = new PropertyBuilder(pegaAPI)
                .withLabel(label)
                .withName(ruleUtility.getRecordID(label, PROPERTY_CLASS))
                .withDescription(StringUtils.isBlank(description) ? "Auto generated by the system" : description)
                .withScalarType(type)
                .withAppliesToClass(appliesToClass)
                .build();

        // The page passed to createRecord is the same one returned to the caller.
        ruleUtility.createRecord(propertyDefinition, recordAPIConfiguration, true);

        return propertyDefinition;
    }

    @Override
    public ClipboardPage createEmbeddedProperty(String label, String appliesToClass, EmbeddedPropertyType structure, String embeddedClass, RecordAPIConfiguration recordAPIConfiguration) {
        validateNameAndClass(label, appliesToClass);
        // The embedded class is checked as well, because it becomes the embedded property's page
        // class.
        validateClassName(embeddedClass);

        PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();
        ClipboardPage propertyDefinition = new PropertyBuilder(pegaAPI)
                .withLabel(label)
                .withName(ruleUtility.getRecordID(label, PROPERTY_CLASS))
                .withDescription("Auto generated by the system")
                .withAppliesToClass(appliesToClass)
                .withEmbeddedType(structure)
                .withEmbeddedClass(embeddedClass)
                .build();

        ruleUtility.createRecord(propertyDefinition, recordAPIConfiguration, true);

        return propertyDefinition;
    }

    @Override
    public void markAsRelevant(String appliesToClass, String propertyName, String ruleSetName) {
        validateClassName(appliesToClass);
        // ruleSetName is not validated here and is passed through to the activities as given.
        if (StringUtils.isBlank(propertyName)) {
            throw new IllegalArgumentException("Property Name cannot be blank");
        }

        PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();
        // The record identifier comes from the dictionary's pxInsId for the class and property,
        // not from the caller.
        String id = pegaAPI.getDictionary().fromDefinition(appliesToClass, propertyName, "pxInsId");
        ParameterPage parameterPage = new ParameterPage();
        parameterPage.putString("RuleSetName", ruleSetName);
        // The same parameter page is reused for both activities, so the second activity receives
        // these values plus IsActiveLink.
        parameterPage.putParamValue("Commit", 'S', true);
        parameterPage.putParamValue("ContextClass", 'T', appliesToClass);
        parameterPage.putParamValue("RecordIdentifier", 'T', id);
        parameterPage.putParamValue("RecordType", 'T', PROPERTY_CLASS);

        try {
            HashStringMap activityKeys = new HashStringMap();
            activityKeys.putString("pyActivityName", "pxSetRelevantRecord");
            activityKeys.putString("pyClassName", BASE_CLASS);
            ClipboardPage primaryPage = pegaAPI.createPage(BASE_CLASS, "");
            pegaAPI.doActivity(activityKeys, primaryPage, parameterPage);


            // A new primary page is created so that pxLinkRelevantRecord does not see the state
            // left by pxSetRelevantRecord.
            primaryPage = pegaAPI.createPage(BASE_CLASS, "");
            activityKeys.putString("pyActivityName", "pxLinkRelevantRecord");
            parameterPage.putParamValue("IsActiveLink", 'S', true);
            pegaAPI.doActivity(activityKeys, primaryPage, parameterPage);
        } catch (Exception e) {
            logger.error("Relevant record already present for the property " + propertyName + " for class " + appliesToClass);
            logger.info(e);
        }

    }

    @Override
    public void markAsPrimary(String appliesToClass, List<String> properties, RecordAPIConfiguration recordAPIConfiguration) {
        validateClassName(appliesToClass);

        PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();

        // Properties that RuleUtility treats as non-scalar are removed before the primary-fields
        // list is built.
        properties = ruleUtility.filterNonScalarProperties(properties, appliesToClass);

        ClipboardPage classDefinition = pegaAPI.createPage("Rule-ClassMetadata", "PrimaryFieldsForClass");
        ClipboardProperty primaryFields = classDefinition.getProperty("pyPrimaryFields");
        // Passing through a HashSet drops duplicates, so ["A","B","A"] yields two field pages.
        // Their order follows the set's iteration order, not the input order.
        new HashSet<>(properties).forEach(field -> {
            ClipboardPage primaryField = pegaAPI.createPage("Pega-Fields", "");
            primaryField.putString("pyPropertyName", field);
            primaryFields.add(primaryField);
        });

        HashStringMap activityKeys = new HashStringMap();
        activityKeys.putString("pxObjClass", "Rule-Obj-Activity");
        activityKeys.putString("pyClassName", "Rule-ClassMetadata");
        activityKeys.putString("pyActivityType", "AUTOMATION");
        activityKeys.putString("pyActivityName", "pxUpdatePrimaryFields");
        ParameterPage parameterPage = new ParameterPage();
        parameterPage.putParamValue("ContextClass", appliesToClass);
        // The list property is passed with type 'L', together with the configuration's ruleset,
        // version and branch. A null configuration fails with a NullPointerException when the
        // ruleset name is read.
        parameterPage.putParamValue("PrimaryFields", 'L', primaryFields);
        parameterPage.putString("RuleSetName", recordAPIConfiguration.getRuleSetName());
        parameterPage.putString("RuleSetVersion", recordAPIConfiguration.getRuleSetVersion());
        parameterPage.putString("BranchID", recordAPIConfiguration.getBranchID());
        ParameterPage output = pegaAPI.doAutomation(activityKeys, parameterPage);
        // The automation returns the name of its error page, and findPage turns that name into the
        // page itself.
        ClipboardPage errorPage = pegaAPI.findPage(output.getString("pyAutomationErrors"));

        // If no error page is found, or its pyErrorDetails is empty, the update counts as
        // successful. Otherwise the error page JSON is carried in the exception.
        if (errorPage != null) {
            ClipboardProperty messages = errorPage.getProperty("pyErrorDetails");
            if (!messages.isEmpty()) {
                throw new PRRuntimeException("Unable to update primary fields", errorPage.getJSON(false));
            }
        }

    }

    /**
     * Validates the input parameters
     *
     * @param label     property label
     * @param className applies to class name
     */
    private static void validateNameAndClass(String label, String className) {
        // Checks the label first, so a blank label is reported even when the class name is blank
        // too.
        if (StringUtils.isBlank(label)) {
            throw new IllegalArgumentException("Label cannot be blank");
        }
        validateClassName(className);

    }

    /**
     * Validates the input parameter class
     *
     * @param className applies to class name
     */
    private static void validateClassName(String className) {
        if (StringUtils.isBlank(className)) {
            throw new IllegalArgumentException("class name cannot be blank");
        }

    }
}
