/*
 * Publishes or removes a data model by sending it to its storage first. Only a successful outcome
 * leads to the record being saved or deleted on the current thread's database, committed, and the
 * node's registry updated. The outcome is returned either way, so a failed send leaves the records
 * and registry as they were. The same parsed group is used for the send and for the log message.
 */
package com.lanritec.platform.indexer.internal.engine.model.management;

import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher;
import com.lanritec.platform.indexer.engine.model.management.DataModelSender;
import com.lanritec.platform.indexer.engine.model.management.DataModelUpdater;
import com.lanritec.platform.indexer.engine.model.registry.RegistryUpdateTrigger;
import com.lanritec.platform.indexer.internal.engine.model.parser.DataModelParser;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;

import javax.inject.Inject;

/**
 * Sends data models to their storage, keeps their records (committed on the current thread's
 * database) and updates the node's registry.
 */
public class DataModelPublisherImpl implements DataModelPublisher {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(DataModelPublisherImpl.class);

  private final DataModelParser parser;
  private final DataModelUpdater updater;
  private final PRDataProviderForModules dataProvider;

  @Inject
  public DataModelPublisherImpl(DataModelParser aParser, DataModelUpdater aUpdater, PRDataProviderForModules aDataProvider) {
    parser = aParser;
    updater = aUpdater;
    dataProvider = aDataProvider;
  }

  @Override
  public PublicationOutcome publish(ClipboardPage aModelPage, DataModelSender aSender) throws DatabaseException {
    IndexableGroup group = parser.readDataModel(aModelPage);
    // Sending comes before any database change, so a rejected model is never stored.
    PublicationOutcome outcome = aSender.send(group);
    if (outcome.isSuccessful()) {
      PRThreadFacade thread = new PRThreadFacadeImpl(ThreadContainer.get());
      thread.savePage(aModelPage);
      // The commit happens before the registry update, so the registry only takes in a model whose
      // record is committed.
      ThreadContainer.get().getDatabase().commit();
      updater.updateDataModels(ImmutableList.of(aModelPage), RegistryUpdateTrigger.MODEL_CHANGE);
      oLog.infoForced("[Model publication] The data model '%s' with %d entities has been published",
          group.getGroupName(), group.getEntities().size());
    }
    return outcome;
  }

  @Override
  public PublicationOutcome unpublish(ExternalStorageService aStorage, String aAppName, DataModelSender aSender)
      throws DatabaseException {
    // The sender receives a group with the app name and storage but no entities added.
    PublicationOutcome outcome = aSender.send(new IndexableGroup.Builder(null, aAppName).storageService(aStorage).build());
    if (outcome.isSuccessful()) {
      PRThreadFacade thread = new PRThreadFacadeImpl(ThreadContainer.get());
      // The fetch selects by app name only, so it returns records of every storage for that app.
      Collection<ClipboardPage> pages = thread.fetchInstancesForClass(dataProvider, PublicationConstants.DATA_MODEL_CLASS,
          "pyAppName", ImmutableList.of(aAppName));
      for (ClipboardPage page : pages) {
        // Only records whose pyModelType equals this storage's prefix are deleted. The same app's
        // records in other storages stay.
        if (aStorage.getPrefix().equals(page.getString("pyModelType"))) {
          thread.deletePage(page);
          // Each deletion is committed before its registry entry is removed. With several matching
          // records, those deleted before a failure stay deleted.
          ThreadContainer.get().getDatabase().commit();
          updater.removeDataModelByDatabaseKey(page.getString("pzInsKey"), RegistryUpdateTrigger.MODEL_CHANGE);
        }
      }
      oLog.infoForced("[Model publication] The data model '%s' has been removed from '%s'", aAppName, aStorage.getPrefix());
    }
    return outcome;
  }
}
