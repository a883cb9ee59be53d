/*
 * Database and clipboard access used by data model publication. It finds the application that owns
 * a ruleset, and it sets or clears the system publication lock by running a settings activity. It
 * also reads active Rule-Obj-Property relevant records grouped by context class, and it collects
 * case and data class names from each injected RelevantInformationReader. Each method gets its
 * PRThreadFacade from the supplier at call time. Excluded rulesets are filtered out in SQL for
 * relevant records and in memory for cases and data. The two fetch-all methods rethrow database
 * errors as ModelBuildingException or DatabaseIndexingException.
 */
package com.lanritec.platform.indexer.internal.publication.facade;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.access.BasicListSpecification;
import com.lanritec.pegarules.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.pegarules.data.external.sqlgeneration.FilterImpl;
import com.lanritec.pegarules.data.external.sqlgeneration.SQLConstants;
import com.lanritec.pegarules.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.pegarules.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.pegarules.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.ResultIteratorResultPackager;
import com.lanritec.pegarules.priv.database.ResultPageIterator;
import com.lanritec.pegarules.priv.datamodeling.DataModelPublicationAPI;
import com.lanritec.pegarules.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.indexer.engine.error.exception.DatabaseIndexingException;
import com.lanritec.platform.indexer.internal.infrastructure.facade.ClipboardPropertyListIterable;
import com.lanritec.platform.indexer.internal.infrastructure.facade.InstanceSelector;
import com.lanritec.platform.indexer.internal.infrastructure.facade.LowLevelDatabaseAccess;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacadeImpl;
import com.lanritec.platform.indexer.internal.publication.facade.relevant.RelevantInformation;
import com.lanritec.platform.indexer.internal.publication.facade.relevant.RelevantInformationReader;
import com.lanritec.platform.indexer.publication.error.ModelBuildingException;
import com.lanritec.platform.indexer.publication.facade.ApplicationFacade;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class ApplicationFacadeImpl implements ApplicationFacade {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper LOG = new LogHelper(ApplicationFacadeImpl.class);

    private static final String RELEVANT_EXCEPTION_MESSAGE = "Failed to read application cases and data records.";
    /**
     * Joins class names for trace output. ["A","B"] becomes A', 'B, and the quotes in the log
     * template around it turn that into 'A', 'B'.
     */
    private static final Joiner CLASS_JOINER = Joiner.on("', '");
    private final LegacyPageAdapterFactory pageFactory;

    /**
     * Produces a thread facade on demand instead of holding one, so each call works with the
     * thread context that is current at that moment.
     */
    private final Supplier<PRThreadFacade> threadSupplier;

    private final PRDataProviderForModules dataProvider;

    private final Set<RelevantInformationReader> relevantInformationReaders;

    @Inject
    public ApplicationFacadeImpl(
            final LegacyPageAdapterFactory pageFactory,
            final PRDataProviderForModules dataProvider,
            final Set<RelevantInformationReader> relevantInformationReaders
    ) {
        // Production wiring calls ThreadContainer.get() each time the supplier is used. The
        // package-private constructor lets tests pass their own supplier.
        this(
                pageFactory,
                dataProvider,
                relevantInformationReaders,
                () -> new PRThreadFacadeImpl(ThreadContainer.get())
        );
    }

    @VisibleForTesting
    ApplicationFacadeImpl(
            final LegacyPageAdapterFactory pageFactory,
            final PRDataProviderForModules dataProvider,
            final Set<RelevantInformationReader> relevantInformationReaders,
            final Supplier<PRThreadFacade> threadSupplier
    ) {
        this.pageFactory = pageFactory;
        this.threadSupplier = threadSupplier;
        this.dataProvider = dataProvider;
        // Readers are copied into an immutable set that keeps the given iteration order. That
        // order decides the order in which classes are first added by
        // fetchAllApplicationCasesAndData.
        this.relevantInformationReaders = ImmutableSet.copyOf(relevantInformationReaders);
    }

    @Override
    public Optional<DataModelPublicationAPI.ApplicationData> fetchApplicationOfRuleset(final String rulesetName) {
        final ParameterPage params = new ParameterPage();
        params.putString("Ruleset", rulesetName);

        final ClipboardPage result = threadSupplier.get().findPage("D_pzApplicationOfRuleset", params);

        // A result without pyProductName gives Optional.empty(). Otherwise the name and version
        // are read from pyProductName and pyProductVersion.
        if (result.containsKey("pyProductName")) {
            return Optional.of(new DataModelPublicationAPI.ApplicationData(result.getString("pyProductName"),
                    result.getString("pyProductVersion")));
        }

        return Optional.empty();
    }

    @Override
    public void updateSystemPublicationLock(final boolean locked) {
        final StringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();

        keys.putString("pxObjClass", "Rule-Obj-Activity");
        keys.putString("pyActivityName", "pzResetDSS");
        keys.putString("pyClassName", "Data-Admin-System-Settings");

        final ParameterPage parameterPage = new ParameterPage();

        parameterPage.putString("RuleSet", "Pega-LP-SystemSettings");
        // Locking passes "true" and unlocking passes an empty value under the same purpose, so one
        // activity call handles both directions for publishUnPublishInProgress.
        parameterPage.putString("Value", locked ? "true" : "");
        parameterPage.putString("Purpose", "publishUnPublishInProgress");

        // The activity runs against a newly created Data-Admin-System-Settings page named dssPage.
        threadSupplier.get().runActivity(keys, pageFactory.createPage("Data-Admin-System-Settings", "dssPage"), parameterPage);
    }

    @Override
    public Multimap<String, String> fetchAllRelevantRecords(final Set<String> excludedRulesets) {

        try {
            final ClipboardPage outputPage = pageFactory.createPage();
            final PRThreadFacade threadFacade = threadSupplier.get();
            outputPage.putString("pyMaxRecords", "0");
            outputPage.putString("pyObjClass", "Data-Tag-RelevantRecord");
            final SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
            sql.addField("pxContextClass", "pxContextClass", null);
            sql.addField("pxRecordInsId", "pxRecordInsId", null);
            sql.addClass("Data-Tag-RelevantRecord", "relevant");
            sql.setWhereClause(chooseFiltersForRelevantRecords(excludedRulesets));

            // The rows come back on outputPage under pxResults, as the loop below reads them, and
            // each row carries the two selected fields.
            threadFacade.executeQuery(sql, outputPage);

            // A list multimap keeps insertion order and keeps repeated pairs. A context class with
            // several records therefore maps to all their instance IDs in query order. The value
            // 100 is only the initial expected key count.
            final Multimap<String, String> results = LinkedListMultimap.create(100);

            for (final ClipboardPage page : ClipboardPropertyListIterable.of(outputPage, "pxResults")) {
                results.put(page.getString("pxContextClass"), page.getString("pxRecordInsId"));
            }

            return results;
        } catch (final DatabaseException exception) {
            // The database exception is kept as the cause, so its details stay with the rethrown
            // error.
            throw new ModelBuildingException("Unable to read relevant record information from the database.", exception);
        }
    }

    @Override
    public Set<String> fetchAllApplicationCasesAndData(final Set<String> excludedRuleSets) {

        // LinkedHashSet drops class names repeated across readers or rows and keeps each name at
        // the position where it was first seen.
        final Set<String> classNames = new LinkedHashSet<>();

        try {
            final LowLevelDatabaseAccess access = new LowLevelDatabaseAccess(dataProvider, threadSupplier.get());

            for (final RelevantInformationReader reader : relevantInformationReaders) {
                // For each reader, the list spec targets the reader's source class without tenant
                // qualification. The reader's selector then adds its own criteria, and listing is
                // limited to that class instead of its whole class group.
                final BasicListSpecification spec = access.getBasicListSpec(reader.getSourceClassName());
                spec.disableTenantQualifier();
                final InstanceSelector selector = reader.prepareInstanceSelector();
                selector.populateListSpecification(spec);
                spec.setListEntireClassGroup(false);
                // retrieveResults closes this packager, including when iteration fails.
                final ResultIteratorResultPackager iterator = access.createIteratingPackager(spec);

                // Rows whose ruleset is in the excluded set are replaced by
                // RelevantInformation.empty() before their class names are collected.
                retrieveResults(
                        classNames,
                        iterator,
                        r -> excludedRuleSets.contains(r.getRulesetName()) ? RelevantInformation.empty() : r,
                        reader
                );
            }

            return classNames;
        } catch (final DatabaseException exception) {
            // Any class names gathered from earlier readers are discarded when this is thrown.
            throw new DatabaseIndexingException(RELEVANT_EXCEPTION_MESSAGE, exception);
        }
    }

    private void retrieveResults(
            final Set<String> destination,
            final ResultIteratorResultPackager iteratorResultPackager,
            final Function<RelevantInformation, RelevantInformation> filter,
            final RelevantInformationReader extractor
    ) throws DatabaseException {
        try {
            final ResultPageIterator resultIter = iteratorResultPackager.getResultIter();

            while (resultIter.hasNext()) {
                final ClipboardPage clipboardPage = (ClipboardPage) resultIter.next();
                // Extraction runs before filtering, so the reader parses every row, even when its
                // ruleset is excluded.
                final RelevantInformation relevantInformation = filter.apply(extractor.extract(clipboardPage));

                // The guard ensures class names are joined only when trace logging is on.
                if (LOG.isTraceEnabled()) {
                    traceRetrievedClasses(relevantInformation);
                }

                for (final String className : relevantInformation.getClassNames()) {
                    destination.add(className);
                }
            }
        } finally {
            // Closes the packager whether iteration ends normally or throws, because the caller
            // creates it and does not close it.
            iteratorResultPackager.close();
        }
    }

    private void traceRetrievedClasses(final RelevantInformation relevantInformation) {
        if (!relevantInformation.getClassNames().isEmpty()) {
            LOG.trace(
                    "[Model publication] Reading (filtered) cases and data: application = '%s', ruleset = '%s', classes = '%s'",
                    new Object[]{
                            relevantInformation.getApplicationName(),
                            relevantInformation.getRulesetName(),
                            CLASS_JOINER.join(relevantInformation.getClassNames())
                    }
            );
        }
    }

    private WhereClauseImpl chooseFiltersForRelevantRecords(final Set<String> excludedRulesets) {
        // The filter-logic string refers to filters by the names given to each FilterImpl below.
        final WhereClauseImpl whereClause = WhereClauseImpl.getInstance();

        // Keeps only rows whose pxRecordType is the quoted literal 'Rule-Obj-Property'.
        whereClause.addFilter(
                new FilterImpl("IsRuleObjProperty",
                        new FieldInfoImpl("pxRecordType"),
                        new FieldInfoImpl(StringUtils.concat(0, "'", "Rule-Obj-Property", "'"), true),
                        SQLConstants.FILTEROPERATORS.EQUAL)
        );

        whereClause.addFilter(
                new FilterImpl("IsActive",
                        new FieldInfoImpl("pxIsActive"),
                        new FieldInfoImpl("'true'", true),
                        SQLConstants.FILTEROPERATORS.EQUAL));

        whereClause.setFilterLogic("IsRuleObjProperty AND IsActive");

        // An empty set adds nothing, which also means a NOT IN filter is never built with no
        // values.
        if (!excludedRulesets.isEmpty()) {
            addExcludedRulesetClause(whereClause, excludedRulesets);
        }

        return whereClause;
    }

    private void addExcludedRulesetClause(final WhereClauseImpl whereClause, final Set<String> excludedRulesets) {
        // This appends to the logic already set, so it must run after the base logic is set.
        // Example: with excluded {"A"} the logic becomes IsRuleObjProperty AND IsActive AND
        // (IsNullRuleset OR NotInExcludedRulesets). That keeps rows with no ruleset or with a
        // ruleset other than A.
        whereClause.setFilterLogic(
                whereClause.getFilterLogic() + " AND (IsNullRuleset OR NotInExcludedRulesets)"
        );

        // Rows with a null pyRuleSetName are kept by this filter, because under SQL null
        // comparison NOT IN alone would not match them.
        whereClause.addFilter(
                new FilterImpl("IsNullRuleset",
                        new FieldInfoImpl("pyRuleSetName"),
                        new FieldInfoImpl("", true),
                        SQLConstants.FILTEROPERATORS.IS_NULL)
        );

        // Ruleset names are embedded as SQL string literals, so embedded quotes are doubled.
        whereClause.addFilter(
                new FilterImpl("NotInExcludedRulesets",
                        new FieldInfoImpl("pyRuleSetName"),
                        excludedRulesets.stream().map(it -> new FieldInfoImpl("'" + it.replace("'", "''") + "'", true))
                                .collect(Collectors.toList()),
                        SQLConstants.FILTEROPERATORS.NOT_IN)
        );
    }
}
