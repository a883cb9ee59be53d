/*
 * Assembles a PublishedDataModel for one application and storage. buildModel picks the class
 * names: a fixed list for the platform model, otherwise the facade's cases and data outside the
 * ignored rulesets. It fetches the relevant property records once and chooses the storage's
 * property source. buildClass then fills each class from the dictionary's class info and from the
 * class's property rules, which propertyRules reads through the data provider. property maps a
 * rule's mode to a published property, and metadataType classifies a class against the base
 * classes.
 */
package com.lanritec.platform.indexer.internal.publication.flow;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI.ApplicationData;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.dictionary.ClassInfo;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;
import com.lanritec.platform.indexer.internal.publication.PublicationConstants;
import com.lanritec.platform.indexer.publication.facade.ApplicationFacade;
import com.lanritec.platform.indexer.publication.metadata.ModelPropertySource;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;
import com.lanritec.platform.indexer.publication.model.PublishedProperty;
import com.lanritec.platform.indexer.publication.model.PublishedType;
import com.lanritec.platform.indexer.publication.model.ScalarProperty;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Builds the data model of an application to publish: the platform model holds the base classes
 * of rules, data and work; any other application's model holds the case and data classes of the
 * applications (except those of the ignored rulesets). Each class carries its relevant properties
 * and the ones its storage's property source requires, less the unwanted ones.
 */
public class ModelSource {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * These names end with a dash, so buildClass marks them ABSTRACT when the dictionary has no
   * class info for them.
   */
  static final List<String> PLATFORM_CLASSES = ImmutableList.of("Rule-", "Data-", "Work-");

  /**
   * Order matters: metadataType returns at the first base the class starts with or derives from.
   */
  private static final List<String> BASE_CLASSES = ImmutableList.of("Work-", "Data-", "Rule-", "Embed-");

  private final ApplicationFacade applicationFacade;
  private final IndexerSettings settings;
  private final Set<ModelPropertySource> propertySources;
  private final PRDataProviderForModules dataProvider;

  @Inject
  public ModelSource(ApplicationFacade aApplicationFacade, IndexerSettings aSettings,
      Set<ModelPropertySource> aPropertySources, PRDataProviderForModules aDataProvider) {
    applicationFacade = aApplicationFacade;
    settings = aSettings;
    propertySources = aPropertySources;
    dataProvider = aDataProvider;
  }

  /**
   * @param aApplication the application.
   * @param aStorage     the storage the model is published to.
   * @param aTrackingId  the publication's tracking id.
   * @return the application's data model.
   */
  public PublishedDataModel buildModel(ApplicationData aApplication, ExternalStorageService aStorage, String aTrackingId)
      throws DatabaseException {
    Set<String> excluded = settings.getModelIgnoredRulesets();
    // The platform model is recognized by equality with the PLATFORM_MODEL constant; every other
    // application gets the cases and data the facade finds outside the excluded rulesets.
    Collection<String> classNames = PublicationConstants.PLATFORM_MODEL.equals(aApplication) ? PLATFORM_CLASSES
        : applicationFacade.fetchAllApplicationCasesAndData(excluded);
    // Fetched once for all classes; for a class with no records, the multimap's get returns an
    // empty collection.
    Multimap<String, String> relevant = applicationFacade.fetchAllRelevantRecords(excluded);
    // The first source whose model type name equals the storage prefix is used; with none, classes
    // carry only their relevant properties.
    ModelPropertySource source = propertySources.stream().filter(it -> it.getModelTypeName().equals(aStorage.getPrefix()))
        .findFirst().orElse(null);
    PRThread thread = ThreadContainer.get();
    PublishedDataModel model = new PublishedDataModel(aApplication.getName(), aTrackingId);
    for (String className : classNames) {
      model.addClass(buildClass(thread, className, relevant.get(className), source));
    }
    return model;
  }

  private PublishedClass buildClass(PRThread aThread, String aClassName, Collection<String> aRelevantRecords,
      ModelPropertySource aSource) throws DatabaseException {
    PublishedClass publishedClass = new PublishedClass(aClassName);
    ClassInfo info = aThread.getDictionary().getClassInfo(aClassName);
    // The label falls back to the class name when there is no class info or its pyLabel is empty.
    String label = null == info ? "" : info.fromDefinition("pyLabel");
    publishedClass.setLabel(null == label || label.isEmpty() ? aClassName : label);
    // Class info decides between concrete and abstract; without it the name does, so Work- is
    // ABSTRACT and Work-Claim is CONCRETE.
    publishedClass.setEntityType(null != info ? (info.isConcrete() ? EntityType.CONCRETE : EntityType.ABSTRACT)
        : (aClassName.endsWith("-") ? EntityType.ABSTRACT : EntityType.CONCRETE));
    publishedClass.setMetadataType(metadataType(aClassName, info));
    String parent = null == info ? "" : info.fromDefinition("pyDerivesFrom");
    if (null != parent && !parent.isEmpty()) {
      publishedClass.addParent(parent);
    }
    // pzInsKey is the only class key added.
    publishedClass.addClassKey("pzInsKey");

    Map<String, ClipboardPage> propertyRules = propertyRules(aClassName);
    // The names keep insertion order and drop duplicates: first the required properties of
    // @baseclass, then those of the class, then the relevant ones.
    Set<String> names = new LinkedHashSet<>();
    Set<String> unwanted = new LinkedHashSet<>();
    if (null != aSource) {
      names.addAll(aSource.fetchRequiredPropertiesForClass("@baseclass"));
      names.addAll(aSource.fetchRequiredPropertiesForClass(aClassName));
      unwanted.addAll(aSource.fetchUnwantedPropertiesForClass(aClassName));
    }
    // Only the text after the last '!' is kept, or the whole id when there is none. A matching
    // property rule supplies the name's proper case: suffix CUSTOMERNAME with a rule named
    // CustomerName adds CustomerName, and without a rule it adds CUSTOMERNAME.
    for (String record : aRelevantRecords) {
      // a relevant property's record id ends with the property's name (in upper case)
      String name = record.substring(record.lastIndexOf('!') + 1);
      ClipboardPage rule = propertyRules.get(name.toUpperCase(Locale.ROOT));
      names.add(null != rule ? rule.getString("pyPropertyName") : name);
    }
    for (String name : names) {
      // Unwanted names are dropped whatever their source, required ones included, and must match
      // exactly, case included.
      if (!unwanted.contains(name)) {
        publishedClass.addProperty(property(name, propertyRules.get(name.toUpperCase(Locale.ROOT))));
      }
    }
    return publishedClass;
  }

  /**
   * Page and PageList rules become page properties that name pyPageClass as the embedded class;
   * any other mode, or no rule at all, gives a scalar property.
   */
  private static PublishedProperty property(String aName, ClipboardPage aRule) {
    String mode = null == aRule ? "" : aRule.getString("pyPropertyMode");
    if ("Page".equals(mode)) {
      return new PublishedProperty(aName, PublishedType.PAGE, null, aRule.getString("pyPageClass"));
    }
    if ("PageList".equals(mode)) {
      return new PublishedProperty(aName, PublishedType.PAGE_LIST, null, aRule.getString("pyPageClass"));
    }
    return new ScalarProperty(aName);
  }

  /** The property rules (Rule-Obj-Property) of the class by upper-case property name. */
  private Map<String, ClipboardPage> propertyRules(String aClassName) throws DatabaseException {
    // Keys are upper-cased so lookups ignore case; when rule names differ only in case, the last
    // one read is kept.
    Map<String, ClipboardPage> rules = new HashMap<>();
    for (ClipboardPage rule : new PRThreadFacadeImpl(ThreadContainer.get())
        .fetchInstancesForClass(dataProvider, "Rule-Obj-Property", "pyClassName", ImmutableList.of(aClassName))) {
      rules.put(rule.getString("pyPropertyName").toUpperCase(Locale.ROOT), rule);
    }
    return rules;
  }

  /**
   * A class is typed by its own prefix or by descent in the class info, so Data-Customer, or a
   * class deriving from Data-, gives Data. A name under no base comes out as Other.
   */
  private static String metadataType(String aClassName, ClassInfo aInfo) {
    for (String base : BASE_CLASSES) {
      if (aClassName.startsWith(base) || (null != aInfo && aInfo.isChildOf(base))) {
        return FlowSourceUtility.fetchKnownMetadataType(base);
      }
    }
    return FlowSourceUtility.fetchKnownMetadataType(aClassName);
  }
}
