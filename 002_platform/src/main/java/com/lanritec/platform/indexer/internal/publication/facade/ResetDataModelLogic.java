/*
 * Resets the published data model for one storage. It deletes every System-BI-PublishedDataModel
 * instance whose pyModelType equals the storage name, then calls SRSDelete.tryDelete and returns
 * its outcome. A database error in the first step is rethrown as DatabaseIndexingException naming
 * the storage, and in that case tryDelete is not called.
 */
package com.lanritec.platform.indexer.internal.publication.facade;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;
import com.lanritec.platform.indexer.internal.storage.srs.publisher.SRSDelete;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;

public class ResetDataModelLogic {

    private static final String VERSION = ModuleVersion.register("$Id: ResetDataModelLogic.java $");

    private static final LogHelper oLog = new LogHelper(ResetDataModelLogic.class);

    private final Supplier<PRThreadFacade> threadFacade;
    private final PRDataProviderForModules dataProviderForModules;
    private final SRSDelete srsDelete;

    @Inject
    public ResetDataModelLogic(final PRDataProviderForModules dataProviderForModules,
                               final SRSDelete srsDelete) {
        // The injected constructor calls ThreadContainer.get() each time the supplier is used. The
        // three-argument constructor accepts any supplier.
        this(dataProviderForModules,
                srsDelete,
                () -> new PRThreadFacadeImpl(ThreadContainer.get()));
    }

    public ResetDataModelLogic(final PRDataProviderForModules dataProviderForModules,
                               final SRSDelete srsDelete,
                               final Supplier<PRThreadFacade> threadFacadeSupplier) {
        // The data provider and the supplier are required at construction. srsDelete is stored
        // without a null check.
        this.dataProviderForModules = Objects.requireNonNull(dataProviderForModules);
        this.threadFacade = Objects.requireNonNull(threadFacadeSupplier);
        this.srsDelete = srsDelete;
    }

    public DataModelPublisher.PublicationOutcome execute(final String storage) {
        final DataModelPublisher.PublicationOutcome deleteModels;
        try {
            deleteModelPages(storage);
            // Reached only after every matching page has been deleted without a database error.
            deleteModels = deleteSRSModel();
        } catch (final DatabaseException e) {
            throw new DatabaseIndexingException("Unable to delete application instances from 'System-BI-PublishedDataModel' " +
                    "for storage '" + storage + "' due to a database error.", e);
        }
        return deleteModels;
    }

    private void deleteModelPages(final String storage) throws DatabaseException {
        final PRThreadFacade prThreadFacade = threadFacade.get();

        // Fetches pages by pyModelType, matching the single value storage. For storage "X", only
        // models typed X are fetched.
        final Collection<ClipboardPage> allModelPages = prThreadFacade.fetchInstancesForClass(
                dataProviderForModules,
                "System-BI-PublishedDataModel",
                "pyModelType",
                Arrays.asList(storage)
        );

        // A null or empty result means there is nothing to delete, and no debug line is logged.
        if (allModelPages != null && !allModelPages.isEmpty()) {
            oLog.debug("[Model reset] Removing data models : %s", new Object[]{allModelPages.size()});

            // Pages are deleted one at a time through the same thread facade. A DatabaseException
            // stops the loop and leaves the later pages in place.
            for (final ClipboardPage page : allModelPages) {
                removeModelPageFromDB(prThreadFacade, page);
            }
        }
    }

    private DataModelPublisher.PublicationOutcome deleteSRSModel() {
        return srsDelete.tryDelete();
    }

    private void removeModelPageFromDB(final PRThreadFacade threadFacade,
                                       final ClipboardPage searchModel) throws DatabaseException {
        threadFacade.deletePage(searchModel);
    }

}
