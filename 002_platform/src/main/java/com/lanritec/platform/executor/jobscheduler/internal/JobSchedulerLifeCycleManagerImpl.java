/*
 * Keeps job scheduler rule instances registered with the scheduler service. At startup it queries
 * the distinct purposes of Rule-Async-JobScheduler instances inside an async requestor and opens
 * each one. Each is turned into a JobScheduleConfig, stored in the registry under its upper-cased
 * purpose, and scheduled when it is eligible and enabled. Re-registration repeats the walk, first
 * dropping disabled entries and cancelling runtimes whose instance handle changed or that use the
 * system runtime context. Start, stop, cancel and adhoc runs all work from registry entries and
 * runtime details, and these paths share the rule set list hash and the isRegisteredJob flag.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.factory.StringBuilderFactory;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRSecurityException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.internal.config.AsyncProcessorConfigException;
import com.lanritec.platform.executor.internal.util.AsyncRequestorUtils;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerLifeCycleManager;
import com.lanritec.platform.executor.jobscheduler.JobState;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.executor.jobscheduler.internal.eventservice.JobSchedulerPersistanceHandler;
import com.lanritec.platform.executor.jobscheduler.internal.eventservice.StartupJobCompletedHandler;
import com.lanritec.platform.executor.jobscheduler.internal.eventservice.StartupJobStartHandler;
import com.lanritec.platform.executor.jobscheduler.internal.execution.handlers.JobSchedulerUsageMonitor;
import com.lanritec.platform.executor.jobscheduler.internal.execution.handlers.PdcSupportHandler;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;
import com.lanritec.platform.executor.queueprocessor.AsyncProcessorException;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManager;
import com.lanritec.platform.executor.systemruntimecontext.internal.SystemRuntimeContextManagerImpl;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar;

import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Implementation for JobSchedulerLifeCycleManager .
 */
public class JobSchedulerLifeCycleManagerImpl implements JobSchedulerLifeCycleManager {

    private static final String VERSION = "$Id$";
    private final NodeClassification nodeClassification;
    private final PRSessionProviderForModules sessionProvider;
    private final ActivityExecutor executor;
    @Nonnull private final BackgroundProcessControllerForUpgradeRegistrar backgroundProcessController;
    private final RegistrationEligibilityService registrationEligibilityService;

    /**
     * Becomes true in the finally blocks of the first registration or re-registration attempt,
     * even after a failure, and is passed to both eligibility checks; volatile so that write is
     * visible to threads that later schedule jobs.
     */
    volatile private boolean isRegisteredJob=false;
    
    private static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");
    private final JobSchedulerDependencies dependencies;
    private final SchedulerService scheduler;
    private final JobRuntimeDetailsProvider runtimeDetailsprovider;
    /**
     * Registry of JobScheduleConfig by purpose. Entries stay after stopJob and cancelAllJobs, and
     * are removed by the public cancelJobScheduler, by disabled-job pruning and by the
     * security-failure path of re-registration.
     */
    private final RegisteredJobs registeredJobs;
    private final SystemRuntimeContextManager systemRuntimeContextManager;
    private AsyncRequestorUtils asyncRequestorUtils;
    
   
    /**
     * Rule Set List hash - used for comparing the hash values.
     */
    private String ruleSetListHash;
    
    
    
    public AsyncRequestorUtils getAsyncRequestorUtils() {
		return asyncRequestorUtils;
	}
    
    /**
     * Wires collaborators taken from the dependencies bundle; the activity executor is built
     * around the system runtime context manager passed in.
     */
    @Inject
    public JobSchedulerLifeCycleManagerImpl(JobSchedulerDependencies dependencies,
    		PRSessionProviderForModules sessionProvider,NodeClassification nodeClassification, AsyncRequestorUtils asyncRequestorUtils, SystemRuntimeContextManagerImpl systemRuntimeContextManager, BackgroundProcessControllerForUpgradeRegistrar backgroundProcessController, RegistrationEligibilityService registrationEligibilityService) {
    	this.dependencies=dependencies;
    	this.nodeClassification = nodeClassification;
        this.sessionProvider=sessionProvider;
        this.executor=new ActivityExecutor(systemRuntimeContextManager);
        this.backgroundProcessController = backgroundProcessController;
        this.registrationEligibilityService = registrationEligibilityService;
        this.scheduler=this.dependencies.getJobScheduler();
        // Runs before runtimeDetailsprovider, registeredJobs and the remaining fields are
        // assigned, so it may rely only on scheduler and sessionProvider, which are already set.
        registerListeners(scheduler); 
        this.runtimeDetailsprovider=this.dependencies.getRuntimeDetailsprovider();
        this.registeredJobs=this.dependencies.getregisteredJobs();
        this.asyncRequestorUtils=asyncRequestorUtils;
        this.systemRuntimeContextManager = systemRuntimeContextManager;
    }
    
	public JobSchedulerDependencies getDependencies() {
		return this.dependencies;
	}
     
    /**
     * Attaches three event handlers: start and completion of startup jobs go to handlers built on
     * the session provider's startup job utilities, and JOB_COMPLETED events go to a persistence
     * handler.
     */
    private void registerListeners(SchedulerService jScheduler) {
        jScheduler.registerListener(JobSchedulerEventType.STARTUP_JOB_STARTED, new StartupJobStartHandler(sessionProvider.getStartupJobUtils()));
        jScheduler.registerListener(JobSchedulerEventType.STARTUP_JOB_COMPLETED, new StartupJobCompletedHandler(sessionProvider.getStartupJobUtils()));
        jScheduler.registerListener(JobSchedulerEventType.JOB_COMPLETED, new JobSchedulerPersistanceHandler(sessionProvider));
    }

    /**
     * Records the requestor's encoded rule set list. It is called from the condition lambdas of
     * registration and of hash-checked re-registration; startAllJobs passes thread -> true and
     * leaves it untouched. The hash stays null until the first call.
     */
    private void updateRSLHash(PRThread thread) {
        ruleSetListHash=thread.getAuthorization().getEncodedRuleSetList();
    }

    /**
     * Startup registration does nothing when async executor mode is off. Otherwise it registers a
     * background-process listener and then either relies on default system runtime context
     * creation or walks all job scheduler instances itself.
     */
    @Override
    public void registerJobSchedulers() {
    	if (!dependencies.getModeConfig().isAsyncExecutorEnabled()) {
    		oLog.infoForced("Job Scheduler initialization is skipped due to: " + dependencies.getModeConfig().getDisableReason());
    		return;
    	}
    	
        // The listener receives this manager and a flag that is false when only start-up jobs are
        // allowed.
        backgroundProcessController.registerBackgroundProcess(new JobSchedulerBackgroundProcessEventListener(this, !registrationEligibilityService.areJobsDisabledExceptStartUpJobs()));
        
        boolean defaultSRCCreated = systemRuntimeContextManager.createDefaultSRCIfNeeded();
        if (defaultSRCCreated) {
            // if default SRC was created job registration will be done in the listener, so we can skip it here.
            oLog.infoForced("Job Scheduler initialization was done indirectly - by creation of default System-Runtime-Context");
        } else {
            oLog.debug("Starting initialization of Job Scheduler.");
            if (registrationEligibilityService.areJobsDisabledExceptStartUpJobs()) {
                oLog.infoForced("Starting only start-up jobs");
            }
            
            try {
                // The work lambda logs and swallows a failed purpose query. Failures for single
                // purposes are handled inside resolveScheduleInstances, so one bad job does not
                // stop the rest. The condition records the rule set list hash and always returns
                // true.
                asyncRequestorUtils.executeInAsyncRequestor((PRThread thread) -> {
                    try {
                        resolveScheduleInstances(retrieveScheduleInstances(thread), thread);
                    } catch (DatabaseException ex) {
                        oLog.error("Failed to identify and register the Job Shedulers ", ex);
                    }
                    return null;
                }, (PRThread thread) -> {
                    updateRSLHash(thread);
                    return true;
                });
            } catch (Exception | PRSecurityException ex) {
                oLog.error("Failed to identify and register the Job Shedulers ", ex);
            } finally {
                // Runs whatever the outcome, so isRegisteredJob is true after the first attempt;
                // the branch taken when the default context was created never sets it.
                isRegisteredJob = true;
            }
        }
        
    }
    
    /**
     * Resolves and schedules a single purpose in an async requestor. Unlike startup registration,
     * config and database errors propagate as AsyncProcessorException. An existing runtime for
     * that purpose is not cancelled first.
     */
    @Override
    public void registerJobScheduler(final String purpose) {
        try {
            // Carries the class key; resolveJob adds the purpose before opening the instance.
            final StringMap keys = new HashStringMap();
            final String xpath = "pxObjClass";
            keys.put(xpath, "Rule-Async-JobScheduler");
            asyncRequestorUtils.executeInAsyncRequestor((PRThread thread) -> {
				try {
					resolveAndSchedule(keys, purpose, thread);
				} catch (AsyncProcessorConfigException e) {
					oLog.error("Exception occured while reading job info", e);
					throw new AsyncProcessorException(e);
				} catch (DatabaseException e) {
					throw new AsyncProcessorException(e);
				}
				return null;

			}, (PRThread thread) -> {
                updateRSLHash(thread);
                return true;
            });
        } catch (PRSecurityException ex) {
            oLog.error("Failed to get requestor to register the Job", ex);
            throw new AsyncProcessorException(ex);
        }
    }
    
    /**
     * Looks up the registry with the purpose exactly as given, without the upper-casing startJob
     * applies. A hit requests a one-time run; a miss is only logged at debug level, while an
     * ineligible job throws from scheduleAdhocRun.
     */
    @Override
    public void scheduleAdhocJob(final String purpose) {
    	JobScheduleConfig jobScheduleConfig = registeredJobs.getRegisterJob(purpose);
    	if(jobScheduleConfig!=null) {
	    		try {
						scheduleAdhocJob(purpose, jobScheduleConfig);
				} catch (AsyncProcessorConfigException e) {
					oLog.error("Exception occured while reading job info", e);		
					throw new AsyncProcessorException(e);
				}
    			oLog.debug("Resolved Job Scheduler for  [%s].",purpose);
        	} else {
            oLog.debug("Unable to identify Job Scheduler for [%s].",purpose);
        }
    }

    /**
     * Re-registers through a condition that refreshes the hash as a side effect. For example, old
     * 'A' and new 'A' give false; old 'A' and new 'B' give true. A blank new hash gives true, and
     * so does the first call, when the old hash is null.
     */
    @Override
    public void validateAndReRegisterAllJobSchedulers() {
        Predicate<PRThread> condition = (PRThread thread) -> {
            String oldHash = ruleSetListHash;
            updateRSLHash(thread);
            String newHash = ruleSetListHash;
            // return true if ruleSetListHash is blank or has changed.
            return !StringUtils.isNotBlank(newHash) || !newHash.equals(oldHash);
        };
        validateAndReRegisterAllJobSchedulers(condition);
    }

    /**
     * Shared by hash-checked re-registration and startAllJobs. A requestor security failure
     * cancels every registered job and drops it from the registry without waiting, and any other
     * failure is wrapped. Once past the mode check, the registered flag is set in every case.
     */
    private void validateAndReRegisterAllJobSchedulers(Predicate<PRThread> condition) {
    	if (!dependencies.getModeConfig().isAsyncExecutorEnabled()) {
    		oLog.info("Not re-registering job schedulers due to: " + dependencies.getModeConfig().getDisableReason());
    		return;
    	}
        
        try {
            asyncRequestorUtils.executeInAsyncRequestor((PRThread thread) -> {
                try {
                    reRegisterAllJobs(thread);
                } catch (DatabaseException ex) {
                    oLog.error("Failed to validate and re-register Job Schedulers ", ex);
                    throw new AsyncProcessorException(ex);
                }
                return null;
            }, condition);
        } catch (PRSecurityException ex) {
            oLog.error("Failed to get requestor to register Job Schedulers", ex);
            cancelAllRegisterJobs(true, false);
            throw new AsyncProcessorException(ex);
        } catch (Exception ex) {
            oLog.error("Failed to validate and re-register Job Schedulers ", ex);
            throw new AsyncProcessorException(ex);
        } finally {
            isRegisteredJob = true;
        }
    }
    
    @Override 
    public void cancelJobScheduler(String pyPurpose) {
    	cancelJobScheduler(pyPurpose, true);
    }
    
    /**
     * Cancels the runtime only when one exists for the purpose, but removes the registry entry
     * whenever asked, so a job that was never scheduled is still unregistered.
     */
    private void cancelJobScheduler(String pyPurpose, boolean removeFromRegisteredJobs) {
    	if (isJobScheduled(pyPurpose)) {
            scheduler.cancelJob(pyPurpose);
    	}
    	if (removeFromRegisteredJobs) {
            registeredJobs.removeRegisterJob(pyPurpose);
    	}
    }
    
    @Override 
    public boolean startJob(final String aJobName ) {
    	JobScheduleConfig jobScheduleConfig = getJobScheduledConfig(aJobName);
    	if(jobScheduleConfig == null){
    		oLog.error("Unable to start when  job  is removed  : %s", aJobName);
    		throw new AsyncProcessorException("Start action can not start the job " + aJobName +"  is  removed . " );
    	}
    	
		boolean started;
		try {
			// This returns false when scheduleJob declines because the job is ineligible or
			// disabled.
			started = scheduleJob(executor, jobScheduleConfig);
		} catch (Exception ex) {
			oLog.error(ex, "Unable to start  job    : %s", aJobName);
			throw new AsyncProcessorException(ex);
		}
		return started;
	}

	private JobScheduleConfig getJobScheduledConfig(String aJobName) {
		return registeredJobs.getRegisterJob(aJobName.toUpperCase());
	}
	
	/**
	 * A job counts as scheduled when the runtime details provider has a runtime for its id.
	 */
	private boolean isJobScheduled(String pyPurpose) {
		return runtimeDetailsprovider.getJobRunTimeByJobId(pyPurpose) != null;
	}
    
    /**
     * Cancels every job in the registry and optionally removes the entries. With
     * waitForStoppingOfAllJobs set, it polls once a second until the current node reports zero
     * scheduled jobs; an interrupt ends the wait with an exception.
     */
    private void cancelAllRegisterJobs(boolean removeFromRegisteredJobs, boolean waitForStoppingOfAllJobs) {
        Set<String> scheduledJobs = findAllRegisterJobs();
        oLog.debug("Cancelling all registred jobs: %s", scheduledJobs);
        for (String jobId : scheduledJobs) {
            cancelJobScheduler(jobId, removeFromRegisteredJobs);
        }
        if (waitForStoppingOfAllJobs) {
        	while(runtimeDetailsprovider.getCountOfScheduledJobsOnCurrentNode()!=0) {
            	try {
            		Thread.sleep(1000L);
				} catch (InterruptedException ex) {
					oLog.error("Interrupted while waiting for cancellation  of job schedulers",ex);
					throw new AsyncProcessorException("All jobs are not completed",ex);
				}
            }
        }
    }
    
    private Set<String> findAllRegisterJobs() {
    	return registeredJobs.findAllRegisterJobs();
    }

    /**
     * Handles each purpose in this order: prune a disabled registry entry, cancel a running job
     * that vanished, changed or uses the system runtime context, then schedule it. Errors are
     * logged and alerted per purpose, so the loop continues.
     */
    private void reRegisterAllJobs(PRThread thread) throws DatabaseException {
        // Get all job scheduler purposes from the database
        Iterator<ClipboardProperty> jobLIstIterator = retrieveScheduleInstances(thread);
        // Reused across iterations; resolveJob overwrites pyPurpose for each one.
        final StringMap keys = new HashStringMap();
        final String xpath = "pxObjClass";
        keys.put(xpath, "Rule-Async-JobScheduler");
        while (jobLIstIterator.hasNext()) {
            ClipboardPage currentJob = jobLIstIterator.next().getPageValue();
            String purpose = currentJob.getString("pyPurpose");
            try {
                // Get the job from Pega (data base)
                ClipboardPage resolvedJob = resolveJob(keys, thread, purpose);
                removeFromResolvedJobListForDisableJob(purpose);
                cancelUpdatedOrInvalidJob(purpose, resolvedJob);
                scheduleValidJob(resolvedJob,purpose);
            } catch (Exception e) {
            	oLog.error(e, "Failed to register the Job Scheduler with  [%s].", purpose);
            	dependencies.getAlertLogger().logRegistrationFailureAlert(purpose, e);
            }
        }
    }
    
	/**
	 * Removes the registry entry only if one exists and its config is disabled; an enabled or
	 * absent entry is left alone.
	 */
	private void removeFromResolvedJobListForDisableJob(String aPurpose) {
		Optional.ofNullable(registeredJobs.getRegisterJob(aPurpose))
				.filter(cfg -> !cfg.isEnabled())
				.ifPresent(cfg -> {
					oLog.debug("%s is disabled. Remove from job registry.", aPurpose);
					registeredJobs.removeRegisterJob(aPurpose);		
		});
	}

	/**
	 * Jobs using the system runtime context are scheduled even when a runtime was found. Otherwise
	 * only purposes without a runtime are scheduled, so an unchanged running job is left as it is.
	 */
	private void scheduleValidJob(ClipboardPage aResolvedJob, String aPurpose) throws AsyncProcessorConfigException {
        if (null == runtimeDetailsprovider.getJobRunTimeByJobId(aPurpose) || useSystemRuntimeContext(aResolvedJob)) {
        	scheduleJob(aPurpose, aResolvedJob);
        }
    }
	
	/**
	 * Does nothing when no runtime exists. Otherwise it cancels through the public
	 * cancelJobScheduler, which also removes the registry entry; scheduleJob stores a fresh one
	 * when it schedules again.
	 */
	private void cancelUpdatedOrInvalidJob(String aPurpose, ClipboardPage aResolvedJob) {
		JobRunTime scheduledJOb = runtimeDetailsprovider.getJobRunTimeByJobId(aPurpose);
		
		if (scheduledJOb == null) {
			return;
		}
		// cancel job if it was updated / removed
		if (aResolvedJob==null || definitionHasChanged(aResolvedJob) || useSystemRuntimeContext(aResolvedJob)) {
			cancelJobScheduler(scheduledJOb.getJobId());
		}
	}
	
	/**
	 * Detects an edited rule by comparing its pzInsKey with the handle kept in the registry.
	 * Objects.equals treats two nulls as equal, so handles 'X' and 'X' give false and 'X' and 'Y'
	 * give true. A missing registry entry counts as changed.
	 */
	private boolean definitionHasChanged(ClipboardPage aResolvedJob) {
		String purpose = aResolvedJob.getString("pyPurpose");
		JobScheduleConfig registeredJob = registeredJobs.getRegisterJob(aResolvedJob.getString("pyPurpose"));
		
		// job is missing from the registry, treat it as changed
		if (registeredJob == null) {
			oLog.error("Job registry is missing %s config.", purpose);
			return true;
		}
		
		// compare the instance handle of the resolved rule with the one kept in the registry
		String currHandle = aResolvedJob.getString("pzInsKey");
		String prevHandle = registeredJob.getHandle();
		boolean hasChanged = !Objects.equals(prevHandle, currHandle);
		
		if (hasChanged) {
			oLog.trace("%s has changed. [prev: %s; curr: %s]", purpose, prevHandle, currHandle);
		}
		
		return hasChanged;
	}

    /**
     * Runs the purpose query into a fresh Code-Pega-List page and returns an iterator over its
     * pxResults pages, each carrying one pyPurpose.
     */
    private Iterator<ClipboardProperty> retrieveScheduleInstances(PRThread thread) throws DatabaseException {
       
        ClipboardPage resultsPage = thread.createPage("Code-Pega-List", "");
        resultsPage.putString("pxObjClass", "Code-Pega-List");
        resultsPage.putString("pyMaxRecords", "0");
 
        thread.getDatabase().executeRDB(prepareJobSchedulerQuery(), resultsPage);

        return resultsPage.getProperty("pxResults").iterator();
    }
    
    /**
     * Builds a query for the distinct purposes of Rule-Async-JobScheduler instances, so a purpose
     * shared by several instances is resolved once; the braced class reference is passed to
     * executeRDB as written.
     */
    private String prepareJobSchedulerQuery() {
       
        StringBuilder sb = StringBuilderFactory.acquire(256);
        sb.append("select distinct ")
          .append("pyPurpose")
          .append(" as \"")
          .append("pyPurpose")
          .append("\"")
          .append(" from {Class:")
          .append("Rule-Async-JobScheduler")
          .append("} where ")
          .append("pxObjClass")
          .append(" = '")
          .append("Rule-Async-JobScheduler")
          .append("'");
       
        return StringBuilderFactory.exchangeForString(sb);
    }

    /**
     * Startup counterpart of reRegisterAllJobs: resolves and schedules each purpose without
     * cancelling anything, and logs and alerts per-purpose failures so the loop continues.
     */
    private void resolveScheduleInstances(Iterator<ClipboardProperty> iterator, PRThread thread) {
        StringMap keys = new HashStringMap();
        String xpath = "pxObjClass";
        keys.put(xpath, "Rule-Async-JobScheduler");

        while(iterator.hasNext()) {
            ClipboardPage currentJob = iterator.next().getPageValue();
            
            String purpose = currentJob.getString("pyPurpose");
            try {
                resolveAndSchedule(keys, purpose, thread);
            } catch (Exception e) {
            	oLog.error("Failed to register the Job Scheduler with  ["+purpose+"].", e);
            	dependencies.getAlertLogger().logRegistrationFailureAlert(purpose, e);
            }
        }
    }
    
    /**
     * A new JobScheduleConfig built from the registered one carries the adhoc flag, so setAdhocRun
     * is not called on the registry entry itself.
     */
    private void scheduleAdhocJob(final String purpose, JobScheduleConfig jobScheduleConfig) throws AsyncProcessorConfigException {
    	if (jobScheduleConfig != null) {
    		JobScheduleConfig adhocJobConfig = new JobScheduleConfig(jobScheduleConfig);
    		adhocJobConfig.setAdhocRun(true);
    		scheduleAdhocRun(executor, adhocJobConfig);    		
    		oLog.debug("Adhoc run was enabled for resolved Job [%s].", purpose);
    	} else {
    		oLog.debug("Unable to retrieve JobSchedulerConfig for Job [%s].", purpose);
    	}
    }
    
    /**
     * Checks registration eligibility only, not the enabled flag or override state that
     * scheduleJob consults. It throws rather than returning false when the job is ineligible, and
     * scheduling failures are wrapped with the job name.
     */
    private void scheduleAdhocRun(ActivityExecutor executor, JobScheduleConfig scheduleJobConfig) {
    	if(registrationEligibilityService.isEligibleForRegistration(scheduleJobConfig, isRegisteredJob)) {
    		try {    			    			
	        	scheduler.scheduleOneTimeRun(createJobProcessor(executor, scheduleJobConfig));
	        	oLog.debug("Registering adhoc run for Job Scheduler[%s].", scheduleJobConfig.getName());
	        	oLog.debug("Job Scheduled : %s", scheduleJobConfig);
    		} catch (Exception ex) {
    			oLog.error(ex,"Failed to schedule adhoc run for Job Scheduler[%s].", scheduleJobConfig.getName());
    			throw new AsyncProcessorException("Failed to schedule adhoc run for Job Scheduler["+scheduleJobConfig.getName()+"].",ex);
    		}
    	 } else {
    		oLog.debug("Adhoc run for Job Scheduler [%s] is not scheduled because either it is not enabled or not applicable for current node", scheduleJobConfig.getName());
    		throw new AsyncProcessorException("Adhoc run for Job Scheduler ["+scheduleJobConfig.getName()+"] is not scheduled because either it is not enabled or not applicable for the selected node");
        }
    }
    
    private void resolveAndSchedule(StringMap keys, String purpose, PRThread thread) throws DatabaseException, AsyncProcessorConfigException  {
    	ClipboardPage resolvedJob=resolveJob(keys, thread, purpose);
    	// resolveJob may yield null, which scheduleJob logs and skips.
    	scheduleJob(purpose, resolvedJob);
    }
    
    /**
     * Clears the access group for system-runtime-context jobs before building the config. The
     * config is stored even when the job turns out ineligible or disabled, so startJob can still
     * find it later.
     */
    private void scheduleJob(final String purpose, ClipboardPage resolvedJob) throws AsyncProcessorConfigException {
    
    	if (resolvedJob != null) {
    		resetAccessGroup(resolvedJob);
    		JobScheduleConfig jobScheduleConfig = new JobScheduleConfig(resolvedJob, dependencies.getRecurrencePatternFactory(), nodeClassification, dependencies.getAlertService());
    		addResolvedJob(purpose,jobScheduleConfig); //NOSONAR
    		schedule(executor, jobScheduleConfig);
    		oLog.debug("Resolved Job Scheduler for  [%s].",purpose);
    	} else {
    		oLog.debug("Unable to identify Job Scheduler for [%s].",purpose);
    	}
    }

	private void resetAccessGroup(ClipboardPage resolvedJob) {
		if (useSystemRuntimeContext(resolvedJob)) {
			resolvedJob.putString("pyAccessGroup", "");
		}
	}

	/**
	 * Reads pyAccessGroupContext. When true, the access group is reset and re-registration cancels
	 * and schedules the job again.
	 */
	private boolean useSystemRuntimeContext(ClipboardPage resolvedJob) {
		return resolvedJob.getBoolean("pyAccessGroupContext");
	}

	/**
	 * Mutates the shared keys map by adding pyPurpose, then opens the instance matching class and
	 * purpose; callers handle a null result as a missing job.
	 */
	private ClipboardPage resolveJob(StringMap keys, PRThread thread, String purpose) throws DatabaseException {
		keys.put("pyPurpose", purpose);
		return thread.getDatabase().open(keys, false);
	}
	
	/**
	 * Wrapper used by startup and re-registration paths that only logs when the job was not
	 * scheduled.
	 */
	private void schedule(ActivityExecutor executor, JobScheduleConfig scheduleJobConfig) 
															throws AsyncProcessorConfigException {
		if (scheduleJob(executor, scheduleJobConfig)) {
			return;
        }
		
		oLog.debug("Job Scheduler [%s] is not registered "
				+ " due to either it is not enabled or not applicable for current node or it is startup only.", 
                scheduleJobConfig.getName());
	}
	
	/**
	 * Schedules only when the eligibility service accepts the config, given the current
	 * isRegisteredJob flag, and the job is enabled. The config's applicable strategy places it on
	 * the scheduler, each time with a new processor.
	 */
	private boolean scheduleJob(ActivityExecutor executor, JobScheduleConfig scheduleJobConfig)
															throws AsyncProcessorConfigException {
			if (registrationEligibilityService.isEligibleForRegistration(scheduleJobConfig, isRegisteredJob) 
					&& isJobEnabled(scheduleJobConfig)) {           
	        scheduleJobConfig.getApplicable().schedule(scheduleJobConfig, scheduler, createJobProcessor(executor, scheduleJobConfig));
	        oLog.debug("Registering the Job Scheduler [%s].", scheduleJobConfig.getName());
	        oLog.debug("Job Scheduled : %s", scheduleJobConfig);
	        return true;
		}
		return false;
	}
	
	/**
	 * An override instance, when present, replaces the config's own enabled flag; for example, a
	 * config that is enabled with an override status of false gives false. Database failures
	 * become AsyncProcessorConfigException carrying only the message.
	 */
	private boolean isJobEnabled(JobScheduleConfig scheduleJobConfig) throws AsyncProcessorConfigException {
	        boolean isEnabled = scheduleJobConfig.isEnabled();
	        try {
	            com.google.common.base.Optional<JobState> overrideInstance = dependencies.getJobSchedulerOverrideInstanceService()
	                    .findOverrideInstance(scheduleJobConfig.getName());
	            return overrideInstance.isPresent() ? overrideInstance.get().getJobStatus() : isEnabled;
	        }catch(DatabaseException e) {
	        	throw new AsyncProcessorConfigException(e.getMessage());
	        }
	}
	
	
	/**
	 * Stores under the upper-cased purpose, so 'dailyJob' becomes 'DAILYJOB', matching the lookup
	 * in startJob.
	 */
	private void addResolvedJob(String purpose,JobScheduleConfig jobScheduleConfig) {        
        registeredJobs.store(purpose.toUpperCase(), jobScheduleConfig);
	}

	/**
	 * Cancels the running job but keeps its registry entry, so startJob can schedule it again;
	 * fails when no runtime exists.
	 */
	@Override
	public void stopJob(String jobName) {
		if (!isJobScheduled(jobName)) {
    		oLog.error("Unable to stop job: %s which is not scheduled.", jobName);
    		throw new AsyncProcessorException("Stop action can not stop the job " + jobName +"  which is not running.");
		}
		scheduler.cancelJob(jobName);
	}

	/**
	 * Disables jobs in the eligibility service before cancelling, keeps registry entries for a
	 * later startAllJobs, and blocks until the node has no scheduled jobs.
	 */
	void cancelAllJobs() {
		registrationEligibilityService.disableJobs();
		cancelAllRegisterJobs(false, true);
	}
	
	/**
	 * Re-enables jobs and re-registers with a condition that always returns true instead of the
	 * hash-comparing one, leaving the stored hash unchanged.
	 */
	void startAllJobs() {
		registrationEligibilityService.enableJobs();
		validateAndReRegisterAllJobSchedulers(thread -> true);
	}
	
    /**
     * Each scheduled or adhoc run gets its own processor, built from the config, executor, session
     * provider and dependencies, plus two handlers for PDC support and usage monitoring.
     */
    private JobSchedulerProcessor createJobProcessor(ActivityExecutor executor, JobScheduleConfig scheduleJobConfig) {
        
        return new JobSchedulerProcessor(
                        scheduleJobConfig, 
                        executor, 
                        sessionProvider, 
                        dependencies, 
                        ImmutableList.of(new PdcSupportHandler(dependencies.getAlertService()), new JobSchedulerUsageMonitor()));
        
    }
}
