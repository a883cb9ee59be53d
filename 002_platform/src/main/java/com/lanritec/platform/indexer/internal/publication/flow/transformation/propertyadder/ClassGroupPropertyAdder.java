/*
 * When the published data model holds the Work- class, adds to it a generated text property
 * pyClassGroup whose values come from the generator named ClassGroupGenerator. addProperty checks
 * for the class and only then fetches and extends it, so models without Work- are unchanged.
 * propertyName and destination supply the fixed name and target class used both when adding the
 * property and in the debug log line.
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

public class ClassGroupPropertyAdder implements PropertyAdder {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ClassGroupPropertyAdder.class);
  private final ModelFactory modelFactory;

  @Inject
  public ClassGroupPropertyAdder(
      ModelFactory modelFactory) {
    this.modelFactory = modelFactory;
  }

  @Override
  public void addProperty(PublishedDataModel publishedDataModel) {
    // Skips models without Work-, since generateClassGroupProperty fetches that class directly and
    // adds to it.
    if (publishedDataModel.hasClass(destination())) {
      generateClassGroupProperty(publishedDataModel);
    }
  }

  @Override
  public String propertyName() {
    return "pyClassGroup";
  }

  @Override
  public String destination() {
    return "Work-";
  }

  private void generateClassGroupProperty(PublishedDataModel publishedDataModel) {
    PublishedClass dataPublishedClass = publishedDataModel.fetchClass(destination());
    // The property is declared through the factory's builder for the fetched class; the third
    // argument names the generator that fills the value, not a stored field.
    modelFactory
        .forClass(dataPublishedClass)
        .generatedProperty(propertyName(), PublishedType.TEXT, "ClassGroupGenerator");
    // Log arguments are only built at debug level; a missing tracking id is logged as an empty
    // string.
    if(oLog.isDebugEnabled()){
      oLog.debug("[Model publication][%s][Track: '%s'] Property '%s' added to class '%s'",
          publishedDataModel.getAppName(),
          publishedDataModel.getTrackingId().orElse(""),
          propertyName(),
          destination());
    }
  }
}
