/*
 * Declares the full-text search calls: a one-step search, or resolve followed by executeResolved
 * with an observer of the query. It also declares probes and metadata lookups by index name.
 */
package com.lanritec.platform.pegasearch.searcher;

import com.lanritec.pegarules.priv.search.nextgen.IndexCategory;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.search.searcher.Searcher;

import java.util.Map;

/** Full-text search of the work, rule, data and help indexes. */
public interface PegaSearcher {

	ClipboardPage search( ClipboardPage contentPage, ParameterPage paramPage, PRThread thread );

	PegaSearcherRequest resolve( PegaSearcherRequest qry, ParameterPage paramPage, PRThread thread );

	ClipboardPage executeResolved( PegaSearcherRequest content, Searcher.QueryExecutionObserver queryExecutionObserver,
			ParameterPage paramPage, PRThread thread );

	/**
	 * The varargs form answers one boolean for each index name, keyed by that name.
	 */
	boolean dummySearch( String indexName );

	Map<String, Boolean> dummySearch( String... indexNames );

	PegaSearcherRequest searcherRequest();

	StringMap getMetaInfoDocument( String indexName );

	StringMap getKeyPropertyInfo( String indexName );

	IndexCategory getIndexCategory( String indexName );
}
