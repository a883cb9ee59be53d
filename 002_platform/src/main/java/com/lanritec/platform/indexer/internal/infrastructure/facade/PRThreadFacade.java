package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.DatabaseConnection;
import com.lanritec.pegarules.priv.database.DatabaseInfo;
import com.lanritec.pegarules.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.Collection;
import java.util.List;

/**
 * What the indexing service does through the engine's requestor thread: pages, data pages,
 * activities and the thread's database.
 */
public interface PRThreadFacade {

  /** A new page of the class under the name (blank: a page of no name). */
  ClipboardPage createPage(String aClassName, String aName);

  /** The data page of the name for the parameters, loaded when missing. */
  ClipboardPage findPage(String aName, ParameterPage aParameters);

  /** Drops the loaded data page of the name, so that the next findPage loads it again. */
  void deletePage(String aName, ParameterPage aParameters);

  /** Runs the activity the keys name (pyActivityName, pyClassName) on the page. */
  void runActivity(StringMap aKeys, ClipboardPage aPrimaryPage, ParameterPage aParameters);

  /** Runs the query; its result rows become pxResults of the page. */
  void executeQuery(SQLSelectQueryCreator aQuery, ClipboardPage aResultsPage) throws DatabaseException;

  /** Runs the SQL ({CLASS:X} and {page.property} placeholders); its result rows become pxResults of the page. */
  void executeQuery(String aQuery, ClipboardPage aResultsPage) throws DatabaseException;

  /** The stored instance of the keys (pxObjClass and its keys), or null. */
  ClipboardPage openByKeys(StringMap aKeys) throws DatabaseException;

  /** Saves the instance. */
  void savePage(ClipboardPage aPage) throws DatabaseException;

  /** Deletes the stored instance of the page. */
  void deletePage(ClipboardPage aPage) throws DatabaseException;

  /** The stored instances of the class whose property holds one of the values. */
  Collection<ClipboardPage> fetchInstancesForClass(PRDataProviderForModules aDataProvider, String aClassName,
      String aPropertyName, List<String> aValues) throws DatabaseException;

  /** The definition of the class. */
  ClassDefinition getClassDefinition(String aClassName) throws DatabaseException;

  /** Lets data pages and declaratives load on the thread again. */
  void restoreClipboardDeclarativeProcessing();

  /** Stops data pages and declaratives from loading on the thread. */
  void disableClipboardDeclarativeProcessing();

  /**
   * @return the facts (vendor, type) of the named database.
   */
  DatabaseInfo getDBInfo(String aDatabaseName);

  /**
   * @return a connection of the thread to the data provider's default database; return it to the
   *         provider's connection manager.
   */
  DatabaseConnection getDatabaseConnection(PRDataProviderForModules aDataProvider) throws DatabaseException;
}
