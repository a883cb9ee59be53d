/*
 * Runs full text searches by turning a request into a PegaSearchContent, resolving it with the
 * content resolver, fetching hits through the execution delegator and packaging them onto a
 * clipboard results page. The one-call path, search, loops over the WORK, RULE, DATA and HELP
 * indices that the request names. The two-step path, resolve then executeResolved, handles the
 * single index set on the content. Both paths refuse to run while the node's full text search is
 * uninitialized, and both narrow developer-portal recents or blank queries to the RULE index. The
 * remaining methods query one index directly through the Searcher for marker documents, metadata
 * and category.
 */
package com.lanritec.platform.pegasearch.searcher.internal;

import com.google.common.collect.ImmutableList;
import com.lanritec.pegarules.data.external.query.ContentExecutionException;
import com.lanritec.pegarules.data.external.query.ContentResolver;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.CapabilityChecker;
import com.lanritec.pegarules.priv.search.nextgen.FTSNotInitializedException;
import com.lanritec.pegarules.priv.search.nextgen.FTSSearchRequestResolveException;
import com.lanritec.pegarules.priv.search.nextgen.IndexCategory;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.priv.search.nextgen.SearchCapability;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.PortalType;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchType;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchVersion;
import com.lanritec.platform.pegasearch.searcher.internal.model.WorkSearchOption;
import com.lanritec.platform.pegasearch.searcher.internal.resolve.SearchContentResolver;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.SearchResult;
import com.lanritec.platform.search.searcher.Searcher;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * This class executes the query in a new paradigm which deals with impact of multiple indexes.
 * In this paradigm, search is fired in the WORK, RULE, DATA and HELP indices
 * one by one and results are aggregated and returned.
 *
 */
public class PegaSearchExecutorImpl implements PegaSearcher
{
	/**
	 * Property holding the result page list, used both on the main results page and on the
	 * temporary page built for user-portal data results.
	 */
	private static final String PX_RESULTS = ".pxResults";

	private static final String VERSION = ModuleVersion.register(
	        "$Id: FTSContentExecutor.java 207693 2016-08-11 23:17:59Z builduser $");

	/** The logger helper. */
	private static final LogHelper oLog = new LogHelper("PegaSearch.Searcher.PegaSearchExecutorImpl");

	/**
	 * Separate logger category for entry tracing of the public methods, so call tracing can be
	 * switched on apart from the search detail logged through oLog.
	 */
	private static final LogHelper oLogCallStack = new LogHelper("PegaSearch.Searcher.CallStack");

	/** The content resolver. */
	private ContentResolver<PegaSearchContent> reportResolver;

	/** The search executor. */
	private Searcher searchExecutor;

	/** The result packager. */
	private SearchResultPackager resultPackager;

	/** Node status */
	private SearchNodeStatus searchStatus;

	/** Checks lifecycle, and capability related states */
	private final CapabilityChecker capabilityChecker;

	/**
	 * Fetches hits for content that is already resolved; the Searcher field is used for direct
	 * per-index lookups such as dummySearch and the metadata queries.
	 */
	private final ExecutionDelegator executionDelegator;

	/**
	 * Instantiates a new search executor.
	 *
	 * @param executor
	 *            the executor
	 * @param resolver
	 *            the resolver
	 * @param packager
	 *            the packager
	 * @param searchStatus
	 *            the search status
	 * @param capabilityChecker
	 *            the capability checker
	 * @param executionDelegator
	 *            the execution delegator
	 */
	@Inject
	public PegaSearchExecutorImpl( Searcher executor, SearchContentResolver resolver, SearchResultPackager packager,
			SearchNodeStatus searchStatus, CapabilityChecker capabilityChecker, ExecutionDelegator executionDelegator )
	{
		this.reportResolver = resolver;
		this.searchExecutor = executor;
		this.resultPackager = packager;
		this.searchStatus = searchStatus;
		this.capabilityChecker = capabilityChecker;
		this.executionDelegator = executionDelegator;

	}

	/**
	 * {@inheritDoc}<br>
	 * It constructs {@link PegaSearchContent} object from {@link ClipboardPage} object.
	 */
	@Override
	public ClipboardPage search( ClipboardPage contentPage, ParameterPage paramPage, PRThread thread )
	{
        if ( oLogCallStack.isDebugEnabled() )
        {
            oLogCallStack.debug("CallStack: PegaSearchExecutor.search(ClipboardPage = '%s', ParameterPage, PRThread) called",
                    contentPage.getName());
        }

		// Stays null when execution throws ContentExecutionException; in that case the caller gets
		// null and the content page is flagged with pySecurityException set to "true" instead.
		ClipboardPage resultsPage = null;
        PegaSearchContent content = ModelConverter.from( contentPage, thread );
        try
        {
            resultsPage = this.executeSearchQuery( content, paramPage, thread );
        }
        catch ( ContentExecutionException ex )
        {
            contentPage.putString( "pySecurityException", "true" );
        }
		return resultsPage;
	}

	@Override
	public PegaSearcherRequest resolve( PegaSearcherRequest qry, ParameterPage paramPage, PRThread thread )
	{
        if ( oLogCallStack.isDebugEnabled() )
        {
            oLogCallStack.debug("CallStack: PegaSearchExecutor.resolve(PegaSearcherRequest, ParameterPage, PRThread) called");
        }
        // The cast means only PegaSearchContent requests are accepted; any other
        // PegaSearcherRequest fails here with a ClassCastException.
        PegaSearchContent content = (PegaSearchContent) qry;

        // The results page is looked up under the request's result page name; unlike
        // executeResolved, this method does not create it when absent.
        ClipboardPage resultsPage = thread.getPublicAPI().findPage(qry.getResultPageName());

		// Unlike executeSearchQuery, this check does not also depend on the ES_SEARCH_DATA
		// capability. The message is put on the page before the throw so the user sees it even
		// though the exception ends the call.
		if ( !searchStatus.isFTSNodeInitializedImmediate() )
		{
			resultsPage.addMessage( "Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete. This message won't show up in logs again, until FTS initialization is completed." );
			throw new FTSNotInitializedException( "Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete. This message won't show up in logs again, until FTS initialization is completed." );
		}

        // Applied before resolution so the resolver sees the narrowed index list for
        // developer-portal recents or blank queries.
        setRecentsAndIndicesValue(content);

        IndexType indexType = content.getIndexType();
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug("[Search][Track: '%s'] Searching in index = '%s'", content.getTrackingId().orElse(""), indexType);
        }
        if ( oLog.isTraceEnabled() )
        {
            oLog.trace( "[Search][Track: '%s'] Search Content before resolution: %s", content.getTrackingId().orElse(""),content.toString() );
        }
        try
        {
            // Resolution works on the content in place, and the same object is returned on
            // success, ready to be passed to executeResolved.
            reportResolver.resolve( content, paramPage, thread );
            if ( oLog.isTraceEnabled() )
            {
                oLog.trace("[Search][Track: '%s'] Resolved search content (full): %s", content.getTrackingId().orElse(""),
                        content.toString());
            }
            else if ( oLog.isDebugEnabled() )
            {
                oLog.debug("[Search][Track: '%s'] Resolved search content (short - use TRACE level for full): %s", content
                        .getTrackingId().orElse(""), content.toShortString());
            }
        }
        catch ( final FTSSearchRequestResolveException ex )
        {
            // On a resolution failure the text goes both to the log and to the results page, and
            // null is returned, so a caller must check for null before executing.
            oLog.error( ex.getMessage() );
            resultsPage.addMessage( ex.getMessage() );
            return null;
        }
        return content;
    }

	@Override
	public ClipboardPage executeResolved( PegaSearcherRequest content, Searcher.QueryExecutionObserver queryExecutionObserver,
			ParameterPage paramPage, PRThread thread )
	{
        if ( oLogCallStack.isDebugEnabled() )
        {
            oLogCallStack.debug("CallStack: PegaSearchExecutor.executeResolved(PegaSearcherRequest, QueryExecutionObserver, ParameterPage, PRThread) called");
        }
        String resultsPageName = content.getResultPageName();
        ClipboardPage resultsPage = thread.getPublicAPI().findPage(resultsPageName);
        // A missing results page is created as a Code-Pega-List, so execution can proceed even
        // when no page exists under that name yet.
        if ( null == resultsPage )
        {
            resultsPage = thread.createPage( "Code-Pega-List", resultsPageName );
        }

        int totalResults = 0;
        long totalHits = 0;
        PegaSearchContent searchContent = (PegaSearchContent) content;
        IndexType indexType = searchContent.getIndexType();
        // Runs one query against the single index already set on the content; the hits are fetched
        // through the execution delegator and packaged by index type.
        this.executeQuery(thread, resultsPage, indexType, searchContent, queryExecutionObserver );
        totalResults = searchContent.getResultCount();
        searchContent.setMaxHits( searchContent.getMaxHits() );
        totalHits = searchContent.getTotalResultCount();
        // On a WORK direct match the page is returned at once, so .pxResultCount and
        // .pxTotalResultCount are not written by this method in that case.
        if ( isDirectMatch(indexType, resultsPage) )
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug("[Search][Track: '%s'] Breaking out - direct match found", searchContent.getTrackingId()
                        .orElse(""));
            }
            return resultsPage;
        }

		if ( oLog.isDebugEnabled() )
		{
			oLog.debug( "[Search][Track: '%s'] Result count: %d", searchContent.getTrackingId().orElse(""), totalResults );
			oLog.debug( "[Search][Track: '%s'] Result hits: %d", searchContent.getTrackingId().orElse(""), totalHits );
		}

        // Counts are written after packaging; the hit total passes through removeDecimalPoint so
        // it is stored as a whole-number string.
        ClipboardProperty resultCount = resultsPage.getProperty( ".pxResultCount" );
		resultCount.setValue( totalResults );

		ClipboardProperty resultCountHits = resultsPage.getProperty( ".pxTotalResultCount" );
		resultCountHits.setValue( removeDecimalPoint( String.valueOf( totalHits ) ) );

		return resultsPage;
	}

	/**
	 * Searches each requested index in turn and aggregates the results on the search results page.
	 */
	private ClipboardPage executeSearchQuery( PegaSearchContent content, ParameterPage paramPage, PRThread thread )
	{
		// The aggregated results always land on the fixed page pySearchResults, which has to exist
		// before this call.
		ClipboardPage resultsPage = thread.getPublicAPI().findPage( "pySearchResults" );

		// The not-initialized error is raised only when the node is uninitialized and
		// ES_SEARCH_DATA is activated; with that capability off, the loop runs regardless of node
		// status.
		if ( !searchStatus.isFTSNodeInitializedImmediate() && capabilityChecker.isActivated( SearchCapability.ES_SEARCH_DATA ))
		{
			resultsPage.addMessage( "Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete. This message won't show up in logs again, until FTS initialization is completed." );
			throw new FTSNotInitializedException( "Initialization of full text search is either in progress or has failed on this node. Please check the logs if search initialization is complete. This message won't show up in logs again, until FTS initialization is completed." );
		}

        setRecentsAndIndicesValue(content);

        int totalResults = 0;
        long totalHits = 0;
        // LinkedHashSet keeps the search order WORK, RULE, DATA, HELP. This matters because a WORK
        // direct match stops the loop before the later indices are searched.
        Set<IndexType> allIndices = new LinkedHashSet<>(Arrays.asList(IndexType.WORK, IndexType.RULE, IndexType.DATA, IndexType.HELP));
        IndexType indexType;
        for (Iterator<IndexType> iterator = allIndices.iterator(); iterator.hasNext();)
        {
            indexType = iterator.next();

            // Indices the request does not name are skipped. For example, a request naming only
            // WORK and DATA runs two searches, WORK first.
            if ( !content.getIndices().contains( indexType.asString() ) )
            {
                continue;
            }

            if ( oLog.isDebugEnabled() )
            {
                oLog.debug("[Search][Track: '%s'] Searching in index = %s", content.getTrackingId().orElse(""), indexType);
            }

            // Each index gets its own copy of the request tagged with that index, so resolution
            // and result counts are kept per index.
            PegaSearchContent searchContent = new PegaSearchContent( content, indexType.toString() );
            searchContent.setIndexType( indexType );
            try
            {
                if ( oLog.isTraceEnabled() )
                {
                    oLog.trace("[Search][Track: '%s'] Search Content before resolution: %s", searchContent.getTrackingId()
                            .orElse(""), searchContent.toString());
                }
                reportResolver.resolve( searchContent, paramPage, thread );
                if ( oLog.isTraceEnabled() )
                {
                    oLog.trace("[Search][Track: '%s'] Resolved search content (full): %s", searchContent.getTrackingId()
                            .orElse(""), searchContent.toString());
                }
                else if ( oLog.isDebugEnabled() )
                {
                    oLog.debug("[Search][Track: '%s'] Resolved search content (short - use TRACE level for full): %s",
                            searchContent.getTrackingId().orElse(""), searchContent.toShortString());
                }
            }
            catch ( final FTSSearchRequestResolveException ex )
            {
                // A failed resolution only skips this index: its message is added to the page and
                // the loop goes on with the next index.
                oLog.error( ex, "[Search][Track: '%s'] Search query resolution failed", searchContent.getTrackingId()
                        .orElse(""));
                resultsPage.addMessage( ex.getMessage() );
                continue;
            }

            this.executeQuery( thread, resultsPage, indexType, searchContent );

            // Totals add up across the searched indices. For example, 10 WORK results and 5 RULE
            // results give a result count of 15.
            totalResults += searchContent.getResultCount();

            // Each searched index overwrites the shared max hits, so the value from the last index
            // searched is the one the more-link test below compares against.
            content.setMaxHits( searchContent.getMaxHits() );
            totalHits += searchContent.getTotalResultCount();

            if ( isDirectMatch(indexType, resultsPage) )
            {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("[Search][Track: '%s'] Breaking out - direct match found", searchContent.getTrackingId()
                            .orElse(""));
                }
                break;
            }
        }

        if (oLog.isDebugEnabled())
        {
            oLog.debug("[Search][Track: '%s'] Result count: %d", content.getTrackingId().orElse(""), totalResults);
            oLog.debug("[Search][Track: '%s'] Result hits: %d", content.getTrackingId().orElse(""), totalHits);
        }

        ClipboardProperty resultCount = resultsPage.getProperty( ".pxResultCount" );
		resultCount.setValue( totalResults );

		ClipboardProperty resultCountHits = resultsPage.getProperty( ".pxTotalResultCount" );
		resultCountHits.setValue( removeDecimalPoint( String.valueOf( totalHits ) ) );

        // The more link is added only for V6 searches that did not ask for all results and reached
        // the limit. For example, max hits 20 with 12 WORK and 8 RULE results gives 20 >= 20, so
        // the link is appended at the end of .pxResults.
        if ( (SearchVersion.V6 == content.getSearchVersion() && !content.isAllResults())
                && totalResults >= content.getMaxHits() )
        {
            ClipboardPage page = formMoreLink( content, thread );
            ClipboardProperty resultsProperty = resultsPage.getProperty( PX_RESULTS );
            resultsProperty.add( page );
        }
		return resultsPage;
	}

    /**
     * Overload used by executeResolved; both overloads fetch through the delegator and hand the
     * list to populateResults.
     */
    private void executeQuery( PRThread thread, final ClipboardPage resultsPage, final IndexType indexType,
                               final PegaSearchContent searchContent, final Searcher.QueryExecutionObserver queryExecutionObserver )
    {
        List<SearchResult> results = executionDelegator.fetchSearchResults(searchContent);
        populateResults(thread, results, resultsPage, indexType, searchContent);
    }

    private void executeQuery( PRThread thread, final ClipboardPage resultsPage, final IndexType indexType,
            PegaSearchContent searchContent )
    {
        List<SearchResult> results = executionDelegator.fetchSearchResults( searchContent );
        populateResults(thread, results, resultsPage, indexType, searchContent);
    }

    private void populateResults(PRThread thread, List<SearchResult> results, ClipboardPage resultsPage, IndexType indexType,
            PegaSearchContent searchContent)
    {
        // DATA results take a separate path because user-portal V6 data rows are placed ahead of
        // the other results; every other index is packaged directly onto the page.
        if ( indexType == IndexType.DATA )
        {
            populateResultsForDataQuery( results, searchContent, resultsPage, thread );
        }
        else
        {
            populateResultsForGenericQuery( results, searchContent, resultsPage, thread );
        }
    }

    private void debugLogMsg( String msg )
    {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( msg );
        }
	}

    private void setRecentsAndIndicesValue(PegaSearchContent content)
	{
		// Only the developer portal is affected: a recents search or a blank query is forced to
		// search RULE alone and is marked as recents. For example, indices {WORK, RULE} with a
		// blank query lose RULE, leaving {WORK}; the warning fires, and the set is then replaced
		// by {RULE}.
		if ( content.getPortalType() == PortalType.DEVELOPER )
		{
			if ( content.isRecents() || StringUtils.isBlank( content.getQuery() ) )
			{
                Set<String> indices = content.getIndices();
				// Removing RULE first means the warning fires only when the user asked for some
				// index other than RULE.
				indices.remove( IndexType.RULE.asString() );
				if ( !indices.isEmpty() )
				{
					if ( oLog.isWarnEnabled() )
					{
						oLog.warn( "[Search][Track: '%s'] Overriding index to search to RULE since this is a Recents search. User input = '%s'", content.getTrackingId().orElse(""),
								indices );
					}
				}

				content.setRecents( true );
				// A new set replaces the old one on the content rather than the old set being
				// cleared.
				indices = new HashSet<>();
				indices.add( IndexType.RULE.asString() );
				content.setIndices( indices );
			}
		}
	}

	private void populateResultsForGenericQuery( List<SearchResult> results, PegaSearchContent searchContent,
			ClipboardPage resultsPage, PRThread thread )
	{
        resultPackager.packageResults( results, searchContent, resultsPage, thread );

    }

	private void populateResultsForDataQuery( List<SearchResult> results, PegaSearchContent searchContent,
			ClipboardPage resultsPage, PRThread thread )
	{

		// For search v6 in the user portal, data results are packaged on a temporary page
		// and inserted at the top of .pxResults, keeping their order.

        boolean dataUserPortal = searchContent.getSearchVersion() == SearchVersion.V6
				&& searchContent.getPortalType() == PortalType.USER;
        if (dataUserPortal)
        {
			// The temporary page keeps the data rows apart while they are packaged; the finally
			// block removes it from the clipboard even if packaging throws.
			ClipboardPage tagResultsPage = thread.createPage( "Code-Pega-List", "pyTagSearchResults" );
			try
			{
                // After packaging onto the temporary page the count is zeroed, so data rows placed
                // this way add nothing to the caller's totalResults.
                populateResultsForGenericQuery(results, searchContent, tagResultsPage, thread);
                searchContent.setResultCount(0); // Reset the result count.
                ClipboardProperty resultsProperty = resultsPage.getProperty(PX_RESULTS);
                ClipboardProperty tagResultsProperty = tagResultsPage.getProperty(PX_RESULTS);
                // Page lists are indexed from 1 here, and walking backwards while inserting at
                // position 1 keeps the original order. For example, tag rows A, B, C ahead of
                // existing row X give C, X, then B, C, X, then A, B, C, X.
                for (int i = tagResultsProperty.size(); i > 0 ; i--)
                {
                    resultsProperty.add( 1, tagResultsProperty.getPageValue( i ) );
                }
			}
			finally
			{
				if ( null != tagResultsPage )
				{
					tagResultsPage.removeFromClipboard();
				}
			}

		}
		else
		{
			populateResultsForGenericQuery( results, searchContent, resultsPage, thread );
		}
	}

	/**
	 * A direct match is possible only for the WORK index, and it is signalled by a non-blank
	 * pzWorkFound value on the results page.
	 */
	private boolean isDirectMatch( IndexType indexType, ClipboardPage resultsPage )
	{
		if ( indexType == IndexType.WORK )
		{
            String id = resultsPage.getStringIfPresent("pzWorkFound");
			if ( !StringUtils.isBlank( id ) )
			{
				return true;
			}
		}
		return false;
	}

    /**
     * Builds the trailing "more" entry. Its page class follows the portal type, each marker
     * property is set to MORE, and the visible text comes from the pzSearchMoreLink rule message.
     */
    public ClipboardPage formMoreLink( PegaSearchContent content, PRThread thread )
	{
        ClipboardPage resultPage = null;
		if ( content.getPortalType() == PortalType.USER )
		{
            resultPage = thread.createPage("Pega-Search-Work-Results", null);
        }
		else
		{
            resultPage = thread.createPage("Data-Find-Results", null);
        }
        resultPage.putString("pzSection", "MORE");
        resultPage.putString("pzSectionIndex", "3");
        resultPage.putString("pzHasSubItems", "false");
        resultPage.putString("pzCategory", "{More}");
        resultPage.putString( "pzItem",
                thread.getPublicAPI().getRuleMessage("pzSearchMoreLink") );
        resultPage.putString("pzItemAction", "MORE");
        resultPage.putString("pzItemActionKeys", "MORE");
        resultPage.putString("pxInsHandle", "MORE");
        return resultPage;
	}

	/**
	 * Truncates rather than rounds: "12.7" becomes "12", and a string without a point comes back
	 * unchanged.
	 */
	private String removeDecimalPoint( String strValue )
	{
		String convValue = strValue;
		if ( strValue.contains( "." ) )
		{
			convValue = strValue.substring( 0, convValue.indexOf( '.' ) );
		}
		return convValue;
	}

	/**
	 * Checks whether the dummy document is present in the given index.
	 */
	@Override
	public boolean dummySearch( String indexName )
	{
        if ( oLogCallStack.isDebugEnabled() )
        {
            oLogCallStack.debug("CallStack: PegaSearchExecutor.dummySearch(indexName = %s) called", indexName);
        }
		// Delegates to SearchUtils with the Searcher directly, bypassing the resolve and packaging
		// steps.
		return SearchUtils.isDummyDocumentPresent(indexName, searchExecutor);
	}

	@Override
    public Map<String, Boolean> dummySearch(final String... indexNames)
    {
        if ( oLogCallStack.isDebugEnabled() )
        {
            oLogCallStack.debug("CallStack: PegaSearchExecutor.dummySearch(indexNames = %s) called",
                    ImmutableList.copyOf(indexNames).toString());
        }
		// Checks all the named indices in one call and returns a map that SearchUtils builds with
		// one entry per index name.
		return SearchUtils.areDummyDocumentsPresent( searchExecutor, indexNames );
	}

	public boolean dummySearch( IndexType aType, PRThread aThread )
	{
        if ( oLogCallStack.isDebugEnabled() )
        {
            oLogCallStack.debug("CallStack: PegaSearchExecutor.dummySearch(indexType = %s, PRThread) called", aType);
        }
        // Converts the index type to its string name and reuses the single-index check.
        return dummySearch( aType.asString() );
    }

    public String escapeQuery( String aQuery )
	{
		return aQuery;
	}

	@Override
	public PegaSearcherRequest searcherRequest()
	{
		// New requests default to exact matching, search version V7 and the work-only work search
		// option.
		PegaSearchContent pegaSearch = new PegaSearchContent();
		pegaSearch.setSearchType( SearchType.EXACT );
		pegaSearch.setSearchVersion( SearchVersion.V7 );
		pegaSearch.setWorkSearchOption( WorkSearchOption.WORK_ONLY );
		return pegaSearch;
	}

	@Override
	public StringMap getMetaInfoDocument( String indexName )
	{
		// Looks up a single document by matching a fixed query string against _instancename and
		// returns only its pxInsName field. With no hit, an empty map is returned rather than
		// null.
		SearchContent searchContent = new SearchContent();
		searchContent.setIndexName( indexName );
        searchContent.setQuery("metainfoindexnmlkjhgfdsazx");
        searchContent.setMaxHits( 1 );
        searchContent.setSearchInProperty("_instancename");
        searchContent.getFields().add("pxInsName");
		List<SearchResult> searchResult = searchExecutor.search( searchContent );
		if ( searchResult.isEmpty() )
		{
			return new HashStringMap();
		}
		else
		{
			return searchResult.get( 0 ).getResults();
		}
	}

    @Override
    public StringMap getKeyPropertyInfo( String indexName )
    {
        // Same lookup pattern as getMetaInfoDocument but with a different fixed instance name,
        // returning the _keyProperties field.
        SearchContent searchContent = new SearchContent();
        searchContent.setIndexName( indexName );
        searchContent.setQuery( "keypropertyinfodocument" );
        searchContent.setMaxHits( 1 );
        searchContent.setSearchInProperty("_instancename");
        searchContent.getFields().add("_keyProperties");

        List<SearchResult> searchResult = searchExecutor.search( searchContent );
        if ( searchResult.isEmpty() )
        {
            return new HashStringMap();
        }
        else
        {
            return searchResult.get( 0 ).getResults();
        }
    }

    @Override
    public IndexCategory getIndexCategory( String indexName )
    {
        // Returns null both when the index has no metadata document and when the stored category
        // matches none of the known strings.
        IndexCategory category = null;
        SearchContent searchContent = new SearchContent();
        searchContent.setIndexName( indexName );
        searchContent.setQuery( "metainfoindexnmlkjhgfdsazx" );
        searchContent.setMaxHits( 1 );
        searchContent.setSearchInProperty( "_instancename" );
        searchContent.getFields().add( "_indexCategory" );

        List<SearchResult> searchResult = searchExecutor.search( searchContent );
        if ( searchResult.isEmpty() )
        {
            return category;
        }
        else
        {
            category = getCategory( searchResult.get( 0 ).getResults().getString( "_indexCategory" ) );
        }
        return category;
    }

    private IndexCategory getCategory( String category )
    {
        // Matching is exact and case-sensitive, so values such as "ootb" or "custom" map to null.
        switch ( category )
        {
        case "OOTB":
            return IndexCategory.OOTB;
        case "Custom":
            return IndexCategory.CUSTOM;
        case "Dedicated":
            return IndexCategory.DEDICATED;
        }
        return null;
    }

}
