/*
 * Turns an in-memory published data model into a clipboard page of the published-model record
 * class, created on the current thread. toModelPage writes the header first: the model type from
 * the storage prefix, the application name, the instance key, the format version and a save time
 * from the injected clock. It then adds one result entry per class. writeClass flattens each
 * class's names, flags, parents, keys and properties into string fields and nested pages, and
 * addAll copies string lists. The clock is the only field besides the version strings.
 */
package com.lanritec.platform.indexer.internal.publication.flow;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedProperty;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;

/**
 * Writes a data model being published as its record (System-BI-PublishedDataModel), the page that
 * DataModelParser reads: the classes in pyPublishedDataModel.pxResults, embedded classes first (so
 * that the classes embedding them resolve their structure).
 */
public class DataModelPageWriter {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Version tag written into pyModelFormatVersion of every page this writer produces.
   */
  static final String FORMAT_VERSION = "1";

  /**
   * Source of pxSaveDateTime; only millis() is read from it.
   */
  private final Clock clock;

  @Inject
  public DataModelPageWriter(Clock aClock) {
    clock = aClock;
  }

  public ClipboardPage toModelPage(PublishedDataModel aModel, ExternalStorageService aStorage) {
    PRThread thread = ThreadContainer.get();
    ClipboardPage page = thread.createPage(PublicationConstants.DATA_MODEL_CLASS, "");
    page.putString("pyModelType", aStorage.getPrefix());
    page.putString("pyAppName", aModel.getAppName());
    // The instance key is asked of the database after the type and application name are already on
    // the page.
    page.putString("pzInsKey", thread.getDatabase().getHandle(page));
    page.putString("pyModelFormatVersion", FORMAT_VERSION);
    // A new formatter set to GMT is made on each call, because SimpleDateFormat holds mutable
    // state. It gives text shaped as yyyyMMdd, a literal T, HHmmss.SSS and then the literal GMT.
    SimpleDateFormat timestamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS 'GMT'");
    timestamp.setTimeZone(TimeZone.getTimeZone("GMT"));
    page.putString("pxSaveDateTime", timestamp.format(new Date(clock.millis())));
    ClipboardProperty results = page.getProperty("pyPublishedDataModel").getPageValue().getProperty("pxResults");
    List<PublishedClass> classes = new ArrayList<>();
    // The two complementary filters put every EmbedClass class ahead of all others, and each group
    // keeps the model's order. For example, A (Data), B (EmbedClass), C (Work) and D (EmbedClass)
    // are written as B, D, A, C.
    aModel.getClasses().stream().filter(it -> "EmbedClass".equals(it.getMetadataType())).forEach(classes::add);
    aModel.getClasses().stream().filter(it -> !"EmbedClass".equals(it.getMetadataType())).forEach(classes::add);
    for (PublishedClass publishedClass : classes) {
      writeClass(results.getPageValue(-1), publishedClass);
    }
    return page;
  }

  private static void writeClass(ClipboardPage aEntry, PublishedClass aClass) {
    aEntry.putString("pyClassName", aClass.getClassName());
    aEntry.putString("pyLabel", aClass.getLabel());
    aEntry.putString("pyPublishedClassType", aClass.getEntityType().name());
    // A null metadata type is written as an empty string, as are null generator and embedded class
    // names below; booleans become the text true or false.
    aEntry.putString("pyMetadataType", null == aClass.getMetadataType() ? "" : aClass.getMetadataType());
    aEntry.putString("pyContainUnstructuredData", Boolean.toString(aClass.isUnstructuredData()));
    aEntry.putString("pyPurelyVirtualClass", Boolean.toString(aClass.isPurelyVirtualClass()));
    // The same parent list fills both pyPublishedParents and inheritFTSExclusionFromClasses.
    addAll(aEntry.getProperty("pyPublishedParents"), aClass.getParents());
    addAll(aEntry.getProperty("inheritFTSExclusionFromClasses"), aClass.getParents());
    addAll(aEntry.getProperty("ftsExcludedProperties"), aClass.getFtsExcludedProperties());
    ClipboardProperty keys = aEntry.getProperty("pyClassKeysList");
    // Each class key gets its own entry typed IDENTIFIER, whatever the key property's own type is.
    for (String key : aClass.getClassKeys()) {
      ClipboardPage keyPage = keys.getPageValue(-1);
      keyPage.putString("pyPropertyName", key);
      keyPage.putString("pyPropertyType", "IDENTIFIER");
    }
    ClipboardProperty properties = aEntry.getProperty("pyProperties");
    for (PublishedProperty property : aClass.getProperties()) {
      ClipboardPage propertyPage = properties.getPageValue(-1);
      propertyPage.putString("pyPropertyName", property.getPropertyName());
      // The property type is written as its enum constant name.
      propertyPage.putString("pyPropertyType", property.getType().name());
      propertyPage.putString("pyGeneratorName", null == property.getGeneratorName() ? "" : property.getGeneratorName());
      propertyPage.putString("pyEmbeddedClass", null == property.getEmbeddedClassName() ? "" : property.getEmbeddedClassName());
      propertyPage.putString("pyIndexWholePhrase", Boolean.toString(property.isIndexWholePhrase()));
    }
  }

  private static void addAll(ClipboardProperty aList, Collection<String> aValues) {
    aValues.forEach(aList::add);
  }
}
