package com.lanritec.platform.indexer.publication.controller;

import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.platform.indexer.infrastructure.controller.ControllerCommand;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.List;
import java.util.Objects;

/**
 * A command on the data models of applications in a storage, run through the flow of the key
 * (publish or unpublish); its result is a PublicationResult.
 */
public abstract class DataModelCommand implements ControllerCommand {

  private final ExternalStorageService storage;
  private final String flowKey;
  private final List<ApplicationData> applications;

  protected DataModelCommand(ExternalStorageService aStorage, String aFlowKey, List<ApplicationData> aApplications) {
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
    return getClass().getSimpleName() + "{" + flowKey + ", " + applications + '}';
  }
}
