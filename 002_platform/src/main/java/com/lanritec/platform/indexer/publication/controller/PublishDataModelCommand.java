package com.lanritec.platform.indexer.publication.controller;

import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.List;

/**
 * Publishes the data models of applications to a storage through the flow of the key.
 */
public class PublishDataModelCommand extends DataModelCommand {

  public PublishDataModelCommand(ExternalStorageService aStorage, String aFlowKey, List<ApplicationData> aApplications) {
    super(aStorage, aFlowKey, aApplications);
  }
}
