/*
 * Tests PegaSearcher against the SearchIndexes store. Setup sets fts3test- as the index name
 * prefix, drops the five prefixed indexes, and puts in three work documents and one rule, data and
 * help document. The word lantern is in all of them except W-3. Setup then marks the node as
 * initialized and gets the searcher. Helper methods build request pages from name and value pairs,
 * run a search on a new results list, and reduce results to their classes plus result count and
 * total. The tests cover index order and limits, resolve then execute, empty queries, a missing
 * index, direct work matches, an uninitialized node, the V6 portal layout, and the dummy and
 * meta-info documents.
 */
package com.lanritec.platform.pegasearch.searcher.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.search.nextgen.FTSNotInitializedException;
import com.lanritec.pegarules.priv.search.nextgen.IndexCategory;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.platform.PlatformModule;
import com.lanritec.platform.pegasearch.searcher.PegaSearcher;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchNodeStatus;
import com.lanritec.platform.securitycore.internal.SecurityCoreModule;
import com.lanritec.stubs.search.SearchIndexes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** FTS-3: search of the work, rule, data and help indexes through the node's PegaSearcher. */
class PegaSearchExecutorImplTest {
    /**
     * Both put and the searcher, through the indexNamePrefix setting, add this prefix, so they use
     * the same index names.
     */
    private static final String PREFIX = "fts3test-";
    private Injector injector;
    private PRThread thread;
    private PegaSearcher searcher;

    @BeforeEach
    void setUp() throws Exception {
        if (ThreadContainer.get() != null) {
            ThreadContainer.get().getDatabase().rollback();
        }
        injector = Guice.createInjector(new SecurityCoreModule(), new PlatformModule());
        thread = injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        injector.getInstance(SystemSettings.class).setDynamic("search", "indexNamePrefix", PREFIX);
        SearchIndexes indexes = SearchIndexes.get();
        // Drops the indexes first, so that documents from an earlier test, such as the meta
        // document in acmeorder, do not remain.
        for (String index : new String[] {"work", "rule", "data", "help", "acmeorder"}) {
            indexes.drop(PREFIX + index);
        }
        // lantern matches W-1, W-2, R-1, D-1 and H-1, which is five hits in all. W-3 matches only
        // candle.
        put("work", "W-1", "{\"pxObjClass\":\"Acme-Fts-Work\",\"pyID\":\"W-1\",\"pyLabel\":\"lantern order\"}");
        put("work", "W-2", "{\"pxObjClass\":\"Acme-Fts-Work\",\"pyID\":\"W-2\",\"pyLabel\":\"second lantern order\"}");
        put("work", "W-3", "{\"pxObjClass\":\"Acme-Fts-Work\",\"pyID\":\"W-3\",\"pyLabel\":\"candle order\"}");
        put("rule", "R-1", "{\"pxObjClass\":\"Rule-Obj-Activity\",\"pyRuleName\":\"CheckLantern\",\"pyLabel\":\"lantern check\"}");
        put("data", "D-1", "{\"pxObjClass\":\"Acme-Fts-Supplier\",\"pyLabel\":\"lantern supplier\"}");
        put("help", "H-1", "{\"pxObjClass\":\"Data-Help-Topic\",\"pyLabel\":\"lantern help\"}");
        // Without this flag, resolve throws FTSNotInitializedException, as the third test shows.
        injector.getInstance(SearchNodeStatus.class).setFTSNodeInitializationStatus(true);
        searcher = injector.getInstance(PegaSearcher.class);
    }

    private static void put(String aIndex, String aId, String aJson) {
        SearchIndexes.get().put(PREFIX + aIndex, aId, aJson);
    }

    /**
     * Arguments alternate between name and value. An odd count fails at aValues[i + 1] on the last
     * name.
     */
    private ClipboardPage request(String... aValues) {
        ClipboardPage page = thread.createPage("Data-Search-Request", "");
        for (int i = 0; i < aValues.length; i += 2) {
            page.putString(aValues[i], aValues[i + 1]);
        }
        return page;
    }

    private ClipboardPage search(ClipboardPage aRequest) {
        // Each search gets a newly created pySearchResults list. Tests that need a value on that
        // page, such as pzWorkFound, create the page themselves and call searcher.search directly.
        thread.createPage("Code-Pega-List", "pySearchResults");
        return searcher.search(aRequest, new ParameterPage(), thread);
    }

    /** The classes (or the MORE mark) of .pxResults, the result count and the total hits. */
    private static String summary(ClipboardPage aResults) {
        ClipboardProperty results = aResults.getProperty("pxResults");
        List<String> items = new ArrayList<>();
        for (int i = 1; i <= results.size(); i++) {
            ClipboardPage item = results.getPageValue(i);
            // A row whose pxInsHandle is MORE is shown as MORE instead of its class.
            items.add("MORE".equals(item.getString("pxInsHandle")) ? "MORE" : item.getString("pxObjClass"));
        }
        // For example, two rows out of three hits give "[Acme-Fts-Work, MORE] 2/3".
        return items + " " + aResults.getString("pxResultCount") + "/" + aResults.getString("pxTotalResultCount");
    }

    @Test
    void searchesWorkRuleDataInOrderAndResolveThenExecuteGivesTheSame() {
        // asked for in another order; one hit per index at most, while two work items match
        ClipboardPage results = search(request("pySearchString", "lantern", "pySearchIndices", "help,data,rule,work", "pyMaxResults", "1"));
        // Results come in the order work, rule, data, help. pyMaxResults 1 limits each index to
        // one row, so W-2 is left out: 4 rows, while the total of 5 counts every hit.
        assertEquals("[Acme-Fts-Work, Rule-Obj-Activity, Acme-Fts-Supplier, Data-Help-Topic] 4/5", summary(results));

        for (String index : new String[] {"work", "rule", "data", "help"}) {
            ClipboardPage request = request("pySearchString", "lantern", "pySearchIndices", index);
            String searched = summary(search(request));
            // The page name is set only after the first search, which still used pySearchResults.
            request.putString("pyResultPageName", "AcmeResolved" + index); // made by executeResolved
            PegaSearcherRequest resolved = searcher.resolve(ModelConverter.from(request, thread), new ParameterPage(), thread);
            // For each index, resolve followed by executeResolved must give the same summary as
            // search. The index name is the assertion message.
            assertEquals(searched, summary(searcher.executeResolved(resolved, null, new ParameterPage(), thread)), index);
        }
    }

    @Test
    void emptyQuery() {
        // the developer portal searches the rule index only (as Recents); every rule document matches
        ClipboardPage results = search(request("pySearchString", "", "pySearchIndices", "work,rule,data", "pyPortalType", "Developer"));
        // R-1 is the only rule document, so the result is 1/1 even though work and data were asked
        // for.
        assertEquals("[Rule-Obj-Activity] 1/1", summary(results));
        // elsewhere each index asked for is searched, and an empty query matches all of its documents
        results = search(request("pySearchString", "", "pySearchIndices", "work,rule"));
        // All three work documents match, including W-3, plus R-1: 4/4.
        assertEquals("[Acme-Fts-Work, Acme-Fts-Work, Acme-Fts-Work, Rule-Obj-Activity] 4/4", summary(results));
    }

    @Test
    void unresolvedIndexesNotInitializedNodeAndDirectMatch() {
        // the help index was never built: its message goes on the results page and the others are searched
        SearchIndexes.get().drop(PREFIX + "help");
        ClipboardPage results = search(request("pySearchString", "lantern", "pySearchIndices", "rule,help"));
        assertEquals("[Rule-Obj-Activity] 1/1", summary(results));
        // The messages are passed as the assertion message, so a failure shows what was actually
        // written.
        assertTrue(results.getMessagesAll().contains("help index does not exist"), results.getMessagesAll());
        ClipboardPage request = request("pySearchString", "lantern", "pySearchIndices", "help");
        // When help is the only index asked for and none is left, resolve returns null.
        assertNull(searcher.resolve(ModelConverter.from(request, thread), new ParameterPage(), thread));

        // a work id in pzWorkFound on the results page is a direct match: nothing after work is searched; an empty one is not
        thread.createPage("Code-Pega-List", "pySearchResults").putString("pzWorkFound", "W-1");
        results = searcher.search(request("pySearchString", "lantern", "pySearchIndices", "work,rule"), new ParameterPage(), thread);
        // Only W-1 and W-2 match, and the rule index is not searched.
        assertEquals("[Acme-Fts-Work, Acme-Fts-Work] 2/2", summary(results));
        thread.createPage("Code-Pega-List", "pySearchResults").putString("pzWorkFound", "");
        results = searcher.search(request("pySearchString", "lantern", "pySearchIndices", "work,rule"), new ParameterPage(), thread);
        // An empty pzWorkFound is not a direct match, so R-1 is found again: 3/3.
        assertEquals("[Acme-Fts-Work, Acme-Fts-Work, Rule-Obj-Activity] 3/3", summary(results));

        injector.getInstance(SearchNodeStatus.class).setFTSNodeInitializationStatus(false);
        // resolve refuses; search refuses only while ES_SEARCH_DATA is on
        ClipboardPage resolveResults = thread.createPage("Code-Pega-List", "pySearchResults");
        assertThrows(FTSNotInitializedException.class,
                () -> searcher.resolve(ModelConverter.from(request("pySearchString", "x"), thread), new ParameterPage(), thread));
        // The refusal also puts a message on the pySearchResults page created just before.
        assertTrue(resolveResults.getMessagesAll().contains("Initialization of full text search"));
        // Search still works while ES_SEARCH_DATA is unset.
        assertEquals("[Rule-Obj-Activity] 1/1", summary(search(request("pySearchString", "lantern", "pySearchIndices", "rule"))));
        injector.getInstance(SystemSettings.class).setDynamic("Pega-SearchEngine", "capability/ES_SEARCH_DATA", "true");
        assertThrows(FTSNotInitializedException.class, () -> search(request("pySearchString", "lantern")));
    }

    @Test
    void version6UserPortalPutsDataFirstUncountedAndAddsTheMoreLink() {
        ClipboardPage results = search(request("pySearchString", "lantern", "pySearchIndices", "work,data",
                "pySearchVersion", "V6", "pyMaxResults", "2"));
        // Data comes first, then two work rows, then MORE. The result count of 2 leaves out the
        // data hit, and the total of 3 counts both work hits and the data hit.
        assertEquals("[Acme-Fts-Supplier, Acme-Fts-Work, Acme-Fts-Work, MORE] 2/3", summary(results));
        assertEquals("Pega-Search-Work-Results", results.getProperty("pxResults").getPageValue(4).getString("pxObjClass"));
        // all results asked for: no link
        results = search(request("pySearchString", "lantern", "pySearchIndices", "work", "pySearchVersion", "V6",
                "pyMaxResults", "2", "pyAllResults", "true"));
        // With pyAllResults true, no MORE row is added.
        assertEquals("[Acme-Fts-Work, Acme-Fts-Work] 2/2", summary(results));
    }

    @Test
    void dummyAndMetaInfoDocuments() {
        // These documents are recognised by their _instancename values. The acmeorder document
        // also carries its index name and category.
        put("work", "dummy", "{\"_instancename\":\"dummyindexasqwertyuiopasdf\"}");
        put("acmeorder", "meta", "{\"_instancename\":\"metainfoindexnmlkjhgfdsazx\",\"pxInsName\":\"acmeorder\",\"_indexCategory\":\"Dedicated\"}");
        // Each index maps to whether its dummy document was found: work has one and rule does not.
        assertEquals(Map.of("work", true, "rule", false), searcher.dummySearch("work", "rule"));
        assertEquals(IndexCategory.DEDICATED, searcher.getIndexCategory("acmeorder"));
        assertNull(searcher.getIndexCategory("rule"));
        // The meta-info map holds only pxInsName. _instancename and _indexCategory are not
        // included.
        assertEquals(Map.of("pxInsName", "acmeorder"), searcher.getMetaInfoDocument("acmeorder"));
        // An index with no meta document gives an empty map, not null.
        assertTrue(searcher.getMetaInfoDocument("rule").isEmpty());
    }
}
