package com.lanritec.platform.indexer.publication.controller;

import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.List;
import java.util.Objects;

/**
 * Publishes the data models of applications to a storage through the flow of the key; its
 * result is a PublicationResult.
 */
public class PublishDataModelCommand implements ControllerCommand {

  private final ExternalStorageService storage;
  private final String flowKey;
  private final List<ApplicationData> applications;

  public PublishDataModelCommand(ExternalStorageService aStorage, String aFlowKey, List<ApplicationData> aApplications) {
    storage = Objects.requireNonNull(aStorage);
    flowKey = Objects.requireNonNull(aFlowKey);
    applications = ImmutableList.copyOf(aApplications);
  }

  public ExternalStorageService getStorage() {
    return storage;
  }

  public String getFlowKey() {
    return flowKey;
  }

  public List<ApplicationData> getApplications() {
    return applications;
  }

  @Override
  public String toString() {
    return "PublishDataModelCommand{" + flowKey + ", " + applications + '}';
  }
}
