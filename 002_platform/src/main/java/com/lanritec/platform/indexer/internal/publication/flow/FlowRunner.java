/*
 * Drives one publication or unpublication run over a list of applications and merges their
 * outcomes. To unpublish, each application is removed through the publisher with the flow's
 * storage and sender. To publish, each application gets a fresh tracking id, and ModelSource
 * builds its model. The flow's transformers then change that model in place, in order.
 * DataModelPageWriter writes it to a page, which goes to the publisher with the flow's sender. The
 * collaborators are injected and keep no per-run state.
 */
package com.lanritec.platform.indexer.internal.publication.flow;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.pegarules.priv.datamodeling.PublicationResult;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher.PublicationOutcome;
import com.lanritec.platform.indexer.publication.flow.FlowDefinition;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.flow.FlowType;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.search.TrackingIdGenerator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Runs a publication flow for each application: publishing builds its data model, passes it
 * through the flow's transformers and publishes its record with the flow's sender; unpublishing
 * removes it. The result holds the issue codes of every application.
 */
public class FlowRunner {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(FlowRunner.class);

  private final ModelSource modelSource;
  private final DataModelPageWriter pageWriter;
  private final DataModelPublisher publisher;
  private final TrackingIdGenerator trackingIdGenerator;

  @Inject
  public FlowRunner(ModelSource aModelSource, DataModelPageWriter aPageWriter, DataModelPublisher aPublisher,
      TrackingIdGenerator aTrackingIdGenerator) {
    modelSource = aModelSource;
    pageWriter = aPageWriter;
    publisher = aPublisher;
    trackingIdGenerator = aTrackingIdGenerator;
  }

  public PublicationResult executeModelFlow(FlowDefinition aDefinition, List<ApplicationData> aApplications, FlowType aFlowType)
      throws DatabaseException {
    // A linked set drops issue codes repeated across applications and keeps the order they first
    // appeared in: outcomes [A, B] then [B, C] give A, B, C.
    Set<String> issues = new LinkedHashSet<>();
    // Applications run one after another. An exception from any step, including the declared
    // DatabaseException, ends the run with no result, and later applications are not processed.
    for (ApplicationData application : aApplications) {
      PublicationOutcome outcome;
      if (FlowType.UNPUBLISH_DATA_MODEL == aFlowType) {
        // Unpublishing needs no model and no tracking id, only the storage, the application name
        // and the sender.
        outcome = publisher.unpublish(aDefinition.getStorage(), application.getName(), aDefinition.getSender());
      } else {
        String trackingId = trackingIdGenerator.nextTrackingId();
        oLog.infoForced("[Model publication][%s][Track: '%s'] Publishing through the flow '%s'", application, trackingId, aDefinition);
        PublishedDataModel model = modelSource.buildModel(application, aDefinition.getStorage(), trackingId);
        // Transformers run before the page is written, so what they add to the model ends up in
        // the published record.
        for (FlowTransformer transformer : aDefinition.getTransformers()) {
          transformer.transform(model);
        }
        outcome = publisher.publish(pageWriter.toModelPage(model, aDefinition.getStorage()), aDefinition.getSender());
      }
      issues.addAll(outcome.getIssues());
    }
    return PublicationResult.resultOf(issues);
  }
}
