/*
 * Carries one portal search through its steps: ModelConverter fills it from a search page,
 * SearchContentResolver turns its index type into the index name, ExecutionDelegator passes it to
 * the Searcher as a SearchContent, and SearchResultPackager stores how many hits it put on the
 * results page. The query, max hits, index name, search-in property and fields live in the
 * inherited SearchContent, and the rest in the fields here. The copy constructor makes a named
 * sub-request with its own index set. The object is a plain mutable holder with no locking, so one
 * request should be filled before it is handed on.
 */
package com.lanritec.platform.pegasearch.searcher.internal.model;

import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;
import com.lanritec.platform.search.searcher.SearchContent;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * A search of the portals: the query, the indexes asked for (by their asString names), the index this
 * request searches, the portal and search version, and the counts its execution found.
 */
public class PegaSearchContent extends SearchContent implements PegaSearcherRequest {

	/**
	 * Null for requests made by the no-argument constructor; only the copy constructor sets it,
	 * and the string forms print it only when it is not null.
	 */
	private String requestName;
	/**
	 * Kept when the page's .pyResultPageName is blank, because ModelConverter calls the setter
	 * only for a non-blank name.
	 */
	private String resultPageName = "pySearchResults";
	/**
	 * May be null, since ModelConverter stores null for a blank .pzTrackId; callers read it
	 * through the Optional getter.
	 */
	private String trackingId;
	/**
	 * Lower-cased index names; the getter returns this live set and the setter stores the caller's
	 * set as it is, so later changes through either reference change the request.
	 */
	private Set<String> indices = new HashSet<>();
	/**
	 * Null until set; SearchContentResolver.resolve throws FTSSearchRequestResolveException while
	 * it is still null.
	 */
	private IndexType indexType;
	private PortalType portalType = PortalType.USER;
	private SearchVersion searchVersion = SearchVersion.V7;
	/**
	 * These two have setters but no getters; inside the class only the copy constructor and
	 * toString read them.
	 */
	private SearchType searchType = SearchType.EXACT;
	private WorkSearchOption workSearchOption = WorkSearchOption.WORK_ONLY;
	private boolean recents;
	private boolean allResults;
	/**
	 * Zero until SearchResultPackager sets it to the number of hits it packaged.
	 */
	private int resultCount;

	public PegaSearchContent() {
	}

	/** A copy of the request, named for the part of the search it makes. */
	public PegaSearchContent(PegaSearchContent aContent, String aRequestName) {
		requestName = aRequestName;
		resultPageName = aContent.resultPageName;
		trackingId = aContent.trackingId;
		// A fresh set, so adding an index to the copy does not change the original, and the other
		// way round.
		indices = new HashSet<>(aContent.indices);
		indexType = aContent.indexType;
		portalType = aContent.portalType;
		searchVersion = aContent.searchVersion;
		searchType = aContent.searchType;
		workSearchOption = aContent.workSearchOption;
		recents = aContent.recents;
		allResults = aContent.allResults;
		// The inherited SearchContent values go through its accessors; resultCount is not copied,
		// so a copy starts at zero.
		setQuery(aContent.getQuery());
		setMaxHits(aContent.getMaxHits());
		setIndexName(aContent.getIndexName());
		setSearchInProperty(aContent.getSearchInProperty());
		// The original's fields are appended to the copy's own field list, not shared with it.
		getFields().addAll(aContent.getFields());
	}

	@Override
	public String getResultPageName() {
		return resultPageName;
	}

	public void setResultPageName(String aName) {
		resultPageName = aName;
	}

	public Optional<String> getTrackingId() {
		return Optional.ofNullable(trackingId);
	}

	public void setTrackingId(String aTrackingId) {
		trackingId = aTrackingId;
	}

	public Set<String> getIndices() {
		return indices;
	}

	public void setIndices(Set<String> aIndices) {
		indices = aIndices;
	}

	public IndexType getIndexType() {
		return indexType;
	}

	public void setIndexType(IndexType aIndexType) {
		indexType = aIndexType;
	}

	public PortalType getPortalType() {
		return portalType;
	}

	public void setPortalType(PortalType aPortalType) {
		portalType = aPortalType;
	}

	public SearchVersion getSearchVersion() {
		return searchVersion;
	}

	public void setSearchVersion(SearchVersion aVersion) {
		searchVersion = aVersion;
	}

	public void setSearchType(SearchType aSearchType) {
		searchType = aSearchType;
	}

	public void setWorkSearchOption(WorkSearchOption aOption) {
		workSearchOption = aOption;
	}

	public boolean isRecents() {
		return recents;
	}

	public void setRecents(boolean aRecents) {
		recents = aRecents;
	}

	public boolean isAllResults() {
		return allResults;
	}

	public void setAllResults(boolean aAllResults) {
		allResults = aAllResults;
	}

	/** The count of results the execution put on the results page. */
	public int getResultCount() {
		return resultCount;
	}

	public void setResultCount(int aCount) {
		resultCount = aCount;
	}

	/**
	 * The name and index make a sub-request easy to identify in a log. For example, name
	 * "recents", index "work", query "abc" and 50 max hits give PegaSearchContent[recents,
	 * index=work, query='abc', maxHits=50]; without a name the "recents, " part is left out.
	 */
	public String toShortString() {
		return "PegaSearchContent[" + (requestName == null ? "" : requestName + ", ") + "index=" + getIndexName()
				+ ", query='" + getQuery() + "', maxHits=" + getMaxHits() + "]";
	}

	@Override
	public String toString() {
		return "PegaSearchContent[" + (requestName == null ? "" : requestName + ", ") + "index=" + getIndexName()
				+ ", indexType=" + indexType + ", indices=" + indices + ", query='" + getQuery() + "', searchIn="
				+ getSearchInProperty() + ", fields=" + getFields() + ", maxHits=" + getMaxHits() + ", portal="
				+ portalType + ", version=" + searchVersion + ", type=" + searchType + ", workOption="
				+ workSearchOption + ", recents=" + recents + ", allResults=" + allResults + ", resultPage="
				+ resultPageName + ", track=" + trackingId + "]";
	}
}
