/*
 * When the published data model holds the Work- class, adds to it a generated property
 * _instancename whose values come from the generator named WorkInstanceNameGenerator. Its type
 * comes from PublicationConstants.INSTANCENAME_PROPERTY_TYPE rather than being set directly here.
 * addProperty checks for the class first and only then fetches and extends it, so models without
 * Work- are unchanged. propertyName and destination feed both the property definition and the
 * debug message.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.publication.flow.transformation.propertyadder.PropertyAdder;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

import javax.inject.Inject;

public class WorkInstanceNamePropertyAdder implements PropertyAdder {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(WorkInstanceNamePropertyAdder.class);
  private final ModelFactory modelFactory;

  @Inject
  public WorkInstanceNamePropertyAdder(
      ModelFactory modelFactory) {
    this.modelFactory = modelFactory;
  }

  @Override
  public void addProperty(PublishedDataModel publishedDataModel) {
    // Models lacking Work- are skipped, because the private helper fetches that class directly and
    // adds to it.
    if (publishedDataModel.hasClass(destination())) {
      generateIsExternalProperty(publishedDataModel);
    }
  }

  @Override
  public String propertyName() {
    return "_instancename";
  }

  @Override
  public String destination() {
    return "Work-";
  }

  private void generateIsExternalProperty(PublishedDataModel publishedDataModel) {
    PublishedClass dataPublishedClass = publishedDataModel.fetchClass(destination());
    // Declared through the factory's builder for Work-; the type is the shared constant from
    // PublicationConstants, and the third argument names the generator that produces each value.
    modelFactory
        .forClass(dataPublishedClass)
        .generatedProperty(propertyName(), PublicationConstants.INSTANCENAME_PROPERTY_TYPE, "WorkInstanceNameGenerator");
    // Argument list is only built when debug is enabled; a missing tracking id is logged as an
    // empty string.
    if(oLog.isDebugEnabled()){
      oLog.debug("[Model publication][%s][Track: '%s'] Property '%s' added to class '%s'",
          publishedDataModel.getAppName(),
          publishedDataModel.getTrackingId().orElse(""),
          propertyName(),
          destination());
    }
  }
}
