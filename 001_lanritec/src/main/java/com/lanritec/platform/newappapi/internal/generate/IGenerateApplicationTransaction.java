/*
 * Declares the staged steps of application generation: one create step per kind of object,
 * doCommit, the post-processing steps, trackMilestone and rollBackIfErrors. Every step except
 * rollBackIfErrors returns the interface, so callers can chain the whole run into one expression
 * and end it with the void rollback step.
 */
package com.lanritec.platform.newappapi.internal.generate;

public interface IGenerateApplicationTransaction
{
    IGenerateApplicationTransaction createRulesets();

    IGenerateApplicationTransaction createRulesetVersions();

    IGenerateApplicationTransaction createClasses();

    IGenerateApplicationTransaction createClassGroups();

    IGenerateApplicationTransaction createWorkTypeClasses();

    IGenerateApplicationTransaction createFlows();

    IGenerateApplicationTransaction createDatabaseTables();

    IGenerateApplicationTransaction createCaseTypes();

    IGenerateApplicationTransaction createClassMetaDataInstances();

    IGenerateApplicationTransaction createPrimaryFieldsViews();

    IGenerateApplicationTransaction createOtherObjects();

    IGenerateApplicationTransaction createFrameworkAssets();

    IGenerateApplicationTransaction createRelevantRecords();

    IGenerateApplicationTransaction createOrganizations();

    IGenerateApplicationTransaction createDivisions();

    IGenerateApplicationTransaction createUnits();

    IGenerateApplicationTransaction createSkins();

    IGenerateApplicationTransaction createApplications();

    IGenerateApplicationTransaction createProducts();

    IGenerateApplicationTransaction createWorkGroups();

    IGenerateApplicationTransaction createAccessRoleNames();

    IGenerateApplicationTransaction createAccessRoleObjects();

    IGenerateApplicationTransaction createAccessGroups();

    IGenerateApplicationTransaction createPersonas();

    IGenerateApplicationTransaction createDataObjects();

    IGenerateApplicationTransaction createWorkBaskets();

    IGenerateApplicationTransaction createUsers();

    IGenerateApplicationTransaction createRoutingTables();

    IGenerateApplicationTransaction createChannels();

    IGenerateApplicationTransaction createPortals();

    /**
     * Placed between create steps by callers; in this package's implementation it commits only
     * while no earlier step has failed.
     */
    IGenerateApplicationTransaction doCommit();

    IGenerateApplicationTransaction createHistoryClasses();

    IGenerateApplicationTransaction updateMarkedRuleSetsToUseABV();

    IGenerateApplicationTransaction recreateIndexesForObjects();

    /**
     * Records progress under the given message key prefix; in this package's implementation it
     * runs even after a failure.
     */
    IGenerateApplicationTransaction trackMilestone(String aMessageKeyPrefix);

    /**
     * Returns nothing, so it can only end a chain; it acts only if an earlier step failed.
     */
    void rollBackIfErrors();


}
