package com.lanritec.platform.indexer.internal.publication;

import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.platform.indexer.publication.model.PublishedType;

/**
 * The names the publication uses.
 */
public final class PublicationConstants {

  /** The platform's data model: the base classes of rules, data and work. */
  public static final ApplicationData PLATFORM_MODEL = new ApplicationData("PlatformDefaultRules", null);

  /** The data model of the applications' cases and data. */
  public static final ApplicationData APPLICATIONS = new ApplicationData("Applications", null);

  /** The class of published data model records. */
  public static final String DATA_MODEL_CLASS = "System-BI-PublishedDataModel";

  /** The type of the generated instance name property of cases. */
  public static final PublishedType INSTANCENAME_PROPERTY_TYPE = PublishedType.TEXT;

  private PublicationConstants() {
  }
}
