package com.lanritec.platform.pegasearch.searcher.internal.resolve;

import com.lanritec.pegarules.data.external.query.ContentResolver;
import com.lanritec.pegarules.priv.search.nextgen.FTSSearchRequestResolveException;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.searcher.internal.model.PegaSearchContent;
import com.lanritec.platform.search.searcher.Searcher;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Resolves a search request before it runs: the index it searches (its index type's name, which must
 * exist on the search server), and what a search of a class must add to its query.
 */
public class SearchContentResolver implements ContentResolver<PegaSearchContent> {

	private final Searcher searcher;

	@Inject
	public SearchContentResolver(Searcher aSearcher) {
		searcher = aSearcher;
	}

	/** FTSSearchRequestResolveException when the request names no index or its index does not exist. */
	@Override
	public void resolve(PegaSearchContent aContent, ParameterPage aParameters, PRThread aThread) {
		IndexType indexType = aContent.getIndexType();
		if (indexType == null) {
			throw new FTSSearchRequestResolveException("The search request names no index to search");
		}
		String indexName = indexType.asLowerString();
		if (!searcher.indexExists(indexName)) {
			throw new FTSSearchRequestResolveException("The " + indexName + " index does not exist; it has not been built yet");
		}
		aContent.setIndexName(indexName);
	}

	/**
	 * The filter of the attribute-based access policies (Rule-Access-Policy) of the class: their
	 * filter logic joined with AND, or null when the class has none.
	 */
	public String policyFilterResolver(PRThread aThread, String aClassName) {
		Database database = aThread.getDatabase();
		ClipboardPage results = aThread.createPage("Code-Pega-List", "");
		results.putString("pyClassName", aClassName);
		List<String> filters = new ArrayList<>();
		try {
			int count = database.executeRDB("SELECT pzinskey FROM {Class:Rule-Access-Policy} WHERE pxobjclass = 'Rule-Access-Policy'"
					+ " AND pyclassname = {.pyClassName} ORDER BY pzinskey", results);
			for (int i = 1; i <= count; i++) {
				ClipboardPage policy = database.open(results.getProperty("pxResults").getPageValue(i).getString("pzinskey"), false);
				if (policy != null && !StringUtils.isBlank(policy.getString("pyFilterLogic"))) {
					filters.add("(" + policy.getString("pyFilterLogic") + ")");
				}
			}
		} catch (DatabaseException e) {
			throw new PRRuntimeException(e);
		}
		return filters.isEmpty() ? null : String.join(" AND ", filters);
	}
}
