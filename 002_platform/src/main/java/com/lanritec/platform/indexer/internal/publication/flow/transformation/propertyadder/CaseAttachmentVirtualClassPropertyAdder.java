/*
 * When the published data model contains the Work- class, builds a virtual embedded class
 * Embed-WorkAttachments with five scalar properties, registers it in the model, and attaches it to
 * Work- as a page-list property named _attachments. addProperty is the entry point and checks for
 * Work- first, so models without that class are left unchanged. The virtual class is added to the
 * model before the embedded property that refers to it by its label. The dotted names of the
 * virtual class's properties are also passed to Work- as properties to exclude from full-text
 * search.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation.propertyadder;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.CapabilityChecker;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.publication.flow.transformation.propertyadder.PropertyAdder;
import com.lanritec.platform.indexer.publication.model.ModelFactory;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedProperty;
import com.lanritec.platform.indexer.publication.model.PublishedType;
import com.lanritec.platform.indexer.publication.model.ScalarProperty;

import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Generates the virtual class for Case attachments EmbedClass Embed-WorkAttachments and adds it to Work- as an
 * embedded page list property.
 */
public class CaseAttachmentVirtualClassPropertyAdder implements PropertyAdder {
  private static final String VERSION = ModuleVersion.register("$Id: $");
  private static final LogHelper oLog = new LogHelper(CaseAttachmentVirtualClassPropertyAdder.class);

  private final CapabilityChecker capabilityChecker;
  private final ModelFactory modelFactory;

  @Inject
  public CaseAttachmentVirtualClassPropertyAdder(CapabilityChecker capabilityChecker, ModelFactory modelFactory) {
    this.capabilityChecker = capabilityChecker;
    this.modelFactory = modelFactory;
  }

  @Override
  public void addProperty(PublishedDataModel publishedDataModel) {
    // Work- must already be present, because generateAttachmentsProperty fetches it directly and
    // attaches the new property to it.
    if (publishedDataModel.hasClass(destination())) {
      generateAttachmentsProperty(publishedDataModel);
    }
  }

  private void generateAttachmentsProperty(PublishedDataModel publishedDataModel) {
    PublishedClass workBaseClass = publishedDataModel.fetchClass(destination());
    PublishedClass workAttachments = generateAttachmentsVirtualClass();
    // Registered before the embedded property is declared, because that property names this class
    // through its label.
    publishedDataModel.addClass(workAttachments);
    // The builder for Work- gets a page-list property whose element type is the virtual class's
    // label, then the set of dotted sub-property names (e.g. _attachments._attachmentTitle) to
    // leave out of full-text search.
    modelFactory
        .forClass(workBaseClass)
        .embeddedProperty(propertyName(), PublishedType.PAGE_LIST, workAttachments.getLabel())
        .ftsExcludedProperties(getListOfWorkAttachmentProperties(workAttachments));
    // Guarding on debug level avoids building the argument list, including propertyCount(), when
    // debug logging is off; a missing tracking id logs as an empty string.
    if(oLog.isDebugEnabled()){
      oLog.debug("[Model publication][%s][Track: '%s'] Importing attachments class '%s' with %d properties",
          publishedDataModel.getAppName(),
          publishedDataModel.getTrackingId().orElse(""),
          "Embed-WorkAttachments",
          workAttachments.propertyCount());
    }
  }

  /**
   * Yields one dotted name per property of the virtual class, so five entries for the class built
   * in generateAttachmentsVirtualClass; any repeated name would collapse into one set entry.
   */
  private Set<String> getListOfWorkAttachmentProperties(final PublishedClass workAttachments) {
    return workAttachments.getProperties().stream()
        .map(this::getDotNotationPropertyName)
        .collect(Collectors.toSet());
  }

  /**
   * Prefixing with propertyName() addresses the field inside the page list, e.g. pzInsKey becomes
   * _attachments.pzInsKey.
   */
  private String getDotNotationPropertyName(final PublishedProperty property) {
    return propertyName() + "." + property.getPropertyName();
  }

  /**
   * A fresh class is built on each call; its label equals its class name, and pzInsKey serves both
   * as the class key and as one of its properties.
   */
  private PublishedClass generateAttachmentsVirtualClass() {
    PublishedClass workAttachments = new PublishedClass("Embed-WorkAttachments");
    workAttachments.setPurelyVirtualClass(true);
    workAttachments.setEntityType(EntityType.CONCRETE);
    workAttachments.setMetadataType("EmbedClass");
    workAttachments.setLabel("Embed-WorkAttachments");
    workAttachments.addClassKey("pzInsKey");

    workAttachments.addProperty(new ScalarProperty("_attachmentTitle"));
    workAttachments.addProperty(new ScalarProperty("_attachmentMemo"));
    // Only _attachmentContent turns whole-phrase indexing off; the other four keep the
    // ScalarProperty default.
    workAttachments.addProperty(new ScalarProperty("_attachmentContent").setIndexWholePhrase(false));
    workAttachments.addProperty(new ScalarProperty("_attachmentKey"));
    workAttachments.addProperty(new ScalarProperty("pzInsKey"));
    return workAttachments;
  }

  /**
   * Also the prefix for every name returned by getDotNotationPropertyName.
   */
  @Override
  public String propertyName() {
    return "_attachments";
  }

  @Override
  public String destination() {
    return "Work-";
  }
}
