/*
 * Reads an entity's data through the current thread's database in two steps. fetchKeysInBulk
 * queries the instance keys and cuts them into bulks, each holding keys of one class.
 * fetchInstancesKeys loads the instances of one bulk and turns each into an IndexContent. Each
 * document holds pzInsKey, pxObjClass, the entity's flat properties (a generator's value, else the
 * stored one) and any unstructured data, and goes to the index of the entity's group. Both methods
 * read all rows into memory first and return a list-backed iterator.
 */
package com.lanritec.platform.indexer.internal.engine.facade.database;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseFacade;
import com.lanritec.platform.indexer.engine.facade.database.DatabaseIterator;
import com.lanritec.platform.indexer.engine.facade.database.KeyCollection;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.internal.engine.serializer.ClipboardPropertyToValueConverter;
import com.lanritec.platform.indexer.internal.engine.serializer.GeneratorLauncher;
import com.lanritec.platform.indexer.internal.engine.serializer.UnstructuredDataConverter;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.json.simple.JSONObject;

/**
 * Reads the keys and the instances of an entity's class through the current thread's database; an
 * instance becomes the document of its entity's properties (generated ones by their generators) and
 * unstructured data, in the entity's index.
 */
public class DatabaseFacadeImpl implements DatabaseFacade {

  /**
   * The JSON key of an instance's unstructured data, kept apart from the entity's property names.
   */
  static final String UNSTRUCTURED = "_unstructured";

  private final PRDataProviderForModules dataProvider;
  private final GeneratorLauncher generatorLauncher;
  private final UnstructuredDataConverter unstructuredDataConverter;
  /**
   * Created here rather than injected; it is also handed to the unstructured data converter, so
   * both convert clipboard values the same way.
   */
  private final ClipboardPropertyToValueConverter valueConverter = new ClipboardPropertyToValueConverter();

  @Inject
  public DatabaseFacadeImpl(PRDataProviderForModules dataProvider, GeneratorLauncher generatorLauncher,
                            UnstructuredDataConverter unstructuredDataConverter) {
    this.dataProvider = dataProvider;
    this.generatorLauncher = generatorLauncher;
    this.unstructuredDataConverter = unstructuredDataConverter;
  }

  @Override
  public DatabaseIterator<KeyCollection> fetchKeysInBulk(IndexableEntity entity, String className, int maxBulkSize)
      throws DatabaseException {
    PRThreadFacade thread = new PRThreadFacadeImpl(ThreadContainer.get());
    // a virtual entity (@AllRules) stands for the instances of its parents' classes and their descendants
    boolean virtual = entity.getEntityName().startsWith("@");
    // Keys are grouped by class. For example, 250 keys of one class with maxBulkSize 100 become
    // bulks of 100, 100 and 50, and keys of two classes never share a bulk.
    ListMultimap<String, String> keys = LinkedListMultimap.create();
    // A virtual entity runs one query per parent class; any other entity runs a single query on
    // the given class name.
    for (String source : virtual ? entity.getParents() : List.of(className)) {
      ClipboardPage results = thread.createPage("Code-Pega-List", null);
      // With LIKE, the trailing % matches the class and those whose names extend it. For example,
      // parent "Rule-Obj" gives "Rule-Obj%", which matches "Rule-Obj" and "Rule-Obj-Flow".
      results.putString("pyObjClass", virtual ? source + "%" : source);
      // The class filter is bound from the results page's .pyObjClass instead of being pasted into
      // the SQL. Ordering by class, then key, returns each class's keys together and in key order.
      thread.executeQuery("SELECT pzInsKey AS \"pzInsKey\", pxObjClass AS \"pxObjClass\" FROM {Class:" + source + "} WHERE pxObjClass "
          + (virtual ? "LIKE" : "=") + " {.pyObjClass} ORDER BY pxObjClass, pzInsKey", results);
      Iterator<ClipboardProperty> rows = results.getProperty("pxResults").iterator();
      while (rows.hasNext()) {
        ClipboardPage row = rows.next().getPageValue();
        // LinkedListMultimap keeps the classes in first-seen order and the keys in row order. It
        // also keeps duplicates, so a class matched by two parents collects keys from both
        // queries.
        keys.put(row.getString("pxObjClass"), row.getString("pzInsKey"));
      }
    }
    // each bulk holds keys of one class
    return new ListDatabaseIterator<>(keys.keySet().stream().flatMap(instanceClass -> Lists.partition(keys.get(instanceClass), maxBulkSize)
        .stream().map(bulk -> new KeyCollection(entity, instanceClass, bulk))).collect(Collectors.toList()));
  }

  @Override
  public DatabaseIterator<IndexContent> fetchInstancesKeys(IndexableEntity entity, String className, List<String> keys)
      throws DatabaseException {
    PRThreadFacade thread = new PRThreadFacadeImpl(ThreadContainer.get());
    // The instances of the given keys are loaded in one call, matched on pzInsKey, and all of them
    // are converted before the iterator is returned.
    return new ListDatabaseIterator<>(thread.fetchInstancesForClass(dataProvider, className, "pzInsKey", keys).stream()
        .map(instance -> toIndexContent(entity, instance)).collect(Collectors.toList()));
  }

  /**
   * Unchecked because JSONObject is a raw Map.
   */
  @SuppressWarnings("unchecked")
  private IndexContent toIndexContent(IndexableEntity entity, ClipboardPage instance) {
    JSONObject json = new JSONObject();
    String key = instance.getString("pzInsKey");
    json.put("pzInsKey", key);
    json.put("pxObjClass", instance.getString("pxObjClass"));
    for (IndexableProperty property : entity.getFlatStructure().getProperties()) {
      // When the launcher, which is handed the json, reports that it generated the property, the
      // stored value is not read at all.
      if (!generatorLauncher.attemptGeneratingValue(property, instance, json)) {
        ClipboardProperty value = instance.getIfPresent(property.getName());
        // A property that is absent or has no convertible value is left out rather than written as
        // null; the conversion runs once more for the value that is put.
        if (null != value && null != valueConverter.tryToValue(value)) {
          json.put(property.getName(), valueConverter.tryToValue(value));
        }
      }
    }
    // The unstructured data is added only when the converter returns some.
    unstructuredDataConverter.convert(instance, entity, valueConverter).ifPresent(data -> json.put(UNSTRUCTURED, data));
    // The index name comes from the group, so all entities of a group share one index; the
    // document id is the instance's pzInsKey.
    return new IndexContent(json, EntityIndexNames.indexOf(entity), key);
  }
}
