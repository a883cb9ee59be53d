package com.lanritec.platform.indexer.internal.publication.controller;

import com.lanritec.platform.indexer.infrastructure.controller.CommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.publication.controller.PublishDataModelCommand;
import com.lanritec.platform.indexer.publication.controller.UnpublishDataModelCommand;
import com.lanritec.platform.indexer.publication.flow.FlowType;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The controller's handlers of the publication commands: each runs its flow and returns the
 * PublicationResult. The flow logic is had when a command comes (its flows' property adders ask for
 * the capability checker, whose actions send commands to the controller).
 */
public final class PublicationCommandHandlers {

  private PublicationCommandHandlers() {
  }

  /** Publishes through the command's flow. */
  public static class Publish implements CommandHandler<PublishDataModelCommand> {

    private final Provider<PublishFlowLogic> logic;

    @Inject
    public Publish(Provider<PublishFlowLogic> aLogic) {
      logic = aLogic;
    }

    @Override
    public Class<PublishDataModelCommand> getCommandType() {
      return PublishDataModelCommand.class;
    }

    @Override
    public CommandResults handle(PublishDataModelCommand aCommand) {
      return CommandResults.of(logic.get().publishUnpublishModel(aCommand.getFlowKey(), aCommand.getApplications(),
          FlowType.PUBLISH_DATA_MODEL));
    }
  }

  /** Unpublishes through the command's flow. */
  public static class Unpublish implements CommandHandler<UnpublishDataModelCommand> {

    private final Provider<PublishFlowLogic> logic;

    @Inject
    public Unpublish(Provider<PublishFlowLogic> aLogic) {
      logic = aLogic;
    }

    @Override
    public Class<UnpublishDataModelCommand> getCommandType() {
      return UnpublishDataModelCommand.class;
    }

    @Override
    public CommandResults handle(UnpublishDataModelCommand aCommand) {
      return CommandResults.of(logic.get().publishUnpublishModel(aCommand.getFlowKey(), aCommand.getApplications(),
          FlowType.UNPUBLISH_DATA_MODEL));
    }
  }
}
