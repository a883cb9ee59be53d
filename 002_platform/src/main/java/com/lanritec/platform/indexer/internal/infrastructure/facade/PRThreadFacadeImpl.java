/*
 * Implements the thread facade by delegating each call to the one PRThread given at construction.
 * Pages and data pages go through the thread and its public API. Queries, opens, saves and deletes
 * go through the thread's database, and the declarative switch goes through the thread's
 * auto-populate flag. fetchInstancesForClass runs one list per value through
 * LowLevelDatabaseAccess, which reaches this object's thread through getThread. The thread is the
 * only state, so each instance is bound to that thread.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.DatabaseConnection;
import com.lanritec.pegarules.priv.database.DatabaseInfo;
import com.lanritec.pegarules.data.external.access.BasicListSpecification;
import com.lanritec.pegarules.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;
import com.lanritec.pegarules.priv.database.ResultPageIterator;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.PageDirectory;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * The thread facade over a requestor thread (ThreadContainer.get()).
 */
public class PRThreadFacadeImpl implements PRThreadFacade {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PRThread thread;

  public PRThreadFacadeImpl(PRThread aThread) {
    thread = Objects.requireNonNull(aThread);
  }

  /**
   * @return the thread.
   */
  PRThread getThread() {
    // Package-visible so that LowLevelDatabaseAccess can turn this facade back into its thread.
    return thread;
  }

  @Override
  public ClipboardPage createPage(String aClassName, String aName) {
    return thread.createPage(aClassName, aName);
  }

  @Override
  public ClipboardPage findPage(String aName, ParameterPage aParameters) {
    return thread.getPublicAPI().findPage(aName, aParameters);
  }

  @Override
  public void deletePage(String aName, ParameterPage aParameters) {
    // Only a thread that is also a PageDirectory can drop the page by name; for any other thread
    // the call does nothing. The parameters are ignored, so the page of that name is removed
    // whatever parameters it was loaded with.
    if (thread instanceof PageDirectory) {
      ((PageDirectory) thread).removePage(aName);
    }
  }

  @Override
  public void runActivity(StringMap aKeys, ClipboardPage aPrimaryPage, ParameterPage aParameters) {
    thread.getPublicAPI().doActivity(aKeys, aPrimaryPage, aParameters);
  }

  @Override
  public void executeQuery(SQLSelectQueryCreator aQuery, ClipboardPage aResultsPage) throws DatabaseException {
    thread.getDatabase().executeRDB(aQuery, aResultsPage);
  }

  @Override
  public void executeQuery(String aQuery, ClipboardPage aResultsPage) throws DatabaseException {
    thread.getDatabase().executeRDB(aQuery, aResultsPage);
  }

  @Override
  public ClipboardPage openByKeys(StringMap aKeys) throws DatabaseException {
    return thread.getDatabase().open(aKeys, false);
  }

  @Override
  public void savePage(ClipboardPage aPage) throws DatabaseException {
    thread.getDatabase().save(aPage, false, false);
  }

  @Override
  public void deletePage(ClipboardPage aPage) throws DatabaseException {
    Database database = thread.getDatabase();
    // The database deletes by a handle derived from the page, not by the page object itself.
    database.delete(database.getHandle(aPage), false, false, true, null);
  }

  @Override
  public Collection<ClipboardPage> fetchInstancesForClass(PRDataProviderForModules aDataProvider, String aClassName,
      String aPropertyName, List<String> aValues) throws DatabaseException {
    // Passing this facade makes LowLevelDatabaseAccess cast it back to this class to reach the
    // thread.
    LowLevelDatabaseAccess access = new LowLevelDatabaseAccess(aDataProvider, this);
    List<ClipboardPage> instances = new ArrayList<>();
    // Each value gets its own list with one equals condition, and the results are appended in
    // value order. For values A then B, the instances with A come first, then those with B. A
    // value given twice lists its instances twice, and an empty value list returns an empty
    // collection without querying.
    for (String value : aValues) {
      BasicListSpecification spec = access.getBasicListSpec(aClassName);
      spec.addEqualsCondition(aPropertyName, value);
      ResultIteratorResultPackager packager = access.createIteratingPackager(spec);
      try {
        ResultPageIterator pages = packager.getResultIter();
        while (pages.hasNext()) {
          instances.add(pages.next());
        }
      } finally {
        // Each packager is closed before the next value is listed, including when its iteration
        // throws.
        packager.close();
      }
    }
    return instances;
  }

  @Override
  public ClassDefinition getClassDefinition(String aClassName) throws DatabaseException {
    return thread.getDatabase().getClassDef(aClassName);
  }

  @Override
  public void restoreClipboardDeclarativeProcessing() {
    // This sets the flag to false outright and does not bring back an earlier value, so a nested
    // disable and restore re-enables loading at the inner restore.
    thread.setDisableAutoPopulate(false);
  }

  @Override
  public void disableClipboardDeclarativeProcessing() {
    thread.setDisableAutoPopulate(true);
  }

  @Override
  public DatabaseInfo getDBInfo(String aDatabaseName) {
    // DatabaseInfo.of is static; this thread is not consulted.
    return DatabaseInfo.of(aDatabaseName);
  }

  @Override
  public DatabaseConnection getDatabaseConnection(PRDataProviderForModules aDataProvider) throws DatabaseException {
    // The null first argument is what the interface describes as the provider's default database.
    // The caller must hand the connection back to the provider's connection manager.
    return aDataProvider.getConnectionManager().getConnection(null, thread, false);
  }
}
