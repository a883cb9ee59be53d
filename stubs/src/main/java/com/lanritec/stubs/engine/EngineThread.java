// Stand-in for the engine's requestor thread: holds the thread's top-level pages, makes new pages
// through the page maker that the node installs, and serves as the thread's public API and its
// executable.
package com.lanritec.stubs.engine;

import com.lanritec.pegarules.data.external.clipboard.ClipboardObject;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.exec.external.declare.infengine.pages.DeclarativePageUtils;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRRequestor;
import com.lanritec.pegarules.pub.context.PRStackFrame;
import com.lanritec.pegarules.pub.context.PageDirectory;
import com.lanritec.pegarules.pub.context.ProcessingStatus;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.pegarules.session.external.mgmt.IPRRequestor;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;

import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BiFunction;

public class EngineThread implements IPRThread, PageDirectory, PegaAPI, IExecutable {
    private final Map<String, ClipboardPage> pages = new ConcurrentHashMap<>();
    private final BiFunction<String, String, ClipboardPage> pageMaker;
    private final ProcessingStatus stepStatus = new ProcessingStatus();
    private final Database database;
    private final EngineAuthorization authorization = new EngineAuthorization();
    private final Deque<Frame> frames = new ConcurrentLinkedDeque<>();
    private final IPRRequestor requestor = new EngineRequestor("B" + UUID.randomUUID().toString().replace("-", "").toUpperCase(), () -> { });

    /**
     * @param aPageMaker makes a new page from a class name and a page name
     * @param aDatabase  the thread's database
     */
    public EngineThread(BiFunction<String, String, ClipboardPage> aPageMaker, Database aDatabase) {
        pageMaker = aPageMaker;
        database = aDatabase;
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
        return aName == null ? null : pages.get(aName);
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
    public PRRequestor getRequestor() {
        return requestor;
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

    /** A frame of the thread's stack: its primary page. */
    private static final class Frame implements PRStackFrame {
        private final ClipboardPage primaryPage;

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

    @Override
    public EngineThread getThread() {
        return this;
    }

    @Override
    public String getLocalizedTextForString(String aFieldName, String aText) {
        ClipboardPage page = getStepPage();
        return FieldValues.localize(page == null ? null : page.getClassName(), aFieldName, aText);
    }
}
