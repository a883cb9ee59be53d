/*
 * When the published data model holds the Rule- class, adds to it a generated identifier property
 * _ruleCollapse whose values come from the generator named RuleCollapsePropertyGenerator.
 * addProperty checks for the class first and only then fetches and extends it, so models without
 * Rule- are unchanged. propertyName and destination give the fixed name and target class used when
 * adding the property and in the debug message.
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

public class RuleCollapsePropertyAdder implements PropertyAdder {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(RuleCollapsePropertyAdder.class);
  private final ModelFactory modelFactory;

  @Inject
  public RuleCollapsePropertyAdder(
      ModelFactory modelFactory) {
    this.modelFactory = modelFactory;
  }

  @Override
  public void addProperty(PublishedDataModel publishedDataModel) {
    // Models lacking Rule- are skipped, because generateCollapseProperty fetches that class
    // directly and adds to it.
    if (publishedDataModel.hasClass(destination())) {
      generateCollapseProperty(publishedDataModel);
    }
  }

  @Override
  public String propertyName() {
    return "_ruleCollapse";
  }

  @Override
  public String destination() {
    return "Rule-";
  }

  private void generateCollapseProperty(PublishedDataModel publishedDataModel) {
    PublishedClass dataPublishedClass = publishedDataModel.fetchClass(destination());
    // Declared through the factory's builder for Rule- with type IDENTIFIER; the third argument
    // names the generator that produces each value rather than a stored field.
    modelFactory
        .forClass(dataPublishedClass)
        .generatedProperty(propertyName(), PublishedType.IDENTIFIER , "RuleCollapsePropertyGenerator");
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
