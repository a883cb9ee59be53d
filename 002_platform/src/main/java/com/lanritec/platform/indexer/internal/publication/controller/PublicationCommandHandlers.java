package com.lanritec.platform.indexer.internal.publication.controller;

import com.lanritec.platform.indexer.infrastructure.controller.CommandHandler;
import com.lanritec.platform.indexer.infrastructure.controller.CommandResults;
import com.lanritec.platform.indexer.publication.controller.DataModelCommand;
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

  /** Runs the flow of its type for the commands of its class. */
  private abstract static class FlowHandler<C extends DataModelCommand> implements CommandHandler<C> {

    private final Class<C> commandType;
    private final FlowType flowType;
    private final Provider<PublishFlowLogic> logic;

    FlowHandler(Class<C> aCommandType, FlowType aFlowType, Provider<PublishFlowLogic> aLogic) {
      commandType = aCommandType;
      flowType = aFlowType;
      logic = aLogic;
    }

    @Override
    public Class<C> getCommandType() {
      return commandType;
    }

    @Override
    public CommandResults handle(C aCommand) {
      return CommandResults.of(logic.get().publishUnpublishModel(aCommand.getFlowKey(), aCommand.getApplications(), flowType));
    }
  }

  /** Publishes through the command's flow. */
  public static class Publish extends FlowHandler<PublishDataModelCommand> {

    @Inject
    public Publish(Provider<PublishFlowLogic> aLogic) {
      super(PublishDataModelCommand.class, FlowType.PUBLISH_DATA_MODEL, aLogic);
    }
  }

  /** Unpublishes through the command's flow. */
  public static class Unpublish extends FlowHandler<UnpublishDataModelCommand> {

    @Inject
    public Unpublish(Provider<PublishFlowLogic> aLogic) {
      super(UnpublishDataModelCommand.class, FlowType.UNPUBLISH_DATA_MODEL, aLogic);
    }
  }
}
