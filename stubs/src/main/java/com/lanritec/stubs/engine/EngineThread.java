// Stand-in for the engine's requestor thread: holds the thread's top-level pages, makes new pages
// through the page maker that the node installs, and serves as the thread's public API and its
// executable. Rules run by name (activities, models, data pages, library functions) come from its
// ActivityRegistry, which holds the engine's own rules (EngineRules); a data page named without
// parameters is loaded once and kept as a top-level page. The dictionary answers from the rules in
// the database.
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.data.external.clipboard.ClipboardObject;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.exec.external.declare.infengine.pages.DeclarativePageUtils;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.context.QueueManager;
import com.lanritec.pegarules.priv.database.IChangeLog;
import com.lanritec.pegarules.priv.util.MultiTenantUtils;
import com.lanritec.pegarules.priv.util.RecordGenerationUtils;
import com.lanritec.pegarules.priv.util.ServiceUtilsPriv;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRStackFrame;
import com.lanritec.pegarules.pub.context.PageDirectory;
import com.lanritec.pegarules.exec.external.util.PRDateTimeUtils;
import com.lanritec.pegarules.pub.context.ProcessingStatus;
import com.lanritec.pegarules.pub.crypto.PRCrypto;
import com.lanritec.pegarules.pub.runtime.UIEngine;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.dictionary.Dictionary;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.ServiceUtils;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestorForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThreadForModules;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BiFunction;

public class EngineThread implements IPRThread, PageDirectory, PegaAPI, IExecutable, IPRThreadForModules {
    private static final com.lanritec.pegarules.priv.LogHelper TRACER = new com.lanritec.pegarules.priv.LogHelper("Tracer");
    private final Map<String, ClipboardPage> pages = new ConcurrentHashMap<>();
    private final BiFunction<String, String, ClipboardPage> pageMaker;
    private final ProcessingStatus stepStatus = new ProcessingStatus();
    private final Database database;
    private final EngineAuthorization authorization = new EngineAuthorization(this);
    private final Deque<Frame> frames = new ConcurrentLinkedDeque<>();

    private final ServiceUtils serviceUtils = new ServiceUtils();
    private final IPRRequestorForModules requestor = new EngineRequestor("B" + UUID.randomUUID().toString().replace("-", "").toUpperCase(), () -> { });
    private final ActivityRegistry activities;
    private final RuleDictionary dictionary = new RuleDictionary(this);
    private volatile String application;
    private final PRDateTimeUtils dateTimeUtils = new PRDateTimeUtils();
    private final UIEngine uiEngine = new UIEngine();
    private final PRCrypto crypto = new PRCrypto();

    /**
     * @param aPageMaker makes a new page from a class name and a page name
     * @param aDatabase  the thread's database
     */
    public EngineThread(BiFunction<String, String, ClipboardPage> aPageMaker, Database aDatabase) {
        this(aPageMaker, aDatabase, EngineRules.register(new ActivityRegistry()));
    }

    /** A thread that runs the rules of the registry (e.g. an async requestor's, sharing the node thread's). */
    public EngineThread(BiFunction<String, String, ClipboardPage> aPageMaker, Database aDatabase, ActivityRegistry aActivities) {
        pageMaker = aPageMaker;
        database = aDatabase;
        activities = aActivities;
    }

    @Override
    public ClipboardPage createPage(String aClassName, String aName) {
        ClipboardPage page = pageMaker.apply(aClassName == null ? "" : aClassName, aName == null ? "" : aName);
        if (aName != null && !aName.isEmpty()) {
            ((ClipboardPageAPI) page).setParent(this);
            pages.put(aName, page);
        }
        return page;
    }

    @Override
    public ClipboardPage findPage(String aName) {
        if (aName != null && !pages.containsKey(aName) && activities.isDataPage(aName)) {
            ClipboardPage page = createPage("", aName);
            activities.loadDataPage(aName, this, page, new ParameterPage());
        }
        return aName == null ? null : pages.get(aName);
    }

    /** A data page with parameters is loaded on each call and not kept. */
    @Override
    public ClipboardPage findPage(String aName, ParameterPage aParameters) {
        if (aParameters == null || aParameters.isEmpty()) {
            return findPage(aName);
        }
        if (!activities.isDataPage(aName)) {
            return null;
        }
        ClipboardPage page = createPage("", "");
        activities.loadDataPage(aName, this, page, aParameters);
        return page;
    }

    /** The handle of the current application's record (Rule-Application), or null. */
    public String getApplication() {
        return application;
    }

    /** Makes the application of the record the current one; its Application page is read anew. */
    public void setApplication(String aHandle) {
        application = aHandle;
        removePage("Application");
    }

    /** The thread's rules by name. */
    public ActivityRegistry getActivities() {
        return activities;
    }

    @Override
    public Dictionary getDictionary() {
        return dictionary;
    }

    @Override
    public void applyModel(ClipboardPage aPage, ParameterPage aParameters, String aModelName) {
        activities.applyModel(aPage.getString("pxObjClass"), aModelName, this, aPage, aParameters);
    }

    @Override
    public void applyModel(ClipboardPage aPage, String aClassName, ParameterPage aParameters, String aModelName) {
        activities.applyModel(aClassName, aModelName, this, aPage, aParameters);
    }

    /** The activity runs in a new frame of the thread's stack: its primary page is the step page. */
    @Override
    public void doActivity(StringMap aKeys, ClipboardPage aPrimary, ParameterPage aParameters) {
        if (!activities.isRegistered(aKeys.getString("pyActivityName"))) {
            throw new com.lanritec.pegarules.pub.generator.RuleNotFoundException("No activity " + aKeys.getString("pyActivityName"));
        }
        Frame frame = (Frame) pushStackFrame(aKeys, aPrimary, false, false, null, aKeys.getString("pyActivityName"));
        frame.parameters = aParameters;
        try {
            activities.run(aKeys.getString("pyActivityName"), this, aPrimary, aParameters);
        } finally {
            popStackFrame(frame, false);
        }
    }

    /** The primary page of the current frame, or null. */
    @Override
    public ClipboardPage getPrimaryPage() {
        return getStepPage();
    }

    /** The parameters of the current frame's activity, or null. */
    @Override
    public ParameterPage getParameterPage() {
        Frame frame = frames.peek();
        return frame == null ? null : frame.parameters;
    }

    @Override
    public String getRuleMessage(String aMessageKey) {
        try {
            ClipboardPage message = database.open("Rule-Message " + aMessageKey, false);
            String text = message == null ? null : message.getStringIfPresent("pyMessageText");
            return text == null || text.isEmpty() ? aMessageKey : text;
        } catch (DatabaseException e) {
            return aMessageKey;
        }
    }

    /** The tracer is the log: the event goes out at debug level. */
    @Override
    public void logTraceEvent(String aEventType, String aEventName, String aInsKey, String aRuleSet, String aMessage, String aStatus,
            boolean aForce, ClipboardPage aPrimaryPage, ParameterPage aParameters, Object aExtra) {
        TRACER.debug(aEventType + " " + aEventName + " " + aRuleSet + ": " + aMessage);
    }

    @Override
    public PRDateTimeUtils getDateTimeUtils() {
        return dateTimeUtils;
    }

    @Override
    public UIEngine getUIEngine() {
        return uiEngine;
    }

    @Override
    public PRCrypto getPRCrypto() {
        return crypto;
    }

    /** The automation runs on a new page of its class; its outputs are the parameters it set. */
    @Override
    public ParameterPage doAutomation(StringMap aKeys, ParameterPage aParameters) {
        activities.run(aKeys.getString("pyActivityName"), this, createPage(aKeys.getString("pyClassName"), ""), aParameters);
        return aParameters;
    }

    /** Each logged change is a System-Change-Log record. */
    @Override
    public IChangeLog getMetaDataLogger() {
        return (aClassName, aPropertyName, aTableClassName, aSource) -> {
            ClipboardPage record = createPage("System-Change-Log", "");
            record.putString("pzInsKey", "System-Change-Log " + UUID.randomUUID());
            record.putString("pyClassName", aClassName);
            record.putString("pyPropertyName", aPropertyName);
            record.putString("pyTableClassName", aTableClassName);
            record.putString("pyChange", "Optimized (" + aSource + ")");
            record.putString("pxCreateDateTime", Instant.now().toString());
            database.save(record, false, true);
        };
    }

    /** A tenant's hash: the first 16 hex digits of the SHA-256 of its name. */
    @Override
    public MultiTenantUtils getMultiTenantUtils() {
        return (aThread, aTenantName) -> {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(aTenantName.getBytes(StandardCharsets.UTF_8));
                return com.lanritec.pegarules.pub.util.StringUtils.toHexString(hash).substring(0, 16);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    @Override
    public RecordGenerationUtils getRecordGenerationUtils() {
        return new RecordIds(database);
    }

    /** pxSystemName is the setting node/systemName ("pega" when unset); pxSystemNodeID the node id. */
    @Override
    public ClipboardPage getNodePage() {
        SystemSettings settings = new SystemSettings();
        ClipboardPage page = createPage("Data-Admin-Node", "");
        String systemName = settings.getDynamic("node", "systemName");
        page.putString("pxSystemName", systemName == null || systemName.isBlank() ? "pega" : systemName);
        page.putString("pxSystemNodeID", requestor.getNode().getNodeUniqueID());
        return page;
    }

    @Override
    public ClipboardPage getRequestorPage() {
        return createPage("Code-Pega-Requestor", "");
    }

    private volatile long lastAccess = System.currentTimeMillis();
    @Override
    public void updateContext(IExecutable aExecutable) {
        context = aExecutable;
    }

    @Override
    public QueueManager getQueueManager() {
        return new QueueManager(database);
    }

    @Override
    public void updateLastAccess() {
        lastAccess = System.currentTimeMillis();
    }

    @Override
    public boolean isPegaCloud() {
        return Boolean.parseBoolean(new SystemSettings().getDynamic("node", "cloud"));
    }

    @Override
    public PRThread getThread() {
        return this;
    }

    /** The library's function by its name (the signature after "--" is not needed). */
    @Override
    public Object invokeLibraryRuntime(String aLibrary, String aFunction, Object[] aArguments) {
        int signature = aFunction.indexOf("--");
        return activities.call(signature < 0 ? aFunction : aFunction.substring(0, signature), this, aArguments);
    }

    @Override
    public Object resolveMethodCall(String aSignature, String aFunction, String aRuleSet, String aLibrary, Object[] aArguments) {
        return activities.call(aFunction, this, aArguments);
    }

    @Override
    public ClipboardPage getPage(String aName, ParameterPage aParameters, boolean aCreateIfMissing) {
        ClipboardPage page = findPage(aName);
        return page == null && aCreateIfMissing ? createPage("", aName) : page;
    }

    @Override
    public boolean removePage(String aName) {
        return pages.remove(aName) != null;
    }

    @Override
    public void renamePage(ClipboardPage aPage, String aNewName) {
        pages.values().remove(aPage);
        pages.put(aNewName, aPage);
    }

    @Override
    public Database getDatabase() {
        return database;
    }

    @Override
    public ProcessingStatus getStepStatus() {
        return stepStatus;
    }

    @Override
    public PublicAPI getPublicAPI() {
        return this;
    }

    @Override
    public EngineAuthorization getAuthorization() {
        return authorization;
    }

    @Override
    public EngineAuthorization getAuthorizationHandle() {
        return authorization;
    }

    @Override
    public ServiceUtils getServiceUtils() {
        return serviceUtils;
    }

    @Override
    public ServiceUtilsPriv getServiceUtilsPriv() {
        return PREngineProvider.getIntegrationEngine().getServiceUtilsPriv();
    }

    /** The stand-in does no backward chaining: the property's value as it is. */
    @Override
    public String getStringValueForChaining(ClipboardProperty aProperty) {
        return aProperty.getStringValue();
    }

    @Override
    public boolean isBackwardChaining() {
        return false;
    }

    /** Data pages are the thread's pages: flushing one removes it. */
    @Override
    public DeclarativePageUtils getDeclarativePageUtils() {
        return (aName, aDefinition) -> removePage(aName);
    }

    /** The thread's own batch requestor. */
    @Override
    public IPRRequestorForModules getRequestor() {
        return requestor;
    }

    private volatile IExecutable context;

    @Override
    public IExecutable retrieveContext() {
        return context;
    }

    /** The thread's page: its current application (the name of the current Rule-Application record). */
    @Override
    public ClipboardPage getThreadPage() {
        ClipboardPage threadPage = findPage("pxThread");
        if (threadPage == null) {
            threadPage = createPage("Code-Pega-Thread", "pxThread");
        }
        ClipboardPage applicationPage = application == null ? null : findPage("Application");
        threadPage.putString("pxCurrentApplication", applicationPage == null ? "" : applicationPage.getString("pyRuleName"));
        return threadPage;
    }

    @Override
    public void clearAuthorizedInputRefsForPage(String aName) {
    }

    @Override
    public ClipboardObject getParent() {
        return null;
    }

    @Override
    public ClipboardPage getParentPage() {
        return null;
    }

    @Override
    public ClipboardPage getTopLevelPage() {
        return null;
    }

    private final ParameterPage threadParameters = new ParameterPage();

    /** The parameters of the current frame's activity; outside one, the thread's own. */
    public ParameterPage getParameters() {
        ParameterPage parameters = getParameterPage();
        return parameters == null ? threadParameters : parameters;
    }

    @Override
    public String getParamValue(String aName) {
        return getParameters().getString(aName);
    }

    /** A frame of the thread's stack: its primary page. */
    private static final class Frame implements PRStackFrame {
        private final ClipboardPage primaryPage;
        private ParameterPage parameters = new ParameterPage();

        Frame(ClipboardPage aPrimaryPage) {
            primaryPage = aPrimaryPage;
        }
    }

    @Override
    public PRStackFrame pushStackFrame(StringMap aKeys, ClipboardPage aPrimaryPage, boolean aInheritParameters, boolean aTrace,
            PRStackFrame.Type aType, String aName) {
        Frame frame = new Frame(aPrimaryPage);
        frames.push(frame);
        return frame;
    }

    @Override
    public void popStackFrame(PRStackFrame aFrame, boolean aTrace) {
        if (frames.contains(aFrame)) {
            while (frames.pop() != aFrame) {
                // the frames above it go with it
            }
        }
    }

    /** The primary page of the current frame, or null. */
    @Override
    public ClipboardPage getStepPage() {
        Frame frame = frames.peek();
        return frame == null ? null : frame.primaryPage;
    }

    /** The primary pages of the stack's frames, the current frame's first. */
    public java.util.List<ClipboardPage> getStepPages() {
        java.util.List<ClipboardPage> pages = new java.util.ArrayList<>();
        frames.forEach(aFrame -> pages.add(aFrame.primaryPage));
        return pages;
    }

    @Override
    public String getLocalizedTextForString(String aFieldName, String aText) {
        ClipboardPage page = getStepPage();
        return FieldValues.localize(page == null ? null : page.getClassName(), aFieldName, aText);
    }

    private volatile boolean disableAutoPopulate;

    @Override
    public boolean getDisableAutoPopulate() {
        return disableAutoPopulate;
    }

    @Override
    public void setDisableAutoPopulate(boolean aDisable) {
        disableAutoPopulate = aDisable;
    }

    private final com.lanritec.pegarules.exec.external.declare.infengine.InfEngUtils infEngUtils = new com.lanritec.pegarules.exec.external.declare.infengine.InfEngUtils();
    private final com.lanritec.pegarules.exec.external.declare.infengine.DeclarativeContext declarativeContext = new com.lanritec.pegarules.exec.external.declare.infengine.DeclarativeContext();
    private final java.util.concurrent.atomic.AtomicInteger declarativeDisabled = new java.util.concurrent.atomic.AtomicInteger();
    private volatile java.util.function.Function<String, com.lanritec.pegarules.pub.context.DedicatedQueueProcessor> queueProcessorMessages;

    @Override
    public ClipboardPage getPage(String aName) {
        return findPage(aName);
    }

    /** The thread's dedicated queue processors by name (its queue processor messages, joined to it when they are made). */
    public void setDedicatedQueueProcessors(java.util.function.Function<String, com.lanritec.pegarules.pub.context.DedicatedQueueProcessor> aProcessors) {
        queueProcessorMessages = aProcessors;
    }

    @Override
    public com.lanritec.pegarules.pub.context.DedicatedQueueProcessor getDedicatedQueueProcessor(String aName) {
        if (queueProcessorMessages == null) {
            throw new com.lanritec.pegarules.pub.PRRuntimeException("The thread has no queue processor messages");
        }
        return queueProcessorMessages.apply(aName);
    }

    @Override
    public com.lanritec.pegarules.exec.external.declare.infengine.InfEngUtils getInfEngUtils() {
        return infEngUtils;
    }

    /** Nested: each disable is undone by one restore. */
    @Override
    public void disableClipboardDeclarativeProcessing() {
        declarativeDisabled.incrementAndGet();
    }

    @Override
    public void restoreClipboardDeclarativeProcessing() {
        declarativeDisabled.updateAndGet(count -> Math.max(0, count - 1));
    }

    public boolean isClipboardDeclarativeProcessingDisabled() {
        return declarativeDisabled.get() > 0;
    }

    @Override
    public com.lanritec.pegarules.exec.external.declare.infengine.DeclarativeContext getDeclarativeContext() {
        return declarativeContext;
    }
}
