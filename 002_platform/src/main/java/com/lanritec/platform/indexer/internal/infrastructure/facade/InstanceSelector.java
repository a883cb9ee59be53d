/*
 * Describes which data-model instances to read and which properties to return, and copies that
 * onto a BasicListSpecification. It is built through the nested Builder or the filter shortcut.
 * The constructor takes immutable copies of the lists, so later changes to the caller's
 * collections do not reach the selector.
 */
package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.pegarules.data.external.access.BasicListSpecification;
import com.lanritec.pegarules.jclouds.shaded.shaded.com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.facade.database.DataModelFilterType;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class InstanceSelector
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final DataModelFilterType filterType;
    private final List<String> filterElements;
    private final List<String> projectionElements;

    private InstanceSelector( Builder builder )
    {
        // build throws a NullPointerException if filter was never called with a non-null type.
        this.filterType = Objects.requireNonNull(builder.filterType, "InstanceSelector.filterType cannot be null");
        // A null filter list becomes empty. A null projection stays null, so
        // populateListSpecification can tell "no projection" apart from an empty one.
        this.filterElements = (null == builder.filterElements) ? ImmutableList.of() : ImmutableList.copyOf(builder.filterElements);
        this.projectionElements = (null == builder.projectionElements) ? null : ImmutableList.copyOf(builder.projectionElements);
    }

    public static Builder builder() { return new Builder(); }

    public static InstanceSelector filter( DataModelFilterType type, Collection<String> filterElements )
    {
        return builder().filter(type, filterElements).build();
    }

    public DataModelFilterType getFilterType() { return this.filterType; }

    public List<String> getFilterElements() { return this.filterElements; }

    public List<String> getProjectionElements() { return this.projectionElements; }

    public void populateListSpecification(BasicListSpecification spec)
    {
        // ALL adds no condition. Any other type adds an IN condition on its filter property, and
        // an empty element list is passed as an empty array.
        if (DataModelFilterType.ALL != getFilterType())
        {
            spec.addInCondition(getFilterType().getFilterProperty(), getFilterElements().toArray(new String[0]));
        }

        // With no projection, the output properties of the specification are left as they were.
        if (null != getProjectionElements())
        {
            spec.setOutputProperties(getProjectionElements().toArray(new String[0]));
        }
    }

    static public class Builder
    {
        private DataModelFilterType filterType;
        private Collection<String> filterElements;
        private List<String> projectionElements;

        /**
         * Calling this again replaces both values. The collection is copied only at build, so
         * changes made to it before build are kept.
         */
        public Builder filter( DataModelFilterType filterType, Collection<String> filterElements )
        {
            this.filterType = filterType;
            this.filterElements = filterElements;
            return this;
        }

        public Builder projection( List<String> elements )
        {
            this.projectionElements = elements;
            return this;
        }

        public InstanceSelector build()
        {
            return new InstanceSelector(this);
        }
    }
}
