package com.lanritec.platform.indexer.internal.engine.model.parser;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;
import com.lanritec.platform.indexer.engine.storage.StorageBridge;

import java.util.Objects;

import javax.inject.Inject;

/**
 * The data model page reader takes the input {@linkplain ClipboardPage} with
 * the data model page and constructs the {@linkplain IndexableGroup}. This is
 * completely standalone process.
 */
public class DataModelParser {

  /**
   * The module version.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * The logger.
   */
  private static final LogHelper LOG = new LogHelper(DataModelParser.class);

  /**
   * The bridge used to select the storage of the group.
   */
  private final StorageBridge storageBridge;

  /**
   * The translation helper for Category types.
   */
  private final CategoryTypeParser categoryTypeParser;

  /**
   * Create new instance of data model reader.
   *
   * @param storageBridge       the bridge.
   * @param categoryTypeParser  the category type parser.
   */
  @Inject
  public DataModelParser(
      final StorageBridge storageBridge, final CategoryTypeParser categoryTypeParser
  ) {
    this.storageBridge = Objects.requireNonNull(storageBridge);
    this.categoryTypeParser = categoryTypeParser;
  }

  /**
   * Reads the data model from the input source data model page.
   *
   * @param clipboardPage the data model page.
   * @return data model.
   */
  public IndexableGroup readDataModel(final ClipboardPage clipboardPage) {
    // read the key and application name.
    final String pzInsKey = clipboardPage.getString("pzInsKey");
    final String appName = clipboardPage.getString("pyAppName");

    // read data model format version.
    final int formatVersion = readFormatVersion(
        clipboardPage.getProperty("pyModelFormatVersion")
    );

    // read the publication time.
    final long appPublicationTime = clipboardPage.getDate("pxSaveDateTime").getTime();

    // The group is keyed by pzInsKey and named by pyAppName. Publication time is epoch
    // milliseconds from pxSaveDateTime. The storage is selected afterwards from pyModelType, the
    // same property UpdaterSelector uses to group pages.
    final IndexableGroup.Builder indexableAppBuilder =
        new IndexableGroup.Builder(pzInsKey, appName).publicationTime(appPublicationTime);

    // now, read the published data model.
    readPublishedDataModel(indexableAppBuilder, formatVersion, clipboardPage);

    // build the group and return.
    return indexableAppBuilder.storageService(
        storageBridge.selectStorage("pyModelType", clipboardPage)
    ).build();
  }

  /**
   * Reads the format version.
   *
   * @param property the property of the format version.
   * @return version of data model format.
   */
  private int readFormatVersion(final ClipboardProperty property) {
    if (null != property) {
      return property.toInteger();
    }
    // a missing format version means 0.
    return 0;
  }

  /**
   * Reads the published data model.
   *
   * @param builder       data model being constructed.
   * @param formatVersion the format version.
   * @param clipboardPage the data model page.
   */
  private void readPublishedDataModel(
      final IndexableGroup.Builder        builder, final int  formatVersion,
      final ClipboardPage clipboardPage
  ) {
    final ClipboardProperty pyPublishedDataModel = clipboardPage.getProperty(
        "pyPublishedDataModel"
    );
    // A page without pyPublishedDataModel does not fail. The group is still built and given a
    // storage, but it has no entities, and only a warning is logged.
    if (null != pyPublishedDataModel) {
      final DataModelScan scan = parseDataModelInternals(
          builder,  formatVersion, pyPublishedDataModel
      );

      // log.
      if (LOG.isDebugEnabled()) {
        // builder.size() counts only entities added by transformToEntities, so embedded classes
        // are reported separately through the scan.
        LOG.debug(
            "[Indexer][Data model] Loaded an application data model '%s' with %d entities," +
                " and %d embedded classes. Publication time is %d.", new Object[]{builder.getGroupName(),
            builder.size(), scan.embedClassesSize(), builder.getPublicationTime()}
        );
      }
    } else {
      LOG.warn(
          "[Indexer][Data model] The application data model '%s' is incomplete: missing '%s'",
          new Object[]{builder.getGroupName(), "pyPublishedDataModel"}
      );
    }
  }

  /**
   * Constructs all level temporary/interim data storage,
   * the {@linkplain DataModelScan} class then starts extracting class definitions from
   * the data model page and initializes the resolve of all class properties. Afterwards
   * fills the builder with all the data.
   *
   * @param builder                  the builder.
   * @param formatVersion            the format version.
   * @param pyPublishedDataModel     the data model page.
   * @return data model scan.
   */
  private DataModelScan parseDataModelInternals(
      final IndexableGroup.Builder    builder, final int  formatVersion,
      final ClipboardProperty pyPublishedDataModel
  ) {
    // scan told first to materialize all key references.
    final DataModelScan scan = new DataModelScan(formatVersion);
    // The flat pass must finish before any reference is resolved. The resolver reads key
    // definitions and types of other classes from the scan, so every class in pxResults has to be
    // registered first, whatever its position in the list.
    readFlatClassDefinition(scan, pyPublishedDataModel.getProperty("pxResults"));
    // class definitions loaded, now it is time to resolve references.
    resolveAllReferences(scan, pyPublishedDataModel.getProperty("pxResults"));
    // transform data model scan into the entities.
    transformToEntities(scan, builder);
    return scan;
  }

  /**
   * Read all the entities flat description from the input page. This function reads all
   * entities into the temporary storage; and its key property lists.
   *
   * @param scan       the scan data storage.
   * @param entityList the list of all entities.
   */
  private void readFlatClassDefinition(
      final DataModelScan      scan,
      final ClipboardProperty entityList
  ) {
    // When pxResults is missing or is not a list, nothing is added to the scan.
    if (null != entityList && entityList.isList()) {
      // the model with the entity definition.
      for (final ClipboardProperty entityModel : entityList) {
        // read details from entity model.
        readFlatClassDefinition(scan, entityModel.getPageValue());
      }
    }
  }

  /**
   * Read one entity definition and put it into scan storage.
   *
   * @param scan        the scan data storage.
   * @param entityModel the entity model.
   */
  private void readFlatClassDefinition(
      final DataModelScan scan,  final ClipboardPage entityModel
  ) {
    // read the class name.
    final String className = entityModel.getString("pyClassName");

    // read the property keys.
    final ClipboardProperty keyList = entityModel.getProperty("pyClassKeysList");

    // organize class information properties.
    readClassTypeInformation(scan, className, entityModel);
    readClassLabelInformation(scan, className, entityModel);
    readCategoryTypeInformation(scan, className, entityModel);
    readInheritanceInformation(scan, className, entityModel);

    // build the property bag.
    final IndexablePropertyBag.Builder flatKeyDef = readFlatClassKeys(keyList);
    // The bag is registered under the class name even when it holds no keys.
    scan.addFlatKeyDefinition(className, flatKeyDef);

    // log.
    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "[Indexer][Data model] Loaded indexable class definition '%s' with %d keys",
          new Object[]{className, flatKeyDef.size()}
      );
    }

    readFTSExclusionInformation(scan, className, entityModel);
    readInheritedFTSExclusionInformation(scan, className, entityModel);

    // read the class containing unstructured data
    scan.setClassContainUnstructuredData(
        className, entityModel.getProperty("pyContainUnstructuredData")
    );
  }

  /**
   * Reads the FTS exclusion information.
   *
   * @param scan the scan.
   * @param className the class name.
   * @param entityModel the entity.
   */
  private static void readFTSExclusionInformation(
      final DataModelScan scan, final String className, final ClipboardPage entityModel
  ) {
    // Exclusions are read only when the key is present. Each element's string value is passed on
    // as is, in list order, with no de-duplication here.
    if (entityModel.containsKey("ftsExcludedProperties")) {
      final ClipboardProperty ftsExclusionList = entityModel.getProperty(
          "ftsExcludedProperties"
      );

      for (final ClipboardProperty propertyInformation : ftsExclusionList) {
        scan.addFTSExcludedProperty(className, propertyInformation.getStringValue());
      }
    }
  }

  /**
   * Reads FTS inherited exclusion information from data model pages for class.
   *
   * @param scan the scan.
   * @param className the class.
   * @param entityModel the entity model.
   */
  private static void readInheritedFTSExclusionInformation(
      final DataModelScan scan, final String className, final ClipboardPage entityModel
  ) {
    // This uses the same rule as the direct exclusions: absent key means nothing recorded, and
    // values are passed through in list order.
    if (entityModel.containsKey("inheritFTSExclusionFromClasses")) {
      final ClipboardProperty inheritedFTSExclusionList = entityModel.getProperty(
          "inheritFTSExclusionFromClasses"
      );

      for (final ClipboardProperty propertyInformation : inheritedFTSExclusionList) {
        scan.addInheritFTSExclusionFromClasses(className, propertyInformation.getStringValue());
      }
    }
  }

  /**
   * Reads and sets the label for the entity.
   *
   * @param scan        the scan.
   * @param className   the class name.
   * @param entityModel entity model page.
   */
  private void readClassLabelInformation(
      final DataModelScan scan, final String className, final ClipboardPage entityModel
  ) {
    scan.addEntityLabel(className, entityModel.getString("pyLabel"));
  }

  /**
   * Reads the entity type and stores it in the scan map.
   *
   * @param scan the scan.
   * @param className the class name.
   * @param entityModel entity model.
   */
  private void readClassTypeInformation(
      final DataModelScan scan, final String className, final ClipboardPage entityModel
  ) {
    // An absent pyPublishedClassType defaults to CONCRETE. A present value is converted through
    // its string form by EntityType.fromString.
    if (entityModel.containsKey("pyPublishedClassType")) {
      scan.addEntityType(
          className, EntityType.fromString(entityModel.get("pyPublishedClassType").toString())
      );
    } else {
      scan.addEntityType(
          className, EntityType.CONCRETE
      );
    }
  }

  /**
   * Reads the data model category type information for the given class.
   *
   * @param scan        scan.
   * @param className   class name.
   * @param entityModel entity model.
   */
  private void readCategoryTypeInformation(
      final DataModelScan scan, final String className, final ClipboardPage entityModel
  ) {
    // The class name is passed with pyMetadataType so the category parser has the class as
    // context.
    scan.addCategoryType(
        className, categoryTypeParser.parse(className, entityModel.getString("pyMetadataType"))
    );
  }

  /**
   * Reads parent classes information for the given entity model.
   *
   * @param scan        scan.
   * @param className   class name.
   * @param entityModel entity model.
   */
  private void readInheritanceInformation(
      final DataModelScan scan, final String className, final ClipboardPage entityModel
  ) {
    // Without pyPublishedParents no parent is recorded. Otherwise parents are added in list order,
    // one string value per element.
    if (entityModel.containsKey("pyPublishedParents")) {
      final ClipboardProperty parentList = entityModel.getProperty("pyPublishedParents");

      for (final ClipboardProperty parentInformation : parentList) {
        scan.addParent(className, parentInformation.getStringValue());
      }
    }
  }

  /**
   * Read up the entity keys.
   *
   * @param  keyList details of the keys.
   * @return the key property bag builder.
   */
  private IndexablePropertyBag.Builder readFlatClassKeys(
      final ClipboardProperty keyList
  ) {
    if (null != keyList) {
      // check the list and read the keys.
      final IndexablePropertyBag.Builder bagBuilder =
          new IndexablePropertyBag.Builder();

      // Each key entry is a page, and keys enter the bag in list order.
      for (final ClipboardProperty keyDefinition : keyList) {
        bagBuilder.property(
            ParsingUtilities.readKey(keyDefinition.getPageValue())
        );
      }

      return bagBuilder;
    }

    // This returns an empty builder rather than null when pyClassKeysList is absent. Every listed
    // class therefore gets a key definition, and the debug log reports 0 keys.
    return new IndexablePropertyBag.Builder();
  }

  /**
   * Using the already know entity definitions takes up the entity definitions and
   * materializes each and every possible property. The
   * {@linkplain ClassModelReferenceResolver} takes up the input scan and using it
   * determines the class name and therefore traverses all key definitions to materialize
   * the definitions. and so on and so forth.
   *
   * The function {@linkplain DataModelParser#readFlatClassDefinition(DataModelScan,
   * ClipboardProperty)} only read the names and type of the keys but does this not
   * traverse the nested definition for all distinct entities.
   *
   * @param scan                  the scan.
   * @param pyPublishedDataModel  the flat data model description.
   */
  private void resolveAllReferences(
      final DataModelScan scan, final ClipboardProperty pyPublishedDataModel
  ) {
    // When pxResults is missing or is not a list, nothing is resolved.
    if (null == pyPublishedDataModel || !pyPublishedDataModel.isList()) {
      return;
    }
    // essentially here we would only like to resolve all possible references in the
    // "data model", then the scan would store pure data which has no layered lookups
    // at the time its read.
    for (final ClipboardProperty property : pyPublishedDataModel) {
      // This second pass walks the same pxResults list and reads pyClassName again. The resolved
      // bag is therefore stored under the same name as the flat data for that class.
      final String className = property.getProperty("pyClassName").getStringValue();
      scan.addResolvedClass(
          className,
          new ClassModelReferenceResolver(
              scan, property
          ).createRootPropertyBag()
      );
    }
  }

  /**
   * Transforms scan created so far into the entities.
   *
   * @param scan                  the data model scan.
   * @param indexableAppBuilder   data model builder.
   */
  private void transformToEntities(
      final DataModelScan scan, final IndexableGroup.Builder indexableAppBuilder
  ) {
    // Each entity is both keyed and named by its class name. Every lookup here uses that same
    // string, so the pyClassName read in the flat pass and in the resolve pass must match for the
    // data to join up.
    scan.streamNonEmbeddedEntities().forEach(
        entry -> indexableAppBuilder.entity(
            new IndexableEntity.Builder(
                entry.getKey(), entry.getKey()
            ).parents(
                scan.fetchParents(entry.getKey())
            ).category(
                scan.fetchCategoryType(entry.getKey())
            ).entityType(
                scan.fetchEntityType(entry.getKey())
            ).keyProperties(
                scan.fetchKeyProperties(entry.getKey())
            ).entityLabel(
                scan.fetchEntityLabel(entry.getKey())
            ).structure(
                entry.getValue()
            ).unstructuredData(
                scan.isUnstructured(entry.getKey())
            ).ftsExcludedProperties(
                scan.fetchFTSExcludedProperties(entry.getKey())
            ).inheritFTSExclusionFromClasses(
                scan.fetchInheritFTSExclusionFromClasses(entry.getKey())
            )
        )
    );
  }
}
