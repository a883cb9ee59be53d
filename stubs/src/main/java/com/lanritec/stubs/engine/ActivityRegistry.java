// Stand-in for the engine's rule runner: one registry of the rules that code runs by name, each a
// Java function. Activities (and automations) act on a primary page with parameters; models (data
// transforms) set up a page; data pages fill a new page from their parameters; library functions
// return a value. A rule supplier (the engine stand-in's EngineRules, a job scheduler's author, a
// test) registers them. Every activity run is recorded in the database (class System-Activity-Run:
// the activity, the primary page's class and key and what the activity reports it did) in the
// thread's transaction, so a run can read back what its rules did.
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.runtime.ParameterPage;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityRegistry {
    /** An activity, model or data page: works on the page and says what it did. */
    @FunctionalInterface
    public interface Activity {
        String run(PRThread aThread, ClipboardPage aPage, ParameterPage aParameters);
    }

    /** A library function. */
    @FunctionalInterface
    public interface Function {
        Object call(PRThread aThread, Object[] aArguments);
    }

    private final Map<String, Activity> activities = new ConcurrentHashMap<>();
    private final Map<String, Activity> models = new ConcurrentHashMap<>();
    private final Map<String, Activity> dataPages = new ConcurrentHashMap<>();
    private final Map<String, Function> functions = new ConcurrentHashMap<>();

    public ActivityRegistry register(String aName, Activity aActivity) {
        activities.put(aName, aActivity);
        return this;
    }

    public boolean isRegistered(String aName) {
        return activities.containsKey(aName);
    }

    /** Runs the activity on the primary page and records the run; an unknown name fails. */
    public void run(String aName, PRThread aThread, ClipboardPage aPrimary, ParameterPage aParameters) {
        Activity activity = activities.get(aName);
        if (activity == null) {
            throw new PRRuntimeException("No activity " + aName);
        }
        String done = activity.run(aThread, aPrimary, aParameters == null ? new ParameterPage() : aParameters);
        ClipboardPage record = aThread.createPage("System-Activity-Run", "");
        record.putString("pzInsKey", "System-Activity-Run " + UUID.randomUUID());
        record.putString("pyActivityName", aName);
        record.putString("pyPrimaryClass", aPrimary == null ? "" : aPrimary.getString("pxObjClass"));
        record.putString("pyPrimaryKey", aPrimary == null ? "" : aPrimary.getStringIfPresent("pzInsKey") == null ? "" : aPrimary.getStringIfPresent("pzInsKey"));
        record.putString("pyResult", done == null ? "" : done);
        record.putString("pxCreateDateTime", Instant.now().toString());
        aThread.getDatabase().save(record, false, true);
    }

    /** A model of a class ("Class.Name"), or of every class (its bare name). */
    public ActivityRegistry registerModel(String aName, Activity aModel) {
        models.put(aName, aModel);
        return this;
    }

    /**
     * Applies the model of the class or its nearest ancestor by name (Rule-Obj-Class, then
     * Rule-Obj-, Rule-), then the model of every class; a class with no such model is left as it is.
     */
    public void applyModel(String aClassName, String aName, PRThread aThread, ClipboardPage aPage, ParameterPage aParameters) {
        String className = aClassName == null ? "" : aClassName;
        while (!className.isEmpty()) {
            Activity model = models.get(className + "." + aName);
            if (model != null) {
                model.run(aThread, aPage, aParameters == null ? new ParameterPage() : aParameters);
                return;
            }
            int dash = className.endsWith("-") ? className.lastIndexOf('-', className.length() - 2) : className.lastIndexOf('-');
            className = dash < 0 ? "" : className.substring(0, dash + 1);
        }
        Activity model = models.get(aName);
        if (model != null) {
            model.run(aThread, aPage, aParameters == null ? new ParameterPage() : aParameters);
        }
    }

    public ActivityRegistry registerDataPage(String aName, Activity aSource) {
        dataPages.put(aName, aSource);
        return this;
    }

    public boolean isDataPage(String aName) {
        return dataPages.containsKey(aName);
    }

    /** Fills the page from the data page's source for the parameters. */
    public void loadDataPage(String aName, PRThread aThread, ClipboardPage aPage, ParameterPage aParameters) {
        dataPages.get(aName).run(aThread, aPage, aParameters == null ? new ParameterPage() : aParameters);
    }

    public ActivityRegistry registerFunction(String aName, Function aFunction) {
        functions.put(aName, aFunction);
        return this;
    }

    /** Calls the library function; an unknown name fails. */
    public Object call(String aName, PRThread aThread, Object[] aArguments) {
        Function function = functions.get(aName);
        if (function == null) {
            throw new PRRuntimeException("No library function " + aName);
        }
        return function.call(aThread, aArguments);
    }
}
