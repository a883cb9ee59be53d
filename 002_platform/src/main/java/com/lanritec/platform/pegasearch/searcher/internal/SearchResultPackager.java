package com.lanritec.platform.pegasearch.searcher.internal;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.searcher.SearchResult;

import java.util.List;

/**
 * Puts the hits of a search on a results page: one page per hit, of the hit's class, appended to
 * .pxResults; the request's result count is the count of hits packaged.
 */
public class SearchResultPackager {

	public void packageResults( List<SearchResult> aResults, PegaSearchContent aContent, ClipboardPage aResultsPage,
			PRThread aThread ) {
		for ( SearchResult result : aResults ) {
			StringMap fields = result.getResults();
			String className = fields.getString( "pxObjClass" );
			ClipboardPage page = aThread.createPage( StringUtils.isBlank( className ) ? "Data-Find-Results" : className, null );
			for ( String field : fields.keySet() ) {
				page.putString( field, fields.getString( field ) );
			}
			aResultsPage.getProperty( ".pxResults" ).add( page );
		}
		aContent.setResultCount( aResults.size() );
	}
}
