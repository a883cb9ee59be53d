package com.lanritec.platform.indexer.internal.publication.controller;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.pegarules.priv.datamodeling.PublicationResult;
import com.lanritec.platform.indexer.publication.facade.ApplicationFacade;
import com.lanritec.platform.indexer.publication.flow.FlowType;

import java.util.List;

import javax.inject.Inject;

/**
 * Runs a publication flow with the system's publication lock set for its duration.
 */
public class PublishFlowLogic {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final PublishFlowLauncher launcher;
  private final ApplicationFacade applicationFacade;

  @Inject
  public PublishFlowLogic(PublishFlowLauncher aLauncher, ApplicationFacade aApplicationFacade) {
    launcher = aLauncher;
    applicationFacade = aApplicationFacade;
  }

  /**
   * @param aFlowKey      the flow (FlowDefinition.key).
   * @param aApplications the applications.
   * @param aFlowType     publish or unpublish.
   * @return the result, with messages for the users.
   */
  public PublicationResult publishUnpublishModel(String aFlowKey, List<ApplicationData> aApplications, FlowType aFlowType) {
    applicationFacade.updateSystemPublicationLock(true);
    try {
      return launcher.runPublication(aFlowKey, aApplications, aFlowType);
    } finally {
      applicationFacade.updateSystemPublicationLock(false);
    }
  }
}
