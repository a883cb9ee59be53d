package com.lanritec.platform.indexer.internal.engine.serializer;

import com.google.common.collect.ImmutableMap;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.json.simple.JSONObject;

/**
 * Component responsible for calculating property value for a supplied generator.
 *
 * @see PropertyValueGenerator
 */
public class GeneratorLauncher
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Map<String, PropertyValueGenerator> generators;
    private static final LogHelper LOG = new LogHelper(GeneratorLauncher.class);

    @Inject
    public GeneratorLauncher(Set<PropertyValueGenerator> generators)
    {
        // Keyed by generator name. Collectors.toMap throws IllegalStateException when two
        // generators share a name, and ImmutableMap rejects a null name. The map cannot change
        // after construction.
        this.generators = ImmutableMap.copyOf(generators.stream()
                .collect(Collectors.toMap(PropertyValueGenerator::getGeneratorName,
                               it -> it)));
    }

    /**
     * Method calculates the value for a generated property by invoking configured generator's implementation.
     *
     * @param property    property to calculate
     * @param sourcePage  source page
     * @param json        json object to populate with calculated value
     *
     * @return true if property was calculated, false otherwise
     */
    public boolean attemptGeneratingValue(IndexableProperty property,
                                          ClipboardPage sourcePage,
                                          JSONObject json)
    {
        if (property.isGenerated())
        {
            // Relies on every generated property having a generator name. An empty Optional here
            // throws NoSuchElementException.
            final String generatorName = property.getGeneratorName().get();
            final PropertyValueGenerator generator = generators.get(generatorName);

            if (null != generator)
            {
                json.put(property.getName(),
                        generator.generateValue(property, sourcePage));
                return true;
            }
            else
            {
                // An unknown generator name only logs a warning. The method then returns false and
                // leaves json untouched.
                LOG.warn("[Indexer] Property '%s' attempts using a non-existing generator '%s' - check the generator name in the published data model.",
                        new Object[]{property.getName(),
                        generatorName});
            }
        }

        return false;
    }
}
