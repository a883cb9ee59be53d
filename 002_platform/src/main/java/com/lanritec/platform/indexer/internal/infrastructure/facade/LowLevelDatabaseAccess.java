package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.BasicListSpecification;
import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;

import java.util.Objects;

/**
 * Lists of a class's instances straight from the engine's database of a thread.
 */
public class LowLevelDatabaseAccess {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PRDataProviderForModules dataProvider;
  private final PRThread thread;

  public LowLevelDatabaseAccess(PRDataProviderForModules aDataProvider, PRThread aThread) {
    dataProvider = Objects.requireNonNull(aDataProvider);
    thread = Objects.requireNonNull(aThread);
  }

  public LowLevelDatabaseAccess(PRDataProviderForModules aDataProvider, PRThreadFacade aThreadFacade) {
    this(aDataProvider, ((PRThreadFacadeImpl) aThreadFacade).getThread());
  }

  /**
   * @return the thread's database as the engine's internal database API.
   */
  public EngineDatabase getEngineDb() {
    return (EngineDatabase) thread.getDatabase();
  }

  /**
   * @param aClassName the class.
   * @return a specification that lists the class's instances.
   */
  public BasicListSpecification getBasicListSpec(String aClassName) throws DatabaseException {
    return dataProvider.ctorBasicListSpecification(aClassName, null, false, false, getEngineDb());
  }

  /**
   * Runs the list.
   *
   * @param aSpec the specification.
   * @return the packager holding the listed pages (close it when done).
   */
  public ResultIteratorResultPackager createIteratingPackager(BasicListSpecification aSpec) throws DatabaseException {
    ResultIteratorResultPackager packager = aSpec.getResultIteratorPackager();
    getEngineDb().list(aSpec, packager);
    return packager;
  }
}
