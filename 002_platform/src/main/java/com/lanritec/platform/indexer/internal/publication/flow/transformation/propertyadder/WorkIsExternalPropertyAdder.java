/*
 * When the published data model holds the Work- class, adds to it a generated true/false property
 * _isexternal whose values come from the generator named WorkIsExternalGenerator. addProperty
 * checks for the class first and only then fetches and extends it, so models without Work- are
 * unchanged. Sibling adders give Data- and Rule- a property of the same name, each with its own
 * generator.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.publication.flow.transformation.propertyadder.PropertyAdder;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedType;

import javax.inject.Inject;

public class WorkIsExternalPropertyAdder implements PropertyAdder {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(WorkIsExternalPropertyAdder.class);
  private final ModelFactory modelFactory;

  @Inject
  public WorkIsExternalPropertyAdder(
      ModelFactory modelFactory) {
    this.modelFactory = modelFactory;
  }

  @Override
  public void addProperty(PublishedDataModel publishedDataModel) {
    // Models lacking Work- are skipped, because generateIsExternalProperty fetches that class
    // directly and adds to it.
    if (publishedDataModel.hasClass(destination())) {
      generateIsExternalProperty(publishedDataModel);
    }
  }

  @Override
  public String propertyName() {
    return "_isexternal";
  }

  @Override
  public String destination() {
    return "Work-";
  }

  private void generateIsExternalProperty(PublishedDataModel publishedDataModel) {
    PublishedClass dataPublishedClass = publishedDataModel.fetchClass(destination());
    // Declared through the factory's builder for Work-; the type is TRUEFALSE and the third
    // argument names the generator that computes each value.
    modelFactory
        .forClass(dataPublishedClass)
        .generatedProperty(propertyName(), PublishedType.TRUEFALSE, "WorkIsExternalGenerator");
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
