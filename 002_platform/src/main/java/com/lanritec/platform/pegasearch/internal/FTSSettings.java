/*
 * Maps the search and indexing configuration onto dynamic system settings, each looked up by an
 * owning ruleset name and a setting path. Every getter reads the current string through
 * getSystemSettings() on each call and turns it into a typed value, with a per-setting default and
 * a logged warning for bad input. Every setter writes the value back as a string. Deployment facts
 * such as the REST endpoint, in-transit encryption and deployment type come from the injected
 * SearchConfig instead. The class also serves generic integer and timeout options for connectors,
 * and it combines a per-instance legacy-batching flag with a static value that is read only once.
 */
package com.lanritec.platform.pegasearch.internal;

import com.lanritec.pegarules.data.external.PRExecProviderForModules;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.priv.search.nextgen.SettingsAPI;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.search.ConnectorOptionProvider;
import com.lanritec.platform.search.IntegerOptionDefinition;
import com.lanritec.platform.search.TimeoutDefinition;
import com.lanritec.platform.search.searchmanager.SearchConfig;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * 
 * The PegaSearch specific searchConfig settings impl
 */
public class FTSSettings implements SettingsAPI, ConnectorOptionProvider
{
    /**
     * ModuleVersion.register runs once, while the class is initialised, and its result is kept as
     * the class's version string.
     */
    private final static String      VERSION                            = ModuleVersion.register("$Id: FTSSettings.java 207693 2016-08-11 23:17:59Z builduser $");
    /**
     * Most parse failures below are logged with warnForced. getMinimumMasterNodes and
     * readIntegerOption log theirs only at debug level, so a bad value there can go unnoticed.
     */
    private static final LogHelper   oLog                               = new LogHelper("PegaSearch.SearchManager.FTSSettings");
    
    /**
     * Supplies values that are not dynamic settings: the REST endpoint, the in-transit encryption
     * flag, the batch thread pool size, the deployment type and the search-service flag.
     */
    private SearchConfig searchConfig;
    /**
     * getSystemSettings() asks this provider again on every call, so each read and write goes
     * through whatever SystemSettings instance the provider returns at that moment.
     */
    private PRExecProviderForModules execProviderForModules;
    /**
     * Used only by isOnCloud(PRThread), as a second way to get a PegaAPI when the thread's public
     * API is null.
     */
    private PRSessionProviderForModules sessionProviderForModules;
    /**
     * Set to true only by forceLegacyBatchIndexingSetting() and never reset in this class.
     * doesSettingForceLegacyBatchIndexing ORs it with the static cached setting.
     */
    private boolean                  forceLegacyBatchIndexingProgramatically = false;

    /**
     * Owning ruleset for the indexing on/off switches, attachment indexing and size threshold,
     * parsing-exception display, file monitoring, and the notification schedule and email
     * settings. All other settings here are owned by the search ruleset below.
     */
    public static final String       DYNAMIC_SETTING_OWNING_CORE_RULESET = "Pega-RULES";
    /**
     * Owning ruleset for most settings in this class. readLegacyBatchIndexingSetting uses the same
     * string as a literal instead of this constant.
     */
    public static final String       DYNAMIC_SETTING_OWNING_SEARCH_RULESET = "Pega-SearchEngine";
    public static final String       DYNAMIC_SETTING_DEPLOYMENT_TOPOLOGY = "DeploymentTopology";
    /**
     * Read by isSRSSearcherEnabled, where a blank value counts as enabled.
     */
    public static final String       DYNAMIC_SETTING_SRS_SEARCHER_ENABLED = "searcher/srs/enabled";
    /**
     * Read by isExperimentalFeatureEnabled, where a blank value also counts as enabled.
     */
    public static final String       DYNAMIC_SETTING_EXPERIMENTAL_FEATURES_ENABLED = "indexing/experimentalFeaturesEnabled";

    /**
     * The integer count is parsed by getMinimumMasterNodes. The auto flag on the next line is a
     * separate boolean setting with its own getter and setter.
     */
    public static final String       DYNAMIC_SETTING_MINIMUM_MASTER_NODES              = "indexing/distributed/minimum_master_nodes";
    public static final String       DYNAMIC_SETTING_AUTO_MINIMUM_MASTER_NODES         = "indexing/distributed/auto_minimum_master_nodes";
    /**
     * Master switch for distributed mode. The index and search sub-modes on the next two lines
     * only count as on when this one is on too.
     */
    public static final String       DYNAMIC_SETTING_DISTRIBUTED_ENABLED                = "indexing/distributed/enabled";
    public static final String       DYNAMIC_SETTING_DISTRIBUTED_INDEX_ENABLED          = "indexing/distributed/index_enabled";
    public static final String       DYNAMIC_SETTING_DISTRIBUTED_SEARCH_ENABLED         = "indexing/distributed/search_enabled";
    /**
     * The three batch settings are bounded as follows: the worker count is capped from the
     * SearchConfig batch thread pool size, the queue size is unbounded, and the request batch size
     * must not be negative.
     */
    public static final String       DYNAMIC_SETTING_BATCH_NUM_WORKERS                  = "indexing/distributed/batch/numworkers";
    public static final String       DYNAMIC_SETTING_BATCH_WORKQUEUE_SIZE               = "indexing/distributed/batch/workqueuesize";
    public static final String       DYNAMIC_SETTING_BATCH_REQUEST_BATCH_SIZE           = "indexing/distributed/batch/requestbatchsize";
    /**
     * Unlike its neighbours, this path has no "distributed" segment. It is still read under the
     * search ruleset.
     */
    public static final String       DYNAMIC_SETTING_BATCH_READ_SIZE                    = "indexing/dbBatchReadSize";
    public static final String       DYNAMIC_SETTING_ATTACHMENT_CHARACTER_LIMIT         = "indexing/distributed/attachmentcharacterlimit";
    public static final String       DYNAMIC_SETTING_FAIL_ON_MISSING_ATTACHMENT_FILE    = "indexing/distributed/fail_on_missing_attachment_file";
    public static final String       DYNAMIC_SETTING_ZOS_NON_BLOCKING_IO                = "indexing/distributed/zos/non_blocking_io";
    /**
     * Milliseconds. getSearchTimeout returns -1 when the setting is blank or not numeric.
     */
    public static final String       DYNAMIC_SETTING_SEARCH_TIMEOUT_MILLIS              = "indexing/distributed/search_timeout_millis";
    public static final String       DYNAMIC_SETTING_INDEX_QUEUE_MAXRECORDS             = "indexing/distributed/queue/maxrecords";
    public static final String       DYNAMIC_SETTING_INDEXING_SEARCH_HOST_NODE_MONITORING             = "indexing/distributed/host_node_monitoring";

    /**
     * Milliseconds. getMasterNodeDiscoveryTimeout returns -1 when the setting is blank or not
     * numeric.
     */
    public static final String     DYNAMIC_SETTING_MASTERNODE_DISCOVERY_TIMEOUT_MILLIS = "indexing/distributed/masternode_discovery_timeout_millis";
    /**
     * Fuzzy search settings. The enabled flag is boolean, fuzziness is passed through as a raw
     * string, and prefix length and max expansions are parsed as integers with defaults 0 and 50.
     */
    public static final String     DYNAMIC_SETTING_SEARCH_FUZZY_ENABLED = "indexing/distributed/search/fuzzy/enabled";
    public static final String     DYNAMIC_SETTING_SEARCH_FUZZY_FUZZINESS = "indexing/distributed/search/fuzzy/fuzziness";
    public static final String     DYNAMIC_SETTING_SEARCH_FUZZY_PREFIX_LENGTH = "indexing/distributed/search/fuzzy/prefix_length";
    public static final String     DYNAMIC_SETTING_SEARCH_FUZZY_MAX_EXPANSIONS = "indexing/distributed/search/fuzzy/max_expansions";

    /**
     * Read by isUsableSpaceValidationEnabled, which treats a blank value as true.
     */
    public static final String     DYNAMIC_SETTING_DISTRIBUTED_VALIDATE_USABLESPACE  = "indexing/distributed/validate_usablespace";

    public static final String       DYNAMIC_SETTING_USE_DATA_INSTANCES                 = "indexing/useDataInstances";

    public static final String       DYNAMIC_SETTING_SYSTEMSTATE_DASS_TO_EXCLUDE        = "systemState/DASSToExclude";

    public static final String       DYNAMIC_SETTING_MAX_CLAUSE_COUNT                   = "indexing/distributed/search_maxclausecount";

    public static final String       DYNAMIC_SETTING_AUTO_NODE_CLEANUP_AND_REINDEX      = "indexing/distributed/autonodecleanupandreindex";
    public static final String       DYNAMIC_SETTING_REBUILD_INDEXES_ON_UPGRADE         = "indexing/distributed/rebuild_indexes_onupgrade";

    public static final String       DYNAMIC_SETTING_ELASTICSEARCH_ENCRYPTION           = "indexing/distributed/enable_inter_node_encryption";
    public static final String       DYNAMIC_SETTING_FULLTEXTSEARCH_ENABLED             = "indexing/distributed/enable_onlyselectedfieldsinfulltextsearch";
    /**
     * Thread pool sizes read by the getters further down. The index and bulk pools default to 1,
     * search to 3, and force-merge and refresh to -1.
     */
    public static final String       DYNAMIC_SETTING_INDEX_THREADPOOL_SIZE              = "indexing/distributed/index_threadpool_size";
    public static final String       DYNAMIC_SETTING_SEARCH_THREADPOOL_SIZE             = "indexing/distributed/search_threadpool_size";
    public static final String       DYNAMIC_SETTING_BULK_THREADPOOL_SIZE             = "indexing/distributed/bulk_threadpool_size";
    public static final String       DYNAMIC_SETTING_FORCEMERGE_THREADPOOL_SIZE         = "indexing/distributed/forcemerge_threadpool_size";
    public static final String       DYNAMIC_SETTING_REFRESH_THREADPOOL_SIZE            = "indexing/distributed/refresh_threadpool_size";
    public static final String       DYNAMIC_SETTING_DISPLAY_SECUREDPROPERTIES          = "indexing/distributed/search/displaySecuredProperties";
    public static final String       DYNAMIC_SETTING_SKIP_PROPERTIES_FOR_CONFLICTS      = "indexing/skipPropertiesForConflicts";
    public static final String       DYNAMIC_SETTING_ENABLE_CONFLICTSAGENT_PROCESSING   = "indexing/enableConflictsAgentProcessing";
    public static final String       DYNAMIC_SETTING_ENABLE_NESTEDSUPPORT               = "indexing/distributed/enableNestedSupport";
    /**
     * Read by isQueueProcessorEnabled. Only a null value defaults to true there; an empty string
     * gives false.
     */
    public static final String       DYNAMIC_SETTING_ENABLE_QUEUEPROCESSOR_SEARCH       = "EnableNextGenQueueProcessingForSearch";
    public static final String       DYNAMIC_SETTING_BOOTSTRAP_PERFORMED                = "indexing/bootstrapPerformed";

    public static final String       DYNAMIC_SETTING_MAX_MESSAGE_REQUEUE_ATTEMPTS       = "indexing/maximumMessageRequeueAttempts";

    public static final String       DYNAMIC_SETTING_THREAD_TIMEOUT                     = "indexing/index_thread_timeout_seconds";
    public static final String       DYNAMIC_SETTING_DELAYED_TAG_CLEANUP                = "indexing/distributed/delayed_tag_cleanup";

    public static final String       DYNAMIC_SETTING_FETCH_SIZE                         = "indexing/distributed/fetchsize";
    public static final String       DYNAMIC_SETTING_PATH_REPO                          = "indexing/distributed/path/repo";
    
    /**
     * The overall indexing switch and the per-type switches for rule, data and work. The per-type
     * name is chosen by getIndexingEnabledSettingName.
     */
    public static final String       DYNAMIC_SETTING_INDEXING_ENABLED                   = "indexing/enabled";
    public static final String       DYNAMIC_SETTING_INDEXING_RULE_ENABLED              = "indexing/ruleenabled";
    public static final String       DYNAMIC_SETTING_INDEXING_DATA_ENABLED              = "indexing/dataenabled";
    public static final String       DYNAMIC_SETTING_INDEXING_WORK_ENABLED              = "indexing/workenabled";
    public static final String       DYNAMIC_SETTING_INDEXING_ATTACHMENT_ENABLED        = "indexing/attachmentenabled";
    public static final String       DYNAMIC_SETTING_ATTACHMENT_SIZE_THRESHOLD          = "indexing/attachmentsizethreshold";
    public static final String       DYNAMIC_SETTING_DISPLAY_PARSING_EXCEPTION          = "indexing/displayParsingExceptions";
    public static final String       DYNAMIC_SETTING_INDEXING_FILE_MONITORING           = "indexing/fileMonitoring";
    public static final String       DYNAMIC_SETTING_INDEXING_AGENT_MONITORING          = "indexing/agentMonitoring";
    public static final String       DYNAMIC_SETTING_INDEXING_FREQUENCY                 = "indexing/frequency";
    public static final String       DYNAMIC_SETTING_INDEXING_SELECTED_DAY_OF_WEEK      = "indexing/selectedDayOfWeek";
    public static final String       DYNAMIC_SETTING_INDEXING_NOTIFY                    = "indexing/notify";
    public static final String       DYNAMIC_SETTING_INDEXING_EMAIL_ACCOUNT             = "indexing/emailaccount";
    public static final String       DYNAMIC_SETTING_INDEXING_EMAIL_ADDRESSES           = "indexing/emailaddresses";
    public static final String       CONFIG_SETTING_INDEXING_EXPLICITINDEXDIR           = "indexing/explicitindexdir";
    
    /**
     * Keys in the search cluster's own configuration format. They are separate from the dynamic
     * setting paths above and are not read through getSystemSettings in this class.
     */
    public static final String       FTS_MINIMUM_MASTER_NODES           = "discovery.zen.minimum_master_nodes";
    public static final String       FTS_ROUTING_ALLOCATION             = "cluster.routing.allocation.enable";
    public static final String       FTS_UNICAST_HOSTS                  = "discovery.zen.ping.unicast.hosts";
    
    /**
     * The single property that getPropertiesToSkipForConflicts returns when its setting is blank.
     */
    private static final String      OLDWORKPAGE                        = "pyOldWorkPage";
    
    /**
     * Read through readIntegerOption, with default 2 for maximum replicas and 3 for the number of
     * shards.
     */
    public static final String DYNAMIC_SETTING_MAXIMUM_REPLICAS = "indexing/distributed/maximum_replicas";
    public static final String DYNAMIC_SETTING_NUM_SHARDS = "indexing/distributed/numshards";

    /**
     * Read only by readLegacyBatchIndexingSetting, and only on the first call, because the result
     * is cached in a static field.
     */
    private static final String DYNAMIC_SETTING_FORCE_LEGACY_BATCHING = "database/forceLegacyBatchIndexing";
    private static final String DYNAMIC_SETTING_PERFORMANCE_STATS = "indexing/custom/enablePerformanceStatistics";

    /**
     * The constructor only stores its collaborators. No setting is read until a getter is called,
     * so values always reflect the store at call time.
     */
    @Inject
    public FTSSettings(SearchConfig searchConfig,
                       PRExecProviderForModules execProviderForModules,
                       PRSessionProviderForModules sessionProviderForModules)
    {
        this.searchConfig = searchConfig;
        this.execProviderForModules = execProviderForModules;
        this.sessionProviderForModules = sessionProviderForModules;
    }

    /**
     * Cache shared by all instances, filled by the first call to readLegacyBatchIndexingSetting
     * and never cleared. A null value means the setting has not been read yet.
     */
    private static Boolean useLegacyBatchIndexing = null;
    
    /**
     * Get minimum number of master nodes in the cluster
     * Used for Master node election and split-brain issue
     */
    public int getMinimumMasterNodes()
    {
        // -1 is returned when the setting cannot be parsed. No blank check comes first, so an
        // empty or missing value also ends in the NumberFormatException branch below.
        int value = -1;

        String valueAsString = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                              DYNAMIC_SETTING_MINIMUM_MASTER_NODES);
        try
        {
            // Integer.parseInt accepts only a plain decimal int. For example, "2" gives 2, while "
            // 2" or "2.0" falls to the catch block and leaves -1.
            value = Integer.parseInt(valueAsString);
        }
        catch (NumberFormatException nfe)
        {
            // This failure is logged only at debug level, unlike the warnForced used by most other
            // getters.
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Invalid value specified for " + DYNAMIC_SETTING_MINIMUM_MASTER_NODES + "::" + valueAsString);
            }
        }
        return value;
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case. Any other text, including a
     * missing value, reads as false.
     */
    public boolean isAutoAssignMinimumMasterNodes()
    {
        return Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_AUTO_MINIMUM_MASTER_NODES)).booleanValue();
    }


    /**
     * Gives the SearchConfig REST endpoint, trimmed so that it starts at the first "https:" when
     * that marker appears after position 0.
     */
    public String getESRestEndPoint()
    {
        String endpoint = searchConfig.getRESTEndPoint();
        if (endpoint != null)
        {
            if (endpoint.indexOf("https:") > 0)
            {
                return endpoint.substring(endpoint.indexOf("https:"));
            }
            else 
            {
                return endpoint;
            }
        }
        // Null only when SearchConfig has no endpoint. isClientServerMode then reports false.
        return null;
    }

    /**
     * Check if client-server (aka external search cluster)
     * mode is configured.
     * 
     * @return true if external search cluster is configured; false otherwise
     */
    @Override
    public boolean isClientServerMode()
    {
        // Client-server mode is decided only by whether a non-blank REST endpoint is configured.
        // No dynamic setting takes part.
        return !StringUtils.isBlank(getESRestEndPoint());
    }

    public boolean isTransitEncryptionEnabled()
    {        
        return searchConfig.isIntransitEncryptionEnabled();
    }
    
    public boolean isOnCloud() 
    {
        // Uses the context that getPRThread() takes from ThreadContainer for the calling thread.
        return isOnCloud(getPRThread());
    }
    
    private boolean isOnCloud(PRThread thread)
    {
        // Tries the thread's public API first and falls back to the session provider only when
        // that API is null.
        PegaAPI pegaAPI = getPegaAPI(thread);
        if (pegaAPI == null)
        {
            // The PRThread is cast to IPRThread here. A thread object that does not implement
            // IPRThread raises ClassCastException.
            pegaAPI = sessionProviderForModules.getExecutableInstance((IPRThread) thread);
        }
        // A null result from the session provider would make this call throw NullPointerException,
        // since it is not checked.
        return pegaAPI.isPegaCloud();
    }
    
    PegaAPI getPegaAPI(PRThread thread)
    {
        // A plain cast: a public API that is not a PegaAPI raises ClassCastException instead of
        // returning null.
        return (PegaAPI)thread.getPublicAPI();
    }

    /**
     * Package-private, so code in the same package or a subclass can supply a different thread
     * context.
     */
    PRThread getPRThread(){
        return ThreadContainer.get();
    }
    
    public void setAutoAssignMinimumMasterNodes(boolean autoAssignMinimumMasterNodes)
    {
        // Stored as "true" or "false", which isAutoAssignMinimumMasterNodes reads back through
        // Boolean.valueOf.
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_AUTO_MINIMUM_MASTER_NODES,
                String.valueOf(autoAssignMinimumMasterNodes));
    }

    @Override
    public boolean isDistributedMode()
    {
        String distributedMode = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                DYNAMIC_SETTING_DISTRIBUTED_ENABLED);
        // A blank setting means distributed mode is on. An explicit value is honoured only if it
        // reads as "true"; for example, "no" gives false.
        if(StringUtils.isBlank(distributedMode))
        {
            return true;
        }
        // Reads the same setting a second time instead of reusing distributedMode, so the answer
        // comes from this second read.
        return Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                DYNAMIC_SETTING_DISTRIBUTED_ENABLED)).booleanValue();
    }

    public void setDistributedMode(boolean isDistributed)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISTRIBUTED_ENABLED, String.valueOf(isDistributed));
    }

    public boolean isDistributedIndexMode()
    {
        // Both switches must be on. When the index setting is missing, Boolean.valueOf yields
        // false even if distributed mode defaulted to true.
        return isDistributedMode() && Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                                          DYNAMIC_SETTING_DISTRIBUTED_INDEX_ENABLED)).booleanValue();
    }

    public void setDistributedIndexMode(boolean isDistributed)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISTRIBUTED_INDEX_ENABLED, String.valueOf(isDistributed));
    }

    @Override
    public boolean isDistributedSearchMode()
    {
        // Same rule as isDistributedIndexMode: distributed mode must be on and the search setting
        // must read as "true".
        return isDistributedMode() && Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                                          DYNAMIC_SETTING_DISTRIBUTED_SEARCH_ENABLED)).booleanValue();
    }

    public void setDistributedSearchMode(boolean isDistributed)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_DISTRIBUTED_SEARCH_ENABLED, String.valueOf(isDistributed));
    }

    public int getBatchNumOfWorkers()
    {
        // Falls back to 1 worker when the setting is blank, not numeric, or out of range.
        int numOfWorkers = 1;
        String batchNumberOfWorkers = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                     DYNAMIC_SETTING_BATCH_NUM_WORKERS);
        if (!StringUtils.isBlank(batchNumberOfWorkers))
        {
            try
            {
                int n = Integer.parseInt(batchNumberOfWorkers);
                // The upper bound comes from the SearchConfig batch thread pool size, not from a
                // dynamic setting.
                int tpSize = searchConfig.getBatchThreadPoolSize();

                // The allowed range is 1 to tpSize/2+1, using integer division. With tpSize 8 the
                // maximum is 5: a value of 6 logs a warning and returns 1, while 5 is accepted.
                // With tpSize 0 or 1 only the value 1 passes.
                if (n < 1)
                {
                    oLog.warnForced("Batch number of workers should be greater than or equal to 1");
                }
                else if (n > ((tpSize / 2) + 1))
                {
                    oLog.warnForced("Batch number of workers should be less than or equal to " + ((tpSize / 2) + 1));
                }
                else numOfWorkers = n;
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for batch number of workers: " + batchNumberOfWorkers);
            }
        }
        return numOfWorkers;
    }

    public void setBatchNumOfWorkers(int numOfWorkers)
    {
        // The value is stored without range checks. An out-of-range count is only caught, and
        // replaced with 1, when getBatchNumOfWorkers reads it.
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BATCH_NUM_WORKERS, String.valueOf(numOfWorkers));
    }

    public int getBatchWorkQueueSize()
    {
        // Default 10000. A parsed value is returned without range checks, so 0 or negative numbers
        // pass through.
        int workQueueSize = 10000;
        String batchWorkQueueSize = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                   DYNAMIC_SETTING_BATCH_WORKQUEUE_SIZE);
        if (!StringUtils.isBlank(batchWorkQueueSize))
        {
            try
            {
                workQueueSize = Integer.parseInt(batchWorkQueueSize);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for batch work queue size: " + batchWorkQueueSize);
            }
        }
        return workQueueSize;
    }

    public void setBatchWorkQueueSize(int workQueueSize)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BATCH_WORKQUEUE_SIZE, String.valueOf(workQueueSize));
    }

    public int getBatchRequestBatchSize()
    {
        // Default 100. getAllowedDocumentThreshold also reuses this value.
        int requestBatchSize = 100;
        String batchRequestBatchSize = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                      DYNAMIC_SETTING_BATCH_REQUEST_BATCH_SIZE);
        if (!StringUtils.isBlank(batchRequestBatchSize))
        {
            try
            {
                int tempBatchRequestSize = Integer.parseInt(batchRequestBatchSize);
                // Zero is accepted. Only negative values are rejected, and they log a warning and
                // keep 100.
                if (tempBatchRequestSize >= 0)
                    requestBatchSize = tempBatchRequestSize;
                else
                {
                    oLog.warnForced("Invalid negative value specified for %s :: %s.  Will use default value %d", DYNAMIC_SETTING_BATCH_REQUEST_BATCH_SIZE,
                                    batchRequestBatchSize, requestBatchSize);
                }
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for batch request batch size: " + batchRequestBatchSize);
            }
        }
        return requestBatchSize;
    }

    public void setBatchRequestBatchSize(int requestBatchSize)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BATCH_REQUEST_BATCH_SIZE,
                                                String.valueOf(requestBatchSize));
    }

    public int getDBBatchReadSize()
    {
        // Default 20, used when the setting is blank, not numeric, or not positive.
        int requestBatchSize = 20;
        String batchRequestBatchSize = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                      DYNAMIC_SETTING_BATCH_READ_SIZE);
        if (!StringUtils.isBlank(batchRequestBatchSize))
        {
            try
            {
                int tempBatchRequestSize = Integer.parseInt(batchRequestBatchSize);
                // Must be strictly positive. Unlike the request batch size, 0 is rejected here and
                // falls back to 20 with the "negative value" warning.
                if (tempBatchRequestSize > 0)
                    requestBatchSize = tempBatchRequestSize;
                else
                {
                    oLog.warnForced("Invalid negative value specified for %s :: %s.  Will use default value %d", DYNAMIC_SETTING_BATCH_READ_SIZE, batchRequestBatchSize,
                                    requestBatchSize);
                }
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for db batch read size: " + batchRequestBatchSize);
            }
        }
        return requestBatchSize;
    }
    
    public boolean isFailOnMissingAttachmentFile() 
    {
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                      DYNAMIC_SETTING_FAIL_ON_MISSING_ATTACHMENT_FILE);
        // A blank setting means true, so a missing attachment file counts as a failure unless the
        // setting is set to something other than "true".
        if (StringUtils.isBlank(value)) return true;
        
        return Boolean.valueOf(value).booleanValue();
    }
    
    public int getAttachmentSizeThreshold()
    {
        // -1 is returned when the setting is blank or not numeric. No range check is applied to a
        // parsed value.
        int size = -1;
        String attachSize = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,
                                                           DYNAMIC_SETTING_ATTACHMENT_SIZE_THRESHOLD);
        if (!StringUtils.isBlank(attachSize))
        {
            try
            {
                size = Integer.parseInt(attachSize);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for attachment size threshold: " + attachSize);
            }
        }
        return size;
    }
    
    public void setAttachmentSizeThreshold(int size)
    {
        // Written under the core ruleset, the same owner getAttachmentSizeThreshold reads from.
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_ATTACHMENT_SIZE_THRESHOLD,
                                                String.valueOf(size));        
    }

    public int getAttachmentCharacterLimit()
    {
        // A parsed value replaces this default without range checks, so 0 or negative values are
        // returned as given.
        int characterLimit = 1024 * 1024;  // default of 1MB character limit
        String attachCharacterLimit = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                     DYNAMIC_SETTING_ATTACHMENT_CHARACTER_LIMIT);
        if (!StringUtils.isBlank(attachCharacterLimit))
        {
            try
            {
                characterLimit = Integer.parseInt(attachCharacterLimit);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for attachment character limit: " + attachCharacterLimit);
            }
        }
        return characterLimit;
    }
    
    public void setAttachmentCharacterLimit(int characterLimit)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_ATTACHMENT_CHARACTER_LIMIT,
                                                String.valueOf(characterLimit));        
    }
    
    public boolean isIndexingEnabled()
    {
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,
                                                          DYNAMIC_SETTING_INDEXING_ENABLED);
        // True only when the stored value is "true" in any letter case. A missing setting means
        // indexing is off.
        return Boolean.valueOf(isEnabled).booleanValue();
    }

    public void setIndexingEnabled(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,DYNAMIC_SETTING_INDEXING_ENABLED,
                                                String.valueOf(enable));        
    }
    
    public boolean isIndexingEnabled(IndexType indexType)
    {
        // The setting name depends on the index type, and getIndexingEnabledSettingName throws for
        // any type other than RULE, DATA or WORK.
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,getIndexingEnabledSettingName(indexType));
    
        return Boolean.valueOf(isEnabled).booleanValue();
    }
    
    public void setIndexingEnabled(IndexType indexType,boolean enable)
    {
        // Throws IllegalArgumentException before writing anything if indexType has no mapped
        // setting name.
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,getIndexingEnabledSettingName(indexType),String.valueOf(enable));
    }
    
    private String getIndexingEnabledSettingName(IndexType indexType)
    {
        // Each supported type returns straight from its case, so falling out of the switch means
        // the type has no mapping. A null indexType makes the switch throw NullPointerException.
        switch(indexType)
        {
            case RULE:
                return DYNAMIC_SETTING_INDEXING_RULE_ENABLED;
            case DATA:
                return DYNAMIC_SETTING_INDEXING_DATA_ENABLED;
            case WORK:
                return DYNAMIC_SETTING_INDEXING_WORK_ENABLED;
        }
        
        // Reached for every IndexType constant other than RULE, DATA and WORK.
        throw new IllegalArgumentException("Invalid index type specified: " + indexType);
    }
    
    public boolean isAttachmentIndexingEnabled()
    {
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,
                                                          DYNAMIC_SETTING_INDEXING_ATTACHMENT_ENABLED);
        return Boolean.valueOf(isEnabled).booleanValue();
    }

    public void setAttachmentIndexingEnabled(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,DYNAMIC_SETTING_INDEXING_ATTACHMENT_ENABLED,
                                                String.valueOf(enable));        
    }
    
    public boolean isDisplayParsingExceptions()
    {
        String displayParsingExceptions = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,
                                                        DYNAMIC_SETTING_DISPLAY_PARSING_EXCEPTION);
        return Boolean.valueOf(displayParsingExceptions).booleanValue();
    }

    public void setDisplayParsingExceptions(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,DYNAMIC_SETTING_DISPLAY_PARSING_EXCEPTION,
                                                String.valueOf(enable));        
    }
    
    public boolean isNonBlockingIOOnZOS()
    {
        // The z/OS non-blocking I/O flag defaults to false when missing.
        String isNonBlockingIOOnZOS = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                     DYNAMIC_SETTING_ZOS_NON_BLOCKING_IO);
        return Boolean.valueOf(isNonBlockingIOOnZOS).booleanValue();
    }
    
    public void setNonBlockingIOOnZOS(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,DYNAMIC_SETTING_ZOS_NON_BLOCKING_IO,
                                                String.valueOf(enable));
    }
    
    public int getSearchTimeout()
    {
        // -1 is returned when no usable timeout is configured.
        int timeout = -1;
        String timeoutValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                             DYNAMIC_SETTING_SEARCH_TIMEOUT_MILLIS);
        if (!StringUtils.isBlank(timeoutValue))
        {
            try
            {
                timeout = Integer.parseInt(timeoutValue);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for search timeout: " + timeoutValue);
            }
        }
        return timeout;
    }
    
    public void setSearchTimeout(int timeout)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_SEARCH_TIMEOUT_MILLIS,
                                                String.valueOf(timeout));        
    }
    
    public int getQueueMaxRecords()
    {
        // Default 500, used when the setting is blank or not numeric. No range check is applied.
        int maxRecords = 500;  // default max records to fetch from
                               // Index Queue
        String maxRecordsStr = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                              DYNAMIC_SETTING_INDEX_QUEUE_MAXRECORDS);
        if (!StringUtils.isBlank(maxRecordsStr))
        {
            try
            {
                maxRecords = Integer.parseInt(maxRecordsStr);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for max records to fetch from queue: " + maxRecordsStr);
            }
        }
        return maxRecords;
    }
    
    public void setQueueMaxRecords(int maxRecords)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_INDEX_QUEUE_MAXRECORDS,
                                                String.valueOf(maxRecords));        
    }

    public boolean isFileMonitoringEnabled()
    {
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,
                                                          DYNAMIC_SETTING_INDEXING_FILE_MONITORING);
        return Boolean.valueOf(isEnabled).booleanValue();
    }

    public void setFileMonitoringEnabled(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,DYNAMIC_SETTING_INDEXING_FILE_MONITORING,
                                                String.valueOf(enable));        
    }
        
    public boolean isEmailNotificationsEnabled()
    {
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,
                                                          DYNAMIC_SETTING_INDEXING_NOTIFY);
        return Boolean.valueOf(isEnabled).booleanValue();
    }

    public void setEmailNotificationsEnabled(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,DYNAMIC_SETTING_INDEXING_NOTIFY,
                                                String.valueOf(enable));        
    }
    
    public String getMonitoringFrequency()
    {
        // Returned as the raw stored string with no default or validation, so it may be null or
        // blank.
        return getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,
                                              DYNAMIC_SETTING_INDEXING_FREQUENCY);
    }

    public void setMonitoringFrequency(String frequency)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,DYNAMIC_SETTING_INDEXING_FREQUENCY,frequency);        
    }

    public int getMonitoringDayOfWeek()
    {
        // Default 1. A parsed value is not checked against any day range, so 0 or 9 is returned as
        // given.
        int dayOfWeek = 1;
        String dayofWeekValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,
                DYNAMIC_SETTING_INDEXING_SELECTED_DAY_OF_WEEK);
        if (!StringUtils.isBlank(dayofWeekValue))
        {
            try
            {
                dayOfWeek = Integer.parseInt(dayofWeekValue);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for day of week: " + dayofWeekValue);
            }
        }
        return dayOfWeek;
    }

    public void setMonitoringDayOfWeek(int dayOfWeek)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, DYNAMIC_SETTING_INDEXING_SELECTED_DAY_OF_WEEK, String.valueOf(dayOfWeek));
    }

    public String getEmailAccount()
    {
        // Raw string with no default. The same holds for getEmailAddresses below, whose format is
        // not parsed here.
        return getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,
                                              DYNAMIC_SETTING_INDEXING_EMAIL_ACCOUNT);
    }

    public void setEmailAccount(String emailAccount)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,DYNAMIC_SETTING_INDEXING_EMAIL_ACCOUNT,emailAccount);
    }

    public String getEmailAddresses()
    {
        return getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,
                DYNAMIC_SETTING_INDEXING_EMAIL_ADDRESSES);
    }

    public void setEmailAddresses(String emailAddresses)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET,DYNAMIC_SETTING_INDEXING_EMAIL_ADDRESSES,emailAddresses);
    }

    public boolean isSearchHostNodeMonitoringEnabled()
    {
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                          DYNAMIC_SETTING_INDEXING_SEARCH_HOST_NODE_MONITORING);
        return Boolean.valueOf(isEnabled).booleanValue();
    }

    public void setSearchHostNodeMonitoringEnabled(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_INDEXING_SEARCH_HOST_NODE_MONITORING,
                                                String.valueOf(enable));        
    }

    public boolean isDelayedTagCleanUp()
    {
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                      DYNAMIC_SETTING_DELAYED_TAG_CLEANUP);
        // Defaults to false when the setting is missing.
        return Boolean.valueOf(value).booleanValue();

    }
    
    public void setFuzzySearch(boolean doFuzzySearch)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_SEARCH_FUZZY_ENABLED,
                                                String.valueOf(doFuzzySearch));        
    }

    public boolean isFuzzySearchEnabled()
    {
        // Defaults to false when missing, so fuzzy search is off unless the setting is set to
        // "true".
        return Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_SEARCH_FUZZY_ENABLED)).booleanValue();
    }
    
    public void setFuzziness(String fuzziness)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,DYNAMIC_SETTING_SEARCH_FUZZY_FUZZINESS,fuzziness);        
    }

    public String getFuzziness()
    {
        // Passed through as a raw string, with no parsing or default.
        return getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                   DYNAMIC_SETTING_SEARCH_FUZZY_FUZZINESS);        
    }

    public void setFuzzyPrefixLength(String prefixLength)
    {
        // Stored as given. A non-numeric string is only noticed when getFuzzyPrefixLength parses
        // it.
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_SEARCH_FUZZY_PREFIX_LENGTH, prefixLength);        
    }

    public int getFuzzyPrefixLength()
    {
        // 0 is returned when parsing fails. With no blank check, a missing value also takes the
        // catch path and logs a warning.
        int prefixLength = 0;
        try
        {
            prefixLength  = Integer.parseInt(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                                 DYNAMIC_SETTING_SEARCH_FUZZY_PREFIX_LENGTH));
        }
        catch(NumberFormatException nfe)
        {
            oLog.warnForced("Invalid fuzzy prefix length value \'" + prefixLength + "\' specified; Defaulting to \'0\'");
        }
        
        return prefixLength;
    }

    public void setFuzzyMaxExpansions(String maxExpansions)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_SEARCH_FUZZY_MAX_EXPANSIONS, maxExpansions);        
    }

    public int getFuzzyMaxExpansions()
    {
        // 50 is returned when parsing fails, and that includes a missing setting, because
        // Integer.parseInt is applied without a blank check.
        int maxExpansions = 50;
        try
        {
            maxExpansions  = Integer.parseInt(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                                  DYNAMIC_SETTING_SEARCH_FUZZY_MAX_EXPANSIONS));
        }
        catch(NumberFormatException nfe)
        {
            oLog.warnForced("Invalid fuzzy max expansions value \'" + maxExpansions + "\' specified; Defaulting to \'50\'");
        }
        
        return maxExpansions;
    }
    
    public int getMasterNodeDiscoveryTimeout()
    {
        // -1 is returned when the setting is blank or not numeric.
        int timeOut = -1;
        String mNodeDiscTimeOut = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                 DYNAMIC_SETTING_MASTERNODE_DISCOVERY_TIMEOUT_MILLIS);
        
        if (!StringUtils.isBlank(mNodeDiscTimeOut))
        {
            try
            {
                timeOut = Integer.parseInt(mNodeDiscTimeOut);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for master node discovery timeout: " + mNodeDiscTimeOut);
            }
        }
        
        return timeOut;
    }
    
    public void setMasterNodeDiscoveryTimeout(int timeout)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                       DYNAMIC_SETTING_MASTERNODE_DISCOVERY_TIMEOUT_MILLIS,
                                       String.valueOf(timeout));
    }

    public boolean isUsableSpaceValidationEnabled()
    {
        // Starts from "true", so usable-space validation stays on unless a non-blank value other
        // than "true" is stored.
        String isEnabled = "true";
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                      DYNAMIC_SETTING_DISTRIBUTED_VALIDATE_USABLESPACE);
        if(!StringUtils.isBlank(value))
        {
            isEnabled = value;
        }
        return Boolean.valueOf(isEnabled).booleanValue();
    }
    
    public boolean isConflictsAgentProcessing()
    {
        // Starts from "false", so conflicts agent processing is on only when the setting reads as
        // "true".
        String isProcessing = "false";
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                      DYNAMIC_SETTING_ENABLE_CONFLICTSAGENT_PROCESSING);
        if(!StringUtils.isBlank(value))
        {
            isProcessing = value;
        }
        return Boolean.valueOf(isProcessing).booleanValue();
    }
    
    public boolean useDataInstances() 
    {        
        // Defaults to false when the setting is missing.
        return Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                DYNAMIC_SETTING_USE_DATA_INSTANCES)).booleanValue();
    }
    
    public void setUseDataInstances(boolean useDataInstances) 
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_USE_DATA_INSTANCES, String.valueOf(useDataInstances));        
    }

    public boolean isBootstrapPerformed()
    {
        // Reads as false until setBootstrapPerformed(true) stores "true".
        return Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_BOOTSTRAP_PERFORMED)).booleanValue();
    }

    public void setBootstrapPerformed(boolean bootstrapPerformed)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_BOOTSTRAP_PERFORMED, String.valueOf(bootstrapPerformed));
    }

    public int getMaxClauseCount()
    {
        // Default 1024. A stored "-1" is treated like a blank value and also yields 1024, not -1.
        int maxClauseCount = 1024;
        String maxClauseCountValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                    DYNAMIC_SETTING_MAX_CLAUSE_COUNT);

        if (!StringUtils.isBlank(maxClauseCountValue) && !maxClauseCountValue.equals("-1"))
        {
            try
            {
                // Other negative values, such as "-5", are parsed and returned as given.
                maxClauseCount = Integer.parseInt(maxClauseCountValue);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for max clause count: " + maxClauseCountValue);
            }
        }
        return maxClauseCount;
    }

    public List<String> getPropertiesToSkipForConflicts() 
    {
        String skipPropertiesForConflicts = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                           DYNAMIC_SETTING_SKIP_PROPERTIES_FOR_CONFLICTS);
        // A blank setting falls back to the single default property name.
        if(StringUtils.isBlank(skipPropertiesForConflicts))
        {
            skipPropertiesForConflicts = OLDWORKPAGE;  // default property to skip for conflicts
        }
        // The split is on bare commas with no trimming. For example, "a, b" yields "a" and " b",
        // and "a,,b" yields an empty middle element. The list returned by Arrays.asList cannot
        // change size.
        return Arrays.asList(skipPropertiesForConflicts.split(","));
    }
    
    public void setConflictsAgentProcessing(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,DYNAMIC_SETTING_ENABLE_CONFLICTSAGENT_PROCESSING, String.valueOf(enable));
    }
    
    public void setMaxClauseCount(int count)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_MAX_CLAUSE_COUNT,
                                                String.valueOf(count));        
    }
    
    public boolean doAutoNodeCleanupAndReIndex()
    {
        // Defaults to false when the setting is missing.
        return Boolean.valueOf(getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                DYNAMIC_SETTING_AUTO_NODE_CLEANUP_AND_REINDEX)).booleanValue();
    }

    public void setAutoNodeCleanupAndReIndex(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_AUTO_NODE_CLEANUP_AND_REINDEX, String.valueOf(enable));
    }    

    public String getReBuildIndexesOnUpgrade()
    {
        // Raw string with no default. Its content is not parsed in this class.
        return getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
            DYNAMIC_SETTING_REBUILD_INDEXES_ON_UPGRADE);
    }

    public void setReBuildIndexesOnUpgrade(String indexes)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_REBUILD_INDEXES_ON_UPGRADE, indexes);
    }    

    public boolean isEncryptionEnabledForSearch()
    {
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                          DYNAMIC_SETTING_ELASTICSEARCH_ENCRYPTION);
        // Inter-node encryption is a dynamic setting here, separate from the SearchConfig
        // in-transit flag returned by isTransitEncryptionEnabled.
        return Boolean.valueOf(isEnabled).booleanValue();
    }
    
    public void setEncryptionForSearch(boolean aEncryption)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_ELASTICSEARCH_ENCRYPTION,
                                                String.valueOf(aEncryption));
    }
    
    public boolean includeOnlySelectedFieldsInFullTextSearch()
    {
        // Defaults to false, so full-text search is not limited to selected fields unless the
        // setting is set to "true".
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                          DYNAMIC_SETTING_FULLTEXTSEARCH_ENABLED);
        return Boolean.valueOf(isEnabled).booleanValue();
    }
    
    public int getIndexThreadPoolSize()
    {
        // Default 1. A parsed value is returned without range checks, and the same pattern holds
        // for the other thread pool getters below.
        int indexThreadPoolSize = 1;
        String indexThreadPoolSizeValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                         DYNAMIC_SETTING_INDEX_THREADPOOL_SIZE);
        if (!StringUtils.isBlank(indexThreadPoolSizeValue))
        {
            try
            {
                indexThreadPoolSize = Integer.parseInt(indexThreadPoolSizeValue);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for index thread pool size: " + indexThreadPoolSizeValue);
            }
        }
        return indexThreadPoolSize;        
    }

    public int getSearchThreadPoolSize()
    {
        // Default 3 search threads when the setting is blank or not numeric.
        int searchThreadPoolSize = 3;
        String searchThreadPoolSizeValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                          DYNAMIC_SETTING_SEARCH_THREADPOOL_SIZE);
        if (!StringUtils.isBlank(searchThreadPoolSizeValue))
        {
            try
            {
                searchThreadPoolSize = Integer.parseInt(searchThreadPoolSizeValue);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for search thread pool size: " + searchThreadPoolSizeValue);
            }
        }
        return searchThreadPoolSize;
    }

    public int getBulkThreadPoolSize()
    {
        int bulkThreadPoolSize = 1;
        String bulkThreadPoolSizeValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                                        DYNAMIC_SETTING_BULK_THREADPOOL_SIZE);
        if (!StringUtils.isBlank(bulkThreadPoolSizeValue))
        {
            try
            {
                bulkThreadPoolSize = Integer.parseInt(bulkThreadPoolSizeValue);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for bulk thread pool size: " + bulkThreadPoolSizeValue);
            }
        }
        return bulkThreadPoolSize;
    }

    public int getForceMergeThreadPoolSize()
    {
        // Default -1 when the setting is blank or not numeric. The refresh pool getter below uses
        // the same default.
        int forceMergeThreadPoolSize = -1;
        String forceMergeThreadPoolSizeValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_FORCEMERGE_THREADPOOL_SIZE);
        if (!StringUtils.isBlank(forceMergeThreadPoolSizeValue))
        {
            try
            {
                forceMergeThreadPoolSize = Integer.parseInt(forceMergeThreadPoolSizeValue);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for force_merge thread pool size: " + forceMergeThreadPoolSizeValue);
            }
        }
        return forceMergeThreadPoolSize;
    }

    public int getRefreshThreadPoolSize()
    {
        int refreshThreadPoolSize = -1;
        String refreshThreadPoolSizeValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_REFRESH_THREADPOOL_SIZE);
        if (!StringUtils.isBlank(refreshThreadPoolSizeValue))
        {
            try
            {
                refreshThreadPoolSize = Integer.parseInt(refreshThreadPoolSizeValue);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for refresh thread pool size: " + refreshThreadPoolSizeValue);
            }
        }
        return refreshThreadPoolSize;
    }

    public void setOnlySelectedFieldsInFullTextSearch(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_FULLTEXTSEARCH_ENABLED,
                                               String.valueOf(enable));
    }

    public boolean isObfuscationForSecuredProperties()
    {
        // Reads the display-secured-properties setting and returns true only when it is "true" in
        // any letter case.
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, 
                                                               DYNAMIC_SETTING_DISPLAY_SECUREDPROPERTIES);
        return Boolean.valueOf(isEnabled).booleanValue();
    }

    public void setObfuscationForSecuredProperties(boolean enable)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_DISPLAY_SECUREDPROPERTIES, String.valueOf(enable));
    }   
    
    public String getPathRepository()
    {
        // Raw path string with no default or validation.
        return getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                              DYNAMIC_SETTING_PATH_REPO);
    }   

    public void setPathRepository(String path)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                       DYNAMIC_SETTING_PATH_REPO,path);
    }  

    public int getFetchSizeForIndexing()
    {
        // 0 is returned when the setting is blank or not numeric. No range check is applied.
        int fetchSize = 0; // default in case setting not explicitly set
        String fetchSizeValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                                                               DYNAMIC_SETTING_FETCH_SIZE);
        if (!StringUtils.isBlank(fetchSizeValue))
        {
            try
            {
                fetchSize = Integer.parseInt(fetchSizeValue);
            }
            catch (NumberFormatException nfe)
            {
                oLog.warnForced("Invalid value specified for fetchSize: " + fetchSizeValue);
            }
        }
        return fetchSize;
    }    

    public void setFetchSizeForIndexing(int count)
    {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,DYNAMIC_SETTING_FETCH_SIZE,String.valueOf(count));
    }
    public boolean isNestedSupportEnabled()
    {
        // Defaults to false when the setting is missing.
        String isEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_ENABLE_NESTEDSUPPORT);
        return Boolean.valueOf(isEnabled).booleanValue();
    }

    public boolean isQueueProcessorEnabled()
    {
        String isQPEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_ENABLE_QUEUEPROCESSOR_SEARCH);
        // Only a null value means enabled. An empty or blank string goes through Boolean.valueOf
        // and gives false.
        return (isQPEnabled == null ) ? true : Boolean.valueOf(isQPEnabled).booleanValue();
    }

    
    public int getMaxReplicaCount()
    {
        // readIntegerOption returns 2 when the setting is blank or not numeric.
        return readIntegerOption(DYNAMIC_SETTING_MAXIMUM_REPLICAS, 2);
    }

    public int getNumOfShards()
    {
        // readIntegerOption returns 3 when the setting is blank or not numeric.
        return readIntegerOption(DYNAMIC_SETTING_NUM_SHARDS, 3);
    }

    public boolean doesSettingForceLegacyBatchIndexing() {
        // The instance flag is checked first. When it is true, the || short-circuits and the
        // static setting is not read at all.
        return forceLegacyBatchIndexingProgramatically || readLegacyBatchIndexingSetting(getSystemSettings());
    }

    public int getThreadTimeoutInSeconds(){
        String threadTimeoutInSeconds = getSystemSettings().getDynamic(FTSSettings.DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                FTSSettings.DYNAMIC_SETTING_THREAD_TIMEOUT);
        // Default 300 seconds, used when the setting is blank or not numeric.
        int timeout = 300;
        if (StringUtils.isBlank(threadTimeoutInSeconds)) {
            // A missing setting is logged at debug level only. Only a non-numeric value produces a
            // forced warning.
            oLog.debug("Setting %s is not set, using default value %d", FTSSettings.DYNAMIC_SETTING_THREAD_TIMEOUT, 300);
        } else {
            try {
                // A parsed value is not range-checked, so 0 or a negative number is returned as
                // given.
                timeout = Integer.parseInt(threadTimeoutInSeconds);
            } catch (NumberFormatException nfe) {
                oLog.warnForced("Invalid value specified for %s :: %s.  Will use default value %d"
                        , FTSSettings.DYNAMIC_SETTING_THREAD_TIMEOUT, threadTimeoutInSeconds, timeout);
            }
        }
        return timeout;
    }

    public static boolean readLegacyBatchIndexingSetting(SystemSettings settings) {
        // Only the first call reads the store. Later calls return the cached value, ignore their
        // settings argument, and do not see later changes to the setting.
        if (useLegacyBatchIndexing == null) {
            String forceLegacySetting = settings.getDynamic("Pega-SearchEngine", DYNAMIC_SETTING_FORCE_LEGACY_BATCHING);
            // Boolean.parseBoolean gives false for null or any text other than "true" in any
            // letter case, so a missing setting caches false.
            useLegacyBatchIndexing = Boolean.parseBoolean(forceLegacySetting);
        }
        return useLegacyBatchIndexing;
    }

    public void forceLegacyBatchIndexingSetting() {
        // Affects only this instance. Other FTSSettings objects and the static cached value are
        // unchanged.
        this.forceLegacyBatchIndexingProgramatically = true;
    }

    private SystemSettings getSystemSettings() {
        // Not cached: the provider is asked for the SystemSettings on every getter and setter
        // call.
        return execProviderForModules.getSystemSettings();
    }


    public long getAllowedDocumentThreshold() {
        // Equal to getBatchRequestBatchSize widened to long, so it follows the same default of 100
        // and the same rule that negative values are rejected.
        return getBatchRequestBatchSize();
    }

    public int getMaximumNumberOfMessageRequeueAttempts(){
        // Default 3, used when the setting is blank, not numeric, or negative.
        int messageRequeueAttempts = 3;
        String stringValOfMessageRequeueConfig = getSystemSettings().getDynamic(FTSSettings.DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                FTSSettings.DYNAMIC_SETTING_MAX_MESSAGE_REQUEUE_ATTEMPTS);
        if (StringUtils.isBlank(stringValOfMessageRequeueConfig)) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Setting %s is not set, using default value %d", FTSSettings.DYNAMIC_SETTING_MAX_MESSAGE_REQUEUE_ATTEMPTS, messageRequeueAttempts);
            }
        } else {
            try {
                int tempMessageRequeueAttempts = Integer.parseInt(stringValOfMessageRequeueConfig);
                // Zero is accepted and returned as 0.
                if (tempMessageRequeueAttempts >= 0) {
                    messageRequeueAttempts = tempMessageRequeueAttempts;
                } else {
                    oLog.warnForced("Invalid negative value specified for %s :: %s.  Will use default value %d", FTSSettings.DYNAMIC_SETTING_MAX_MESSAGE_REQUEUE_ATTEMPTS, stringValOfMessageRequeueConfig, messageRequeueAttempts);
                }
            } catch (NumberFormatException nfe) {
                oLog.warnForced("Invalid value specified for %s :: %s.  Will use default value %d", FTSSettings.DYNAMIC_SETTING_MAX_MESSAGE_REQUEUE_ATTEMPTS, stringValOfMessageRequeueConfig, messageRequeueAttempts);
            }
        }
        return messageRequeueAttempts;

    }

    @Override
    public String getSearchDeploymentType()
    {
        // The deployment type comes from SearchConfig, not from a dynamic setting.
        String searchDeploymentType = searchConfig.getSearchDeploymentType();
        if(null == searchDeploymentType) {
            oLog.warnForced("Error: Could not retrieve searchDeploymentType!");
            // A null type is replaced with this fixed name after a forced warning. Any non-null
            // value, even an empty one, is returned unchanged.
            searchDeploymentType = "EmbeddedElasticSearch";
        }
       return searchDeploymentType;

    }

    @Override
    @Deprecated
    public boolean isSearchServiceEnabled() {
        // Delegates straight to SearchConfig without reading any dynamic setting.
        return searchConfig.isUsingSearchService();
    }

    @Override
    public boolean isSRSSearcherEnabled() {
        String srsSearcherEnabled = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_SRS_SEARCHER_ENABLED);
        // A blank setting means the searcher is enabled. Otherwise only "true" in any letter case
        // enables it.
        if (StringUtils.isBlank(srsSearcherEnabled)) {
            return true;
        }

        return Boolean.parseBoolean(srsSearcherEnabled);
    }

    @Override
    public boolean isExperimentalFeatureEnabled() {
        String attachmentFeatureEnabled = getSystemSettings().getDynamic(
            DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
            DYNAMIC_SETTING_EXPERIMENTAL_FEATURES_ENABLED);

        // Only a non-blank value can disable the features, and it must be text other than "true"
        // in any letter case to do so.
        if (StringUtils.isBlank(attachmentFeatureEnabled)) {
            // Enabled by default when the setting is not set.
            return true;
        }

        return Boolean.parseBoolean(attachmentFeatureEnabled);
    }

    @Override
    public int provideIntegerOption(IntegerOptionDefinition option)
    {
        // Reads the option's own setting name under the search ruleset, using the option's default
        // for blank or non-numeric values.
        return readIntegerOption(option.getSettingName(), option.getDefaultValue());
    }

    @Override
    public Duration provideTimeout(TimeoutDefinition timeout) {
        // Looks the setting up under the search ruleset by the definition's name. The definition
        // also supplies the default and the time unit.
        String rawValue = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                timeout.getSettingName());
        // The default stands unless a numeric value is present.
        Duration timeoutValue = timeout.getDefaultTimeout();
        if (StringUtils.isBlank(rawValue)) {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Setting %s is not set, using default value %d ms", timeout.getSettingName(), timeout.getDefaultTimeout().toMillis());
            }
        } else {
            try {
                // The stored integer is read in the definition's own unit. For example, "30" with
                // a seconds unit gives a 30-second Duration, while the same "30" with a
                // milliseconds unit gives 30 ms.
                timeoutValue = Duration.of(Integer.parseInt(rawValue), timeout.getSettingTimeUnit());
            } catch (NumberFormatException nfe) {
                // The log message shows the default in milliseconds, whatever unit the setting
                // itself uses.
                oLog.warnForced("Invalid value specified for %s :: %s.  Will use default value %d ms",
                        timeout.getSettingName(), rawValue, timeout.getDefaultTimeout().toMillis());
            }
        }
        return timeoutValue;

    }

    private int readIntegerOption(String optionName, int defaultValue) {
        // Shared by getMaxReplicaCount, getNumOfShards and provideIntegerOption. It always reads
        // under the search ruleset.
        String valueAsString = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, optionName);

        // A blank value returns the default with no log at all.
        if(StringUtils.isBlank(valueAsString)) {
            return defaultValue;
        }
        try
        {
            // A parsed value is returned without range checks, so "0" or "-4" comes back as given.
            return Integer.parseInt(valueAsString);
        }
        catch (NumberFormatException nfe)
        {
            // A non-numeric value is logged only at debug level before the default is returned.
            if(oLog.isDebugEnabled()) {
                oLog.debug("Invalid value specified for '" + optionName + "': '" + valueAsString + "'");
            }
            return defaultValue;
        }
    }

    /**
     * Check if performance statistics are enabled for custom indexing.
     * 
     * @return {@code true} if performance statistics are enabled; {@code false} otherwise
     */
    public boolean isCustomIndexingPerformanceStatisticsEnabled()
    {
        String performanceStats = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET,
                DYNAMIC_SETTING_PERFORMANCE_STATS);
        // Boolean.parseBoolean gives false for a missing setting and for any text other than
        // "true" in any letter case, so statistics are off by default.
        return Boolean.parseBoolean(performanceStats);
    }
}
