package com.lanritec.platform.pegasearch.searcher.internal;

import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.pegasearch.searcher.internal.model.PortalType;
import com.lanritec.platform.pegasearch.searcher.internal.model.SearchVersion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Makes a search request of a search page: .pySearchString (the query), .pySearchIndices (the indexes,
 * comma-separated; blank: work, rule, data and help), .pyPortalType (Developer or User; blank: User),
 * .pySearchVersion (V6 or V7; blank: V7), .pyMaxResults (blank: 50), .pyAllResults, .pyRecents,
 * .pyResultPageName (blank: pySearchResults) and .pzTrackId. The request's index is the first of
 * work, rule, data and help that it asks for.
 */
final class ModelConverter {

	static final int DEFAULT_MAX_RESULTS = 50;

	private static final IndexType[] SEARCH_ORDER = { IndexType.WORK, IndexType.RULE, IndexType.DATA, IndexType.HELP };

	private ModelConverter() {
	}

	static PegaSearchContent from( ClipboardPage aPage, PRThread aThread ) {
		PegaSearchContent content = new PegaSearchContent();
		content.setQuery( aPage.getString( "pySearchString" ) );

		Set<String> indices = new HashSet<>();
		for ( String index : aPage.getString( "pySearchIndices" ).split( "," ) ) {
			if ( !StringUtils.isBlank( index ) ) {
				indices.add( index.trim().toLowerCase( Locale.ROOT ) );
			}
		}
		if ( indices.isEmpty() ) {
			Arrays.stream( SEARCH_ORDER ).forEach( type -> indices.add( type.asString() ) );
		}
		content.setIndices( indices );
		for ( IndexType type : SEARCH_ORDER ) {
			if ( indices.contains( type.asString() ) ) {
				content.setIndexType( type );
				break;
			}
		}

		String portal = aPage.getString( "pyPortalType" );
		content.setPortalType( StringUtils.isBlank( portal ) ? PortalType.USER
				: PortalType.valueOf( portal.trim().toUpperCase( Locale.ROOT ) ) );
		String version = aPage.getString( "pySearchVersion" );
		content.setSearchVersion( StringUtils.isBlank( version ) ? SearchVersion.V7
				: SearchVersion.valueOf( version.trim().toUpperCase( Locale.ROOT ) ) );
		String maxResults = aPage.getString( "pyMaxResults" );
		content.setMaxHits( StringUtils.isBlank( maxResults ) ? DEFAULT_MAX_RESULTS : Integer.parseInt( maxResults.trim() ) );
		content.setAllResults( Boolean.parseBoolean( aPage.getString( "pyAllResults" ) ) );
		content.setRecents( Boolean.parseBoolean( aPage.getString( "pyRecents" ) ) );
		String resultPage = aPage.getString( "pyResultPageName" );
		if ( !StringUtils.isBlank( resultPage ) ) {
			content.setResultPageName( resultPage );
		}
		String trackingId = aPage.getString( "pzTrackId" );
		content.setTrackingId( StringUtils.isBlank( trackingId ) ? null : trackingId );
		return content;
	}
}
