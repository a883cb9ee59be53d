package com.lanritec.platform.pegasearch.searcher.internal;

import com.lanritec.platform.search.searcher.SearchContent;
import com.lanritec.platform.search.searcher.Searcher;

import java.util.LinkedHashMap;
import java.util.Map;

/** Checks of the dummy document that batch indexing puts in an index when it has indexed all of it. */
final class SearchUtils {

	/** The instance name of the dummy document. */
	static final String DUMMY_DOCUMENT = "dummyindexasqwertyuiopasdf";

	private SearchUtils() {
	}

	static boolean isDummyDocumentPresent( String aIndexName, Searcher aSearcher ) {
		SearchContent content = new SearchContent();
		content.setIndexName( aIndexName );
		content.setQuery( DUMMY_DOCUMENT );
		content.setMaxHits( 1 );
		content.setSearchInProperty( "_instancename" );
		return !aSearcher.search( content ).isEmpty();
	}

	/** Whether each index holds its dummy document, by index name. */
	static Map<String, Boolean> areDummyDocumentsPresent( Searcher aSearcher, String... aIndexNames ) {
		Map<String, Boolean> present = new LinkedHashMap<>();
		for ( String indexName : aIndexNames ) {
			present.put( indexName, isDummyDocumentPresent( indexName, aSearcher ) );
		}
		return present;
	}
}
