package com.lanritec.platform.indexer.publication.controller;

import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.List;

/**
 * Removes the data models of applications from a storage through the flow of the key.
 */
public class UnpublishDataModelCommand extends DataModelCommand {

  public UnpublishDataModelCommand(ExternalStorageService aStorage, String aFlowKey, List<ApplicationData> aApplications) {
    super(aStorage, aFlowKey, aApplications);
  }
}
