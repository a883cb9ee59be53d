/*
 * Collects what a job needs to run its activity on a given thread: the activity class and name,
 * the access group, a new primary page of the job's associated class and a parameter page filled
 * from the job's activity parameters. The access group is null when the job asks for the system
 * runtime context, and useSystemRuntimeContext reads that null back. The execution context is
 * built lazily by opening the activity rule through the thread's database. If no rule comes back
 * or a DatabaseException is thrown, the context falls back to one holding only class and name.
 */
package com.lanritec.platform.executor.jobscheduler.internal.config;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ActivityExecutionContext;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;

import java.util.Map;
import java.util.Optional;

public class ActivityExecutionConfig {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper LOGGER = new LogHelper("JobSchedulerLifecycle");

    private final IPRThread thread;
    private final String accessGroup;
    private final ClipboardPage primaryPage;
    private final ParameterPage paramsPage;
    private final String activityClass;
    private final String activityName;

    private ActivityExecutionContext activityExecutionContext;

    public ActivityExecutionConfig(JobScheduleConfig jsConfig, IPRThread thread) {
        super();
        this.thread = thread;
        this.activityClass = jsConfig.getAssociatedClass();
        this.activityName = jsConfig.getActivityName();
        // A null access group from the job config also makes useSystemRuntimeContext return true,
        // just as the system runtime context flag does.
        this.accessGroup = jsConfig.isUseSystemRuntimeContext() ? null : jsConfig.getAccessGroup();
        // The primary page is created once, on the passed thread, when the object is constructed.
        this.primaryPage = thread.createPage(jsConfig.getAssociatedClass(), "");
        this.paramsPage = createParamPage(jsConfig.getActivityParameters());
    }
    
    private static ParameterPage createParamPage(Map<String, String> map) {
        ParameterPage paramPage = new ParameterPage();
        paramPage.putAll(map); 
        return paramPage;
    }

    public PublicAPI getApi() {
        return this.thread.getPublicAPI();
    }

    public String getActivityClass() {
        return activityClass;
    }

    public String getActivityName() {
        return activityName;
    }

    public IPRThread getThread() {
        return thread;
    }

    public String getAccessGroup() {
        return accessGroup;
    }

    public ClipboardPage getPrimaryPage() {
        return primaryPage;
    }

    public ParameterPage getParamsPage() {
        return paramsPage;
    }

    public boolean useSystemRuntimeContext() {
        return accessGroup == null;
    }
    
    public ActivityExecutionContext getActivityExecutionContext() {
        // Computed on first call and cached, so a fallback context from a failed load is kept too
        // and the database is not asked again.
        if (activityExecutionContext == null) {
            activityExecutionContext = getActivityExecutionContext(activityClass, activityName);
        }
        return activityExecutionContext;
    }
    
    private ActivityExecutionContext getActivityExecutionContext(String className, String activityName) {
        // When the rule page is found, its ruleset, ruleset version and circumstance value are
        // copied into the context.
        return loadActivityMetaData(className, activityName)
                .map(page -> new ActivityExecutionContext(className, activityName, page.getString("pyRuleSet"), page.getString("pyRuleSetVersion"), page.getString("pyCircumstanceVal")))
                .orElseGet(() -> new ActivityExecutionContext(className, activityName));
    }

    private Optional<ClipboardPage> loadActivityMetaData(String className, String activityName) {
        try {

            StringMap activityKey = new HashStringMap();
            activityKey.putString("pxObjClass", "Rule-Obj-Activity");
            // The lookup key is built from the stored fields; the parameters only feed the error
            // log.
            activityKey.putString("pyClassName", this.getActivityClass());
            activityKey.putString("pyActivityName", this.getActivityName());
            return Optional.ofNullable(this.getThread().getDatabase().open(activityKey, false));
        } catch (DatabaseException e) {
            LOGGER.error(e, "Could not load activity! Class name: %s, activity name: %s", className, activityName);
            return Optional.empty();
        }
    }
}
