/*
 * Reads the data model records, which are the instances of PublicationConstants.DATA_MODEL_CLASS,
 * narrowed by a filter built from the given elements and filter type. It goes through
 * LowLevelDatabaseAccess on the calling thread's database. The list specification is created
 * first, then filled by InstanceSelector, then run. The pages are copied out before the packager
 * is closed, and any DatabaseException comes back as a DatabaseIndexingException that names the
 * filter.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.BasicListSpecification;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;
import com.lanritec.pegarules.priv.database.ResultPageIterator;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.infrastructure.facade.DataModelFacade;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * Reads the published data model records on the current thread's database.
 */
public class DataModelFacadeImpl implements DataModelFacade {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PRDataProviderForModules dataProvider;

  @Inject
  public DataModelFacadeImpl(PRDataProviderForModules aDataProvider) {
    dataProvider = aDataProvider;
  }

  @Override
  public Collection<ClipboardPage> fetchModelPages(Collection<String> aFilterElements, DataModelFilterType aFilterType) {
    try {
      // A new access is built on every call over ThreadContainer.get(), so the records come from
      // the database of whichever requestor thread is calling.
      LowLevelDatabaseAccess access = new LowLevelDatabaseAccess(dataProvider, ThreadContainer.get());
      BasicListSpecification spec = access.getBasicListSpec(PublicationConstants.DATA_MODEL_CLASS);
      // ImmutableList.copyOf freezes the filter elements before the selector sees them and throws
      // a NullPointerException on a null element.
      InstanceSelector.filter(aFilterType, ImmutableList.copyOf(aFilterElements)).populateListSpecification(spec);
      ResultIteratorResultPackager packager = access.createIteratingPackager(spec);
      List<ClipboardPage> pages = new ArrayList<>();
      // The pages are copied into the list inside the try because they are read through the
      // packager's iterator. The finally closes the packager even when iteration throws, and this
      // happens before the outer catch wraps a DatabaseException.
      try {
        ResultPageIterator iterator = packager.getResultIter();
        while (iterator.hasNext()) {
          pages.add(iterator.next());
        }
      } finally {
        packager.close();
      }
      // When no records match, the result is an empty list, not null.
      return pages;
    } catch (DatabaseException e) {
      throw new DatabaseIndexingException("Unable to read the data model records of " + aFilterType + " " + aFilterElements, e);
    }
  }
}
