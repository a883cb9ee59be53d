package com.lanritec.platform.indexer.internal.publication.controller;

import com.lanritec.platform.indexer.infrastructure.controller.CommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.publication.controller.PublishDataModelCommand;
import com.lanritec.platform.indexer.publication.controller.UnpublishDataModelCommand;
import com.lanritec.platform.indexer.publication.flow.FlowType;

import javax.inject.Inject;

/**
 * The controller's handlers of the publication commands: each runs its flow and returns the
 * PublicationResult.
 */
public final class PublicationCommandHandlers {

  private PublicationCommandHandlers() {
  }

  /** Publishes through the command's flow. */
  public static class Publish implements CommandHandler<PublishDataModelCommand> {

    private final PublishFlowLogic logic;

    @Inject
    public Publish(PublishFlowLogic aLogic) {
      logic = aLogic;
    }

    @Override
    public Class<PublishDataModelCommand> getCommandType() {
      return PublishDataModelCommand.class;
    }

    @Override
    public CommandResults handle(PublishDataModelCommand aCommand) {
      return CommandResults.of(logic.publishUnpublishModel(aCommand.getFlowKey(), aCommand.getApplications(),
          FlowType.PUBLISH_DATA_MODEL));
    }
  }

  /** Unpublishes through the command's flow. */
  public static class Unpublish implements CommandHandler<UnpublishDataModelCommand> {

    private final PublishFlowLogic logic;

    @Inject
    public Unpublish(PublishFlowLogic aLogic) {
      logic = aLogic;
    }

    @Override
    public Class<UnpublishDataModelCommand> getCommandType() {
      return UnpublishDataModelCommand.class;
    }

    @Override
    public CommandResults handle(UnpublishDataModelCommand aCommand) {
      return CommandResults.of(logic.publishUnpublishModel(aCommand.getFlowKey(), aCommand.getApplications(),
          FlowType.UNPUBLISH_DATA_MODEL));
    }
  }
}
