package com.lanritec.platform.newappapi.internal.config;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;

/**
 * This groups the Pega enterprise queues.
 */
public class Queues{
	static final private String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Every queue is read from this page. It is kept so that later getters can still reach lists
	 * on it.
	 */
	private final ClipboardPage generationPage;
	/**
	 * Queues of rule records to create.
	 */
	private final Queue rulesets;
	/**
	 * This versions queue is exposed as getRulesetVersions, tables as getDatabaseTables, and
	 * classMetadataObjs as getMetadataForClassObjects.
	 */
	private final Queue versions;
	private final Queue classes;
	private final Queue classGroups;
	private final Queue workTypeClasses;
	private final Queue flows;
	private final Queue tables;
	private final Queue caseTypes;
	private final Queue dataObjects;
	private final Queue otherObjects;
	private final Queue relevantRecords;

    /* queues of application entities to create */
	private final Queue organizations;
    private final Queue divisions;
    private final Queue units;
    private final Queue skins;
    private final Queue applications;
    private final Queue products;
    private final Queue workGroups;
    private final Queue workBaskets;
    private final Queue accessRoleNames;
    private final Queue accessRoleObjs;
    private final Queue accessGroups;
    private final Queue personas;
    private final Queue users;
	private final Queue routingTables;
	private final Queue classMetadataObjs;
	private final Queue primaryFieldsViews;
	private final Queue channels;
	private final Queue portals;

	/**
	 * Each queue wraps a property taken once here, so the getters return the same Queue objects
	 * over the same properties for the life of this object.
	 */
	public Queues(ClipboardPage generationPage){
		this.generationPage = generationPage;

		this.rulesets = getNewQueue(generationPage.getProperty(".pyRulesetsToCreate"));
		this.versions = getNewQueue(generationPage.getProperty(".pyRuleSetVersionsToCreate"));
		this.classes = getNewQueue(generationPage.getProperty(".pyClassesToCreate"));
		this.classGroups = getNewQueue(generationPage.getProperty(".pyClassGroupsToCreate"));
		this.workTypeClasses = getNewQueue(generationPage.getProperty(".pyWorkTypeClassesToCreate"));
		this.flows = getNewQueue(generationPage.getProperty(".pyFlowsToCreate"));
		this.tables = getNewQueue(generationPage.getProperty(".pyDatabaseTablesToCreate"));
		this.caseTypes = getNewQueue(generationPage.getProperty(".pyCaseTypesToCreate"));
		this.dataObjects = getNewQueue(generationPage.getProperty(".pyDataObjectsToCreate"));
		this.otherObjects = getNewQueue(generationPage.getProperty(".pyOtherObjectsToCreate"));
		this.relevantRecords = getNewQueue(generationPage.getProperty(".pyRelevantRecordsToAdd"));
		this.organizations = getNewQueue(generationPage.getProperty(".pyOrganizationsToCreate"));
		this.divisions = getNewQueue(generationPage.getProperty(".pyDivisionsToCreate"));
		this.units = getNewQueue(generationPage.getProperty(".pyUnitsToCreate"));
		this.skins = getNewQueue(generationPage.getProperty(".pySkinsToCreate"));
		this.applications = getNewQueue(generationPage.getProperty(".pyApplicationsToCreate"));
		this.products = getNewQueue(generationPage.getProperty(".pyProductsToCreate"));
		this.workGroups = getNewQueue(generationPage.getProperty(".pyWorkGroupsToCreate"));
		this.workBaskets = getNewQueue(generationPage.getProperty(".pyWorkbasketsToCreate"));
		this.accessRoleNames = getNewQueue(generationPage.getProperty(".pyAccessRoleNamesToCreate"));
		this.accessRoleObjs = getNewQueue(generationPage.getProperty(".pyAccessRoleObjsToCreate"));
		this.accessGroups = getNewQueue(generationPage.getProperty(".pyAccessgroupsToCreate"));
		this.personas = getNewQueue(generationPage.getProperty(".pyPersonasToCreate"));
		this.users = getNewQueue(generationPage.getProperty(".pyUsersToCreate"));
		this.routingTables = getNewQueue(generationPage.getProperty(".pyRoutingTablesToCreate"));
		this.classMetadataObjs = getNewQueue(generationPage.getProperty(".pyClassMetadataObjectsToCreate"));
		this.primaryFieldsViews = getNewQueue(generationPage.getProperty(".pyPrimaryFieldsViewsToCreate"));
		this.channels = getNewQueue(generationPage.getProperty(".pyChannelsToCreate"));
		this.portals = getNewQueue(generationPage.getProperty(".pyPortalsToCreate"));
	}

	private Queue getNewQueue(ClipboardProperty propertySource){
		return new Queue(propertySource);
	}

	/**
	 * Getters hand out the shared instances created in the constructor, not new ones.
	 */
	public Queue getRulesets(){ return rulesets; }

	public Queue getRulesetVersions(){ return versions; }

	public Queue getClasses(){ return classes; }

	public Queue getClassGroups(){ return classGroups; }

	public Queue getWorkTypeClasses(){ return workTypeClasses; }

	public Queue getFlows(){ return flows; }

	public Queue getDatabaseTables(){ return tables; }

	public Queue getDataObjects(){ return dataObjects; }

	public Queue getCaseTypes(){ return caseTypes; }
	public Queue getMetadataForClassObjects(){ return classMetadataObjs; }
	public Queue getPrimaryFieldsViews(){ return primaryFieldsViews; }

	/**
	 * This is the pending other enterprise object queue.
	 *
	 * @return
	 */
	public Queue getOtherObjects(){ return otherObjects;  }

	/**
	 * A new queue over the results of the framework asset queue page.
	 *
	 * @return
	 */
	public Queue getFrameworkAssets(){
		// Unlike the other getters, this builds a new Queue on every call, reading pxResults from
		// the framework asset queue page at that moment.
		return getNewQueue(generationPage.getPage("pyFrameworkAssetQueuePage").getProperty("pxResults"));
	}

	/**
	 * This is the relevant records queue.
	 *
	 * @return
	 */
	public Queue getRelevantRecords(){ return relevantRecords; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getOrganizations(){ return organizations;}

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getDivisions(){ return divisions; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getUnits(){ return units; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getSkins(){ return skins; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getApplications(){ return applications; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getProducts(){ return products; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getWorkGroups(){ return workGroups; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getWorkbaskets(){ return workBaskets; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getAccessRoleNames(){ return accessRoleNames; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getAccessRoleObjs(){ return accessRoleObjs; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getAccessgroups(){ return accessGroups; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getPersonas(){ return personas; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getUsers(){ return users; }

	/**
	 * This is related to the application entities.
	 *
	 * @return
	 */
	public Queue getRoutingTables(){ return routingTables; }
	
	/**
	 * This is related to the channel base application entities
	 * @return channels
	 */
	public Queue getChannels(){ return channels; }


	/**
	 * This is related to the Portal base application entities
	 * @return portals
	 */
	public Queue getPortals(){ return portals; }

	/**
	 * The pending items property, or null if it is not present.
	 *
	 * @return
	 */
	public ClipboardProperty checkQueuedItems(){ return generationPage.getIfPresent(".pyHandlesOfItemsPending"); }

	/**
	 * The pending queue for what has been promised to be committed.
	 *
	 * @return
	 */
	public ClipboardProperty getQueuedItems(){ return generationPage.getProperty(".pyHandlesOfItemsPending"); }

	/**
	 * The committed items property, or null if it is not present.
	 *
	 * @return
	 */
	public ClipboardProperty checkCommittedItems(){ return generationPage.getIfPresent(".pyHandlesOfItemsCommitted"); }

	/**
	 * The committed queue for what has definitively been done.
	 *
	 * @return
	 */
	public ClipboardProperty getCommittedItems(){ return generationPage.getProperty(".pyHandlesOfItemsCommitted"); }
}
