/*
 * Exercises four separate indexing helpers: the converter that collects the unstructured data of a
 * clipboard instance, the generator launcher, the logging entity finder and the instance selector
 * that fills a list specification. The unstructured limits are system properties set before the
 * engine is built, and all three are cleared before it closes. The count test sets its own limit
 * and then rebuilds the engine. The instance helper builds the same nested page on every call, so
 * each conversion starts from identical input.
 */
package com.lanritec.platform.indexer.internal.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanritec.pegarules.data.external.access.BasicListSpecification;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.search.external.dispatcher.ChangeDescription.DispatchedChangeType;
import com.lanritec.pegarules.search.external.dispatcher.RemoteDispatchedChange;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.internal.engine.dispatcher.customfinder.LoggingEntityFinder;
import com.lanritec.platform.indexer.internal.engine.serializer.ClipboardPropertyToValueConverter;
import com.lanritec.platform.indexer.internal.engine.serializer.GeneratorLauncher;
import com.lanritec.platform.indexer.internal.engine.serializer.UnstructuredDataConverter;
import com.lanritec.platform.indexer.internal.infrastructure.facade.InstanceSelector;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.util.List;
import java.util.Optional;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** IDX-17: the unstructured data of an instance, the generated properties, LoggingEntityFinder and InstanceSelector. */
class ConvertersAndFindersTest {
    private IndexingTestEngine engine;

    @BeforeEach
    void build() throws Exception {
        // Counting the top level as depth one, a maximum of 3 keeps Address.City at depth two and
        // drops Address.Geo.Zone at depth three.
        System.setProperty("indexing/unstructured/maxDepth", "3");
        // pySecret is named here so the test can check that ignored properties are skipped.
        System.setProperty("indexing/unstructured/ignoredProperties", "pySecret");
        engine = new IndexingTestEngine();
    }

    @AfterEach
    void close() throws Exception {
        System.clearProperty("indexing/unstructured/maxDepth");
        System.clearProperty("indexing/unstructured/ignoredProperties");
        System.clearProperty("indexing/unstructured/maxPropertyCount");
        engine.close();
    }

    private ClipboardPage instance() {
        ClipboardPage page = engine.thread.createPage("", "");
        page.putString("pyLabel", "indexed already");
        page.putString("pyNote", "first note");
        page.putString("pySecret", "hidden");
        // The embedded pages Address and Geo are reached by asking for the page value of
        // properties never set. The assertions rely on the values written into them showing up in
        // the output.
        ClipboardPage address = page.getProperty("Address").getPageValue();
        address.putString("City", "Gdansk");
        address.getProperty("Geo").getPageValue().putString("Zone", "too deep");
        return page;
    }

    private Optional<JSONObject> unstructured(IndexableEntity aEntity) {
        // A fresh ClipboardPropertyToValueConverter is passed on each call. The result is empty
        // when the entity does not request unstructured data.
        return engine.injector.getInstance(UnstructuredDataConverter.class).convert(instance(), aEntity, new ClipboardPropertyToValueConverter());
    }

    @Test
    void unstructuredDataIsCollectedBreadthFirstWithinTheLimits() {
        // Only pyLabel is declared as indexed, so it must be left out of the unstructured data
        // even though the page holds it.
        IndexableEntity withData = new IndexableGroup.Builder("H20-U", "H20U").storageService(ExternalStorageServiceImpl.SEARCH_SERVICE)
                .entity(IndexableEntity.entity("Note", "Data-H20-Note").properties(List.of("pyLabel")).unstructuredData(true))
                .build().findEntity("Note").get();
        JSONObject data = unstructured(withData).get();
        // top-level indexed and ignored properties are left out, and so is what lies at the maximal depth
        assertTrue(data.containsValue("first note") && data.containsValue("Gdansk"), data.toJSONString());
        // containsValue looks only at the top level of the JSON object. Finding Gdansk there means
        // nested values are expected to be flattened to top-level entries.
        assertFalse(data.containsValue("indexed already") || data.containsValue("hidden") || data.containsValue("too deep"), data.toJSONString());
        // The completion marker is absent while the count limit is not reached.
        assertFalse(data.containsKey("_complete_instance"));
        // The order entity does not enable unstructured data, so the converter yields nothing.
        assertEquals(Optional.empty(), unstructured(engine.order));
    }

    @Test
    void unstructuredDataStopsAtTheMaximalCount() throws Exception {
        System.setProperty("indexing/unstructured/maxPropertyCount", "1");
        // The engine is closed and started again so the new node sees the limit of one.
        engine.close();
        engine = new IndexingTestEngine();
        IndexableEntity withData = new IndexableGroup.Builder("H20-U", "H20U").storageService(ExternalStorageServiceImpl.SEARCH_SERVICE)
                .entity(IndexableEntity.entity("Note", "Data-H20-Note").unstructuredData(true)).build().findEntity("Note").get();
        JSONObject data = unstructured(withData).get();
        assertEquals(Boolean.TRUE, data.get("_complete_instance"));
        // One collected property plus the _complete_instance marker makes two entries.
        assertEquals(2, data.size());
    }

    @Test
    void generatorsFindersAndSelectors() {
        GeneratorLauncher launcher = engine.injector.getInstance(GeneratorLauncher.class);
        ClipboardPage work = engine.thread.createPage("", "");
        work.putString("pyID", "W-7");
        JSONObject json = new JSONObject();
        // The generator copies pyID into the named target property of the JSON object and reports
        // success.
        assertTrue(launcher.attemptGeneratingValue(new IndexableProperty("pyInstanceName", "TEXT", "WorkInstanceNameGenerator", null), work, json));
        assertEquals("W-7", json.get("pyInstanceName"));
        // An unknown generator name and a property with no generator both return false.
        assertFalse(launcher.attemptGeneratingValue(new IndexableProperty("pyOther", "TEXT", "NoSuchGenerator", null), work, json));
        assertFalse(launcher.attemptGeneratingValue(new IndexableProperty("pyID", "TEXT", null, null), work, json));
        // Only the successful attempt added an entry, so the failed attempts left the JSON
        // untouched.
        assertEquals(1, json.size());

        // The logging finder locates nothing, even for a saved instance of the indexed class.
        assertEquals(Optional.empty(), new LoggingEntityFinder().locate(
                new RemoteDispatchedChange(IndexingTestEngine.ORDER_CLASS, "DATA-H20-ORDER O-1", DispatchedChangeType.SAVE, true),
                ExternalStorageServiceImpl.SEARCH_SERVICE));

        // ALL adds no condition, and no projection leaves the output properties as they were
        BasicListSpecification all = new BasicListSpecification("Data-H20-Order", "pr_data");
        all.setOutputProperties(new String[] {"pyLabel"});
        // The value list given with ALL is ignored.
        InstanceSelector.filter(DataModelFilterType.ALL, List.of("ignored")).populateListSpecification(all);
        assertTrue(all.getInConditions().isEmpty());
        assertArrayEquals(new String[] {"pyLabel"}, all.getOutputProperties());
        BasicListSpecification storages = new BasicListSpecification("Data-H20-Order", "pr_data");
        // STORAGES turns its values into an IN condition on pyModelType. The empty projection
        // replaces the output properties with an empty array.
        InstanceSelector.builder().filter(DataModelFilterType.STORAGES, List.of("SRS")).projection(List.of()).build()
                .populateListSpecification(storages);
        assertArrayEquals(new String[] {"SRS"}, storages.getInConditions().get("pyModelType"));
        assertArrayEquals(new String[0], storages.getOutputProperties());
    }
}
