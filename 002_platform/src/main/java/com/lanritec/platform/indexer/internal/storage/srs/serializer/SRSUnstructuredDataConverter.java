/*
 * Builds a JSON object of free-text values from a clipboard page for indexing by walking the page
 * breadth-first. convert loads the limits from IndexerSettings once and seeds a queue with the
 * first-level non-reference properties at depth 1. processData then polls the queue: lists, groups
 * and embedded pages add their children one level deeper, and scalar values are stored in a
 * ProcessedData accumulator. The count limit, depth limit and ignored-name set are cached in
 * fields shared by every call on the instance, and an empty result yields Optional.empty.
 */
package com.lanritec.platform.indexer.internal.storage.srs.serializer;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;
import com.lanritec.platform.indexer.internal.engine.serializer.ClipboardPropertyToValueConverter;
import com.lanritec.platform.indexer.internal.engine.serializer.UnstructuredDataConverter;

import java.util.LinkedList;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import javax.inject.Inject;

import org.json.simple.JSONObject;

/**
 * This class is to construct the concatenated unstructured properties json object
 * 1. Traverse and visit the requested page breadth-first, up to the configured depth and property count.
 * 2. Unstructured properties have following criteria:
 * 1) Exclude reference property
 * 2) Exclude non-parsable property type
 * 3) Exclude first level properties that are already indexed
 * 4) Exclude ignored properties
 */
public class SRSUnstructuredDataConverter implements UnstructuredDataConverter
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private LogHelper log = new LogHelper(SRSUnstructuredDataConverter.class);

    private IndexerSettings indexerSettings;

    private static final boolean HAS_REACHED_MAX_LIMIT = true;

    /**
     * Zero until importUnstructuredSettings runs; volatile, so a thread that reads a non-null
     * ignoredProperties also sees the two limits written before it.
     */
    private volatile int maxProperties = 0;
    private volatile int maxDepth = 0;
    /**
     * Doubles as the loaded flag: while it is null the next convert call rereads all three
     * settings, and once it holds a set the cached values are kept for the life of the instance.
     */
    private volatile Set<String> ignoredProperties = null;

    /**
     * Decides which property types are parsable; only leaves of such types are stored.
     */
    private SRSUnstructuredDataIndexableFields indexableFields = new SRSUnstructuredDataIndexableFields();

    @Inject
    SRSUnstructuredDataConverter(IndexerSettings indexerSettings)
    {
        this.indexerSettings = indexerSettings;
    }

    @Override
    public Optional<JSONObject> convert(ClipboardPage clipboardPage, IndexableEntity indexableEntity, ClipboardPropertyToValueConverter converter)
    {
        if (indexableEntity.hasUnstructuredData())
        {
            importUnstructuredSettings();
            return constructUnstructuredProperties(clipboardPage, indexableEntity, converter);
        }
        return Optional.empty();
    }

    private void importUnstructuredSettings()
    {
        if (null == ignoredProperties)
        {
            maxProperties = indexerSettings.getMaxUnstructuredPropertyCount();
            maxDepth = indexerSettings.getMaxUnstructuredTraversalDepth();
            // Written last, so the null check above passes only after both limits are set.
            ignoredProperties = indexerSettings.getIgnoredUnstructuredProperties();
        }
    }

    private Optional<JSONObject> constructUnstructuredProperties(ClipboardPage clipboardPage, IndexableEntity indexableEntity, ClipboardPropertyToValueConverter converter)
    {
        Queue<ClipboardPropertyByDepth> propertiesToVisit = new LinkedList<>();
        addFirstLevelPropertiesToQueue(clipboardPage, propertiesToVisit);
        ProcessedData processedData = processData(indexableEntity, converter, propertiesToVisit);

        JSONObject jsonObject = processedData.getJsonObject();
        // Empty when no value was stored and no limit was hit, for example when every leaf is
        // blank or its first-level name is already in the flat structure.
        if (jsonObject.isEmpty())
        {
            return Optional.empty();
        }
        return Optional.of(jsonObject);
    }

    private void addFirstLevelPropertiesToQueue(ClipboardPage clipboardPage, Queue<ClipboardPropertyByDepth> queue)
    {
        int currentDepth = 1;
        for (ClipboardProperty property : clipboardPage.values())
        {
            if (!isReferenceProperty(property))
            {
                addToQueue(queue, new ClipboardPropertyByDepth(currentDepth, property));
            }
        }
    }

    private boolean isReferenceProperty(ClipboardProperty property)
    {
        // A page property whose page is not embedded counts as a reference; every enqueue path
        // filters these out, so linked pages are not traversed.
        return property.isPage() && !property.getPageValue().isEmbedded();
    }

    private ProcessedData processData(IndexableEntity indexableEntity, ClipboardPropertyToValueConverter converter, Queue<ClipboardPropertyByDepth> propertiesToVisit)
    {
        ProcessedData processedData = new ProcessedData(converter);
        IndexablePropertyBag indexablePropertyBag = indexableEntity.getFlatStructure();

        while (!propertiesToVisit.isEmpty())
        {
            ClipboardPropertyByDepth property = propertiesToVisit.poll();
            // Depth-1 properties whose name is already in the entity's flat structure are skipped
            // without being counted or expanded.
            if ((property.getCurrentDepth() <= 1) && indexablePropertyBag.getProperty(property.getName()).isPresent())
            {
                continue;
            }
            // A true return means the property limit was hit; the loop stops and any properties
            // still queued are left unvisited.
            if (process(processedData, property, propertiesToVisit))
            {
                break;
            }
        }
        return processedData;
    }

    private boolean process(ProcessedData processedData, ClipboardPropertyByDepth clipboardProperty, Queue<ClipboardPropertyByDepth> propertiesToVisit)
    {
        // The limit is checked before the polled item is handled, so the marker appears only if
        // another item is polled after the count reaches maxProperties. With maxProperties 2, two
        // stored values followed by one more polled item add _complete_instance, while a queue
        // that empties right after the second value adds none. With maxProperties 0, the first
        // item not skipped gives an object that holds only the marker.
        if (processedData.getNumberOfProperties() >= maxProperties)
        {
            processedData.putReachedMaxLimitProperty();
            return HAS_REACHED_MAX_LIMIT;
        }
        else if (clipboardProperty.getCurrentDepth() >= maxDepth)
        {
            // Items at or beyond maxDepth are dropped along with their children, but the loop goes
            // on. With maxDepth 3, items at depth 1 and 2 are handled, and the depth-3 children
            // they queue are discarded when polled.
            return !HAS_REACHED_MAX_LIMIT;
        }

        if (clipboardProperty.isListOrGroup())
        {
            // Lists and groups are expanded by iterating the property itself, and each element is
            // queued one level deeper.
            addPropertiesToQueue(clipboardProperty, propertiesToVisit);
        }
        else if (clipboardProperty.getClipboardProperty().isPage())
        {
            addPagePropertiesToQueue(clipboardProperty, propertiesToVisit);
        }
        else
        {
            // Only leaves reach putProperty, so the ignored-name and type filters apply to
            // scalars, not to lists, groups or pages with those names.
            putProperty(processedData, clipboardProperty.getClipboardProperty());
        }
        return !HAS_REACHED_MAX_LIMIT;
    }

    private void addPropertiesToQueue(ClipboardPropertyByDepth clipboardProperty, Queue<ClipboardPropertyByDepth> propertiesToVisit)
    {
        for (ClipboardProperty property : clipboardProperty.getClipboardProperty())
        {
            if (!isReferenceProperty(property))
            {
                addToQueue(propertiesToVisit, new ClipboardPropertyByDepth(clipboardProperty.getCurrentDepth() + 1, property));
            }
        }
    }

    private void addToQueue(Queue<ClipboardPropertyByDepth> queue, ClipboardPropertyByDepth property)
    {
        // Once the queue holds Integer.MAX_VALUE entries, further items are dropped with a debug
        // message instead of being queued.
        if (queue.size() < Integer.MAX_VALUE)
        {
            queue.add(property);
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("[Indexer] Exceeds queue size: %s, property name: %s", new Object[]{queue.size(), property.getName()});
            }
        }
    }

    private void addPagePropertiesToQueue(ClipboardPropertyByDepth clipboardProperty, Queue<ClipboardPropertyByDepth> propertiesToVisit)
    {
        ClipboardProperty property = clipboardProperty.getClipboardProperty();
        // Guard for a reference page, although the enqueue paths already exclude these.
        if (isReferenceProperty(property))
        {
            return;
        }
        for (ClipboardProperty p : property.getPageValue().values())
        {
            if (!isReferenceProperty(p))
            {
                addToQueue(propertiesToVisit, new ClipboardPropertyByDepth(clipboardProperty.getCurrentDepth() + 1, p));
            }
        }
    }

    private void putProperty(ProcessedData processedData, ClipboardProperty clipboardProperty)
    {
        if (ignoredProperties.contains(clipboardProperty.getName()))
        {
            return;
        }
        if (!indexableFields.hasParsablePropertyType(clipboardProperty.getType()))
        {
            return;
        }
        processedData.putProperty(clipboardProperty);
    }

    /**
     * Pairs a queued property with its traversal depth: first-level properties of the page are at
     * depth 1, and each list, group or page element adds one.
     */
    private static class ClipboardPropertyByDepth
    {
        private int currentDepth;
        private ClipboardProperty clipboardProperty;

        ClipboardPropertyByDepth(int currentDepth, ClipboardProperty clipboardProperty)
        {
            this.currentDepth = currentDepth;
            this.clipboardProperty = clipboardProperty;
        }

        int getCurrentDepth()
        {
            return this.currentDepth;
        }

        public ClipboardProperty getClipboardProperty()
        {
            return this.clipboardProperty;
        }

        public String getName()
        {
            return clipboardProperty.getName();
        }

        public boolean isListOrGroup()
        {
            return clipboardProperty.isList() || clipboardProperty.isGroup();
        }
    }

    /**
     * Accumulates the stored values and their count for one processData run, which creates a new
     * instance.
     */
    private static class ProcessedData
    {
        private JSONObject jsonObject;
        private int numberOfProperties;
        private ClipboardPropertyToValueConverter propertyToValueConverter;

        public ProcessedData(ClipboardPropertyToValueConverter propertyToValueConverter)
        {
            this.jsonObject = new JSONObject();
            this.numberOfProperties = 0;
            this.propertyToValueConverter = propertyToValueConverter;
        }

        public void putProperty(ClipboardProperty property)
        {
            // A null from the converter or a blank string is skipped before counting, so such
            // properties neither take a key nor count toward maxProperties.
            Object value = propertyToValueConverter.tryToValue(property);
            if (null == value)
            {
                return;
            }
            String string = value.toString();
            if (StringUtils.isBlank(string))
            {
                return;
            }
            numberOfProperties++;

            // The key is the running count as an Integer, so stored values get keys 1, 2, 3 in
            // visit order.
            jsonObject.put(numberOfProperties, string);
        }

        public void putReachedMaxLimitProperty()
        {
            // The marker flag is set to true and shares the object with the numbered values.
            jsonObject.put("_complete_instance", HAS_REACHED_MAX_LIMIT);
        }

        public JSONObject getJsonObject()
        {
            return jsonObject;
        }

        public int getNumberOfProperties()
        {
            return numberOfProperties;
        }
    }

}
