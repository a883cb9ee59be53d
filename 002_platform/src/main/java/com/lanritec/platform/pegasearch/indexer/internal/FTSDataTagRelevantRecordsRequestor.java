/*
 * Builds the list of relevant-record settings for full-text indexing. It reads active
 * Data-Tag-RelevantRecord rows of type Rule-Obj-Property, optionally limited to one class with its
 * ancestors and to one tenant, and turns each row into an FTSDataTagRelevantRecord. It then
 * spreads those records down the class hierarchy and returns one StringMap per class and record
 * pair. Each call to apply runs query, merge and the output mapping in that order on fresh
 * collections, so calls share no mutable state. Class relations come from the data provider's
 * class definitions, and a per-thread multi-tenant test decides whether tenant IDs are read and
 * returned.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.field;
import static com.lanritec.pegarules.priv.database.sqlgen.NativeSQL.filter;

class FTSDataTagRelevantRecordsRequestor implements BiFunction<String, String, List<StringMap>> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Supplier<PRDataProviderForModules> dataSupplier;
    private final Supplier<PRThread> threadSupplier;
    /**
     * Tested against the thread from threadSupplier each time isMT runs, so the multi-tenant
     * decision follows whichever thread is current at that call.
     */
    private final Predicate<PRThread> mtPredicate;

    /**
     * Uses IndexUtils::isMultiTenantEnvironment as the multi-tenant test.
     */
    FTSDataTagRelevantRecordsRequestor(Supplier<PRDataProviderForModules> dataSupplier, Supplier<PRThread> threadSupplier) {
        this(dataSupplier, threadSupplier, IndexUtils::isMultiTenantEnvironment);
    }

    /**
     * All three arguments are required; a null one throws NullPointerException here rather than
     * failing later inside a query.
     */
    FTSDataTagRelevantRecordsRequestor(Supplier<PRDataProviderForModules> dataSupplier, Supplier<PRThread> threadSupplier, Predicate<PRThread> mtPredicate) {
        this.dataSupplier = Objects.requireNonNull(dataSupplier);
        this.threadSupplier = Objects.requireNonNull(threadSupplier);
        this.mtPredicate = Objects.requireNonNull(mtPredicate);
    }

    @Override
    public List<StringMap> apply(String className, String tenantId) {
        // When className is set, the query also returns rows for its ancestors, because merge
        // needs them to work out what the class inherits.
        List<FTSDataTagRelevantRecord> records = query(className, tenantId);

        // The merged result also holds ancestor and descendant classes, so a non-blank className
        // keeps only its own entries; for example, a query for B with ancestor A yields keys A and
        // B, and only B's rows are returned. A blank className returns every class.
        return merge(records).entries().stream()
                .filter(entry -> StringUtils.isBlank(className) || className.equals(entry.getKey()))
                .map(entry -> {
                    StringMap map = new HashStringMap(3);
                    FTSDataTagRelevantRecord dtrr = entry.getValue();
                    map.putString("ContextClass", entry.getKey());
                    map.putString("RecordId", dtrr.getRecordName());
                    // The flag is written as the string "true" or "false".
                    map.putString("AllowCaseInsensitivity", Boolean.toString(dtrr.isAllowCaseInsensitivity()));
                    String recordTenantId = dtrr.getTenantId();
                    // The tenant is output only in multi-tenant mode and only when the record
                    // carries a non-blank tenant.
                    if (isMT() && StringUtils.isNotBlank(recordTenantId)) {
                        map.putString("TenantId", recordTenantId);
                    }
                    return map;
                })
                .collect(Collectors.toList());
    }

    /**
     * Algorithm:
     * 1) Group by context class name.
     * 2) For each class name key, go up the class hierarchy and apply the records of the ancestors that are not
     * already defined for the class: records with AllowInheritance=true are added, others are removed.
     * Then the class's own records are added.
     * 3) For descendants of the resulting classes that are missing from the result, apply the aggregated records
     * of their ancestors in the same way.
     * <p>
     * Records are compared by record name only, regardless of tenant ID.
     */
    private Multimap<String, FTSDataTagRelevantRecord> merge(List<FTSDataTagRelevantRecord> records) {
        // Groups rows by context class in query order; looking up a class with no rows gives an
        // empty collection, so ancestors without records add nothing.
        Multimap<String, FTSDataTagRelevantRecord> recordsByClassName = Multimaps.index(records, FTSDataTagRelevantRecord::getClassName);
        // HashMultimap holds at most one record per name under each class, because equality is by
        // record name. Putting an equal record keeps the one already stored, so an inherited record
        // is removed before it is put.
        Multimap<String, FTSDataTagRelevantRecord> aggregatedResults = HashMultimap.create();
        // relevantRecords holds only the class's own rows, and its contains test matches by record
        // name alone.
        recordsByClassName.asMap().forEach((relevantClassName, relevantRecords) -> {
            // Ancestors' records with a name the class defines itself are skipped. For the rest,
            // ancestors yielded first by getAncestorIter are applied last, so their
            // AllowInheritance setting, flags and tenant win.
            getAncestorsReverse(relevantClassName).forEach(ancestor -> recordsByClassName.get(ancestor.getName()).stream()
                    .filter(record -> !relevantRecords.contains(record))
                    .forEach(updateAggregatedResult(relevantClassName, aggregatedResults))
            );
            // Own records are put after the ancestor pass. Since equal-named ancestor records were
            // filtered out, they never clash here; if a class has two rows with the same name,
            // only the first is kept.
            relevantRecords.forEach(record -> aggregatedResults.put(relevantClassName, record));
        });

        // Second pass: classes with no rows of their own but with an ancestor in the result
        // receive that ancestor's already aggregated records under the same inheritance rule.
        getMissingDescendantClasses(aggregatedResults).forEach(descendant -> getAncestorsReverse(descendant).forEach(
                ancestor -> aggregatedResults.get(ancestor.getName()).forEach(
                        updateAggregatedResult(descendant, aggregatedResults)
                )
        ));

        return aggregatedResults;
    }

    /**
     * Collects every descendant of every class already in the result, then drops those already
     * present, leaving only classes that still need inherited records.
     */
    private Set<String> getMissingDescendantClasses(Multimap<String, FTSDataTagRelevantRecord> aggregatedResults) {
        Set<String> existingClasses = aggregatedResults.keySet();
        Set<String> missingDescendantClasses = existingClasses.stream()
                .flatMap(this::getDescendants)
                .collect(Collectors.toSet());
        missingDescendantClasses.removeAll(existingClasses);
        return missingDescendantClasses;
    }

    /**
     * AllowInheritance=true adds the record for className, replacing any with the same name.
     * Otherwise any record with the same name is removed, whatever its tenant or flags.
     */
    private Consumer<FTSDataTagRelevantRecord> updateAggregatedResult(String className, Multimap<String, FTSDataTagRelevantRecord> aggregatedResults) {
        return record -> {
            /**
             * Worked case: if one ancestor's "Name" record (AllowInheritance=true) is applied and
             * then another ancestor's "Name" record (false), the class ends without "Name"; in the
             * reverse order it ends with the first record.
             */
            if (record.isAllowInheritance()) {
                aggregatedResults.remove(className, record);
                aggregatedResults.put(className, record);
            } else {
                aggregatedResults.remove(className, record);
            }
        };
    }

    /**
     * The ancestor stream is collected into a list so it can be viewed in reverse; an unknown
     * class gives an empty list.
     */
    private List<ClassDefinition> getAncestorsReverse(String relevantClassName) {
        return Lists.reverse(getRelated(relevantClassName, ClassDefinition::getAncestorIter).collect(Collectors.toList()));
    }

    /**
     * Descendant class names; empty for a class the data provider does not know.
     */
    private Stream<String> getDescendants(String className) {
        return getRelated(className, ClassDefinition::getDescendantIter).map(ClassDefinition::getName);
    }

    /**
     * Wraps the definition's iterator in a lazy, ordered, sequential stream, so each call consumes
     * a fresh iterator only once.
     */
    private Stream<ClassDefinition> getRelated(String className, Function<ClassDefinition, Iterator<ClassDefinition>> relationTreeTransform) {
        ClassDefinition classDef = getClassDefinition(className);
        return classDef == null
                ? Stream.empty()
                : StreamSupport.stream(Spliterators.spliteratorUnknownSize(relationTreeTransform.apply(classDef), Spliterator.ORDERED), false);
    }

    /**
     * May return null for an unknown class; callers treat that as having no relatives.
     */
    private ClassDefinition getClassDefinition(String className) {
        return dataSupplier.get().getClass(className);
    }

    /**
     * Filter labels A and B are set in createQueryBuilder; C and D are appended only when their
     * filter is added. With both arguments set, the logic is "A AND B AND C AND D"; with neither,
     * it is "A AND B".
     */
    private List<FTSDataTagRelevantRecord> query(String className, String tenantId) {
        StringBuilder filterLogic = new StringBuilder()
                .append("A AND B");

        INativeSQLBuilder queryBuilder = createQueryBuilder();

        if (StringUtils.isNotBlank(className)) {
            // The IN list holds the class itself plus all its ancestors; if the class is unknown,
            // only its own name is matched.
            ImmutableList.Builder<String> classNames = ImmutableList.<String>builder().add(className);
            ClassDefinition classDef = getClassDefinition(className);
            if (classDef != null) {
                classNames.addAll(classDef.getAllAncestorClasses());
            }

            queryBuilder.where(filter("C", "pxContextClass", OperatorType.IN, classNames.build().toArray(new String[0])));
            filterLogic.append(" AND C");
        }

        if (StringUtils.isNotBlank(tenantId)) {
            queryBuilder.where(filter("D", "pzTenantId", OperatorType.EQ, tenantId, true));
            filterLogic.append(" AND D");
        }

        queryBuilder.filterLogic(filterLogic.toString());

        // Each result row goes through the mapper. The mapper checks isMT again per row, so it
        // reads TenantId under the same per-thread test that decided whether the column was
        // selected.
        return dataSupplier.get().executeNativeSQL(queryBuilder, threadSupplier.get()).stream()
                .map(new FTSDataTagRelevantRecordMapper())
                .collect(Collectors.toList());
    }

    private INativeSQLBuilder createQueryBuilder() {
        // The aliases RecordId, ContextClass, AllowInheritance and AllowCaseInsensitivity are the
        // keys the mapper reads back from each row.
        INativeSQLBuilder queryBuilder = dataSupplier.get().getNativeSQLBuilder()
                .select(
                        field("A", "pxRecordInsId", "RecordId"),
                        field("A", "pxContextClass", "ContextClass"),
                        field("A", "pxAllowInheritance", "AllowInheritance"),
                        field("A", "pyAllowCaseInsensitiveIndexing", "AllowCaseInsensitivity")
                )
                .where(
                        filter("A", "pxRecordType", OperatorType.EQ, "Rule-Obj-Property", true),
                        filter("B", "pxIsActive", OperatorType.EQ, "true", true)
                )
                .from("Data-Tag-RelevantRecord", "A")
                .setMaxRecords(0);

        // setSecurityEnabled is only reachable on the concrete NativeSQLBuilder type; other
        // builder implementations are used as returned.
        if (queryBuilder instanceof NativeSQLBuilder) {
            ((NativeSQLBuilder) queryBuilder).setSecurityEnabled(false);
        }
        // The TenantId column is added only in multi-tenant mode, matching the mapper's check
        // before reading it.
        if (isMT()) {
            queryBuilder.select(field("A", "pzTenantId", "TenantId"));
        }

        return queryBuilder;
    }

    private boolean isMT() {
        return mtPredicate.test(threadSupplier.get());
    }

    /**
     * Inner class, so each row's mapping uses the enclosing requestor's isMT and thread supplier.
     */
    class FTSDataTagRelevantRecordMapper implements Function<StringMap, FTSDataTagRelevantRecord> {
        @Override
        public FTSDataTagRelevantRecord apply(StringMap result) {
            // Boolean.valueOf gives true only for "true" in any letter case, so any other
            // non-blank flag value maps to false.
            return new FTSDataTagRelevantRecord(
                    result.getString("ContextClass"),
                    result.getString("RecordId"),
                    isMT() ? result.getString("TenantId") : null,
                    Boolean.valueOf(readBooleanProperty(result, "AllowInheritance")),
                    Boolean.valueOf(readBooleanProperty(result, "AllowCaseInsensitivity"))
            );
        }

        /**
         * A missing or blank value defaults to "true": an empty AllowInheritance cell makes the
         * record inheritable, while "false" stays "false".
         */
        private String readBooleanProperty(StringMap result, String propertyMapping) {
            String propertyValue = result.getString(propertyMapping);
            return StringUtils.isBlank(propertyValue) ? "true" : propertyValue;
        }
    }

    /**
     * Immutable value for one relevant-record row; identity is the record name alone.
     */
    static class FTSDataTagRelevantRecord {

        private final String className;
        private final String recordName;
        private final String tenantId;
        private final boolean allowInheritance;
        private final boolean allowCaseInsensitivity;

        FTSDataTagRelevantRecord(String className, String recordName, String tenantId, boolean allowInheritance, boolean allowCaseInsensitivity) {
            this.className = className;
            this.recordName = recordName;
            this.tenantId = tenantId;
            this.allowInheritance = allowInheritance;
            this.allowCaseInsensitivity = allowCaseInsensitivity;
        }

        String getClassName() {
            return className;
        }

        String getRecordName() {
            return recordName;
        }

        String getTenantId() {
            return tenantId;
        }

        boolean isAllowInheritance() {
            return allowInheritance;
        }

        public boolean isAllowCaseInsensitivity() {
            return allowCaseInsensitivity;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FTSDataTagRelevantRecord that = (FTSDataTagRelevantRecord) o;
            // Class name, tenant and flags are ignored, so records with the same name count as
            // equal even across classes or tenants; merge relies on this for its HashMultimap and
            // contains checks.
            return Objects.equals(recordName, that.recordName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(recordName);
        }
    }
}
