// Stand-in for the search server's indexes, handing the work to Lucene: one Lucene index per index name,
// in a folder of that name under the node's index directory (search/indexDirectory; blank:
// PegaSearchIndex in the temporary directory). A document is a JSON object kept as its source; each
// scalar field (nested ones under their dotted path, arrays as several values) is indexed under its
// name for exact, case-blind matches, and all their text in one full-text field.
package com.lanritec.stubs.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

public final class SearchIndexes {
    /** The field that holds a document's id. */
    public static final String ID = "_id";
    /** The field of a document's class. */
    public static final String CLASS = "pxObjClass";
    private static final String ALL = "_all";
    private static final String SOURCE = "_source";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<Path, SearchIndexes> BY_DIRECTORY = new ConcurrentHashMap<>();

    private final Path directory;
    private final Analyzer analyzer = new StandardAnalyzer();
    private final Map<String, IndexWriter> writers = new ConcurrentHashMap<>();

    /** A document found: its id and its JSON source. */
    public static final class Hit {
        public final String id;
        public final String source;

        Hit(String aId, String aSource) {
            id = aId;
            source = aSource;
        }
    }

    /** A page of hits and the count of all documents that match. */
    public static final class Result {
        public final long total;
        public final List<Hit> hits;

        Result(long aTotal, List<Hit> aHits) {
            total = aTotal;
            hits = aHits;
        }
    }

    private SearchIndexes(Path aDirectory) {
        directory = aDirectory;
    }

    /** The indexes in the node's index directory. */
    public static SearchIndexes get() {
        String dir = new SystemSettings().getDynamic("search", "indexDirectory");
        return in(dir == null || dir.isBlank() ? Paths.get(System.getProperty("java.io.tmpdir"), "PegaSearchIndex").toString() : dir);
    }

    /** The indexes in a directory. */
    public static SearchIndexes in(String aDirectory) {
        return BY_DIRECTORY.computeIfAbsent(Paths.get(aDirectory).toAbsolutePath().normalize(), SearchIndexes::new);
    }

    public Path getDirectory() {
        return directory;
    }

    public boolean exists(String aIndex) {
        return writers.containsKey(key(aIndex)) || Files.isDirectory(directory.resolve(key(aIndex)));
    }

    /** Creates the index when it does not exist. */
    public void create(String aIndex) {
        try {
            writer(aIndex).commit();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes the index with its documents. */
    public synchronized void drop(String aIndex) {
        try {
            IndexWriter writer = writers.remove(key(aIndex));
            if (writer != null) {
                writer.close();
            }
            Path dir = directory.resolve(key(aIndex));
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Files.delete(file);
                    }
                }
                Files.delete(dir);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The names of the indexes in the directory. */
    public List<String> names() {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(directory)) {
            try (Stream<Path> dirs = Files.list(directory)) {
                dirs.filter(Files::isDirectory).forEach(d -> names.add(d.getFileName().toString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return names;
    }

    /** Adds the JSON document under its id, replacing the one of that id; the index is created when missing. */
    public void put(String aIndex, String aId, String aJson) {
        try {
            Document doc = new Document();
            doc.add(new StringField(ID, aId, Field.Store.YES));
            doc.add(new StoredField(SOURCE, aJson));
            StringBuilder text = new StringBuilder();
            addFields(doc, "", JSON.readTree(aJson), text);
            doc.add(new TextField(ALL, text.toString(), Field.Store.NO));
            IndexWriter writer = writer(aIndex);
            writer.updateDocument(new Term(ID, aId), doc);
            writer.commit();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes the document of the id; false when there was none. */
    public boolean deleteById(String aIndex, String aId) {
        return delete(aIndex, new TermQuery(new Term(ID, aId))) > 0;
    }

    /** Deletes the documents of the class; their count. */
    public long deleteByClass(String aIndex, String aClass) {
        return delete(aIndex, new TermQuery(new Term(CLASS, aClass.toLowerCase(Locale.ROOT))));
    }

    /**
     * The documents whose fields hold the values given (case-blind) and whose text holds every word of the
     * full text (null or blank: any), best first, from the offset, at most size of them.
     */
    public Result search(String aIndex, Map<String, String> aFields, String aFullText, int aFrom, int aSize) {
        if (!exists(aIndex)) {
            return new Result(0, new ArrayList<>());
        }
        try (DirectoryReader reader = DirectoryReader.open(writer(aIndex))) {
            IndexSearcher searcher = new IndexSearcher(reader);
            Query query = query(aFields, aFullText);
            TopDocs top = searcher.search(query, Math.max(1, aFrom + aSize));
            List<Hit> hits = new ArrayList<>();
            ScoreDoc[] docs = top.scoreDocs;
            for (int i = aFrom; i < docs.length && hits.size() < aSize; i++) {
                Document doc = searcher.storedFields().document(docs[i].doc);
                hits.add(new Hit(doc.get(ID), doc.get(SOURCE)));
            }
            return new Result(searcher.count(query), hits);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The JSON source of the document of the id; null when there is none. */
    public String get(String aIndex, String aId) {
        if (!exists(aIndex)) {
            return null;
        }
        try (DirectoryReader reader = DirectoryReader.open(writer(aIndex))) {
            IndexSearcher searcher = new IndexSearcher(reader);
            TopDocs top = searcher.search(new TermQuery(new Term(ID, aId)), 1);
            return top.scoreDocs.length == 0 ? null : searcher.storedFields().document(top.scoreDocs[0].doc).get(SOURCE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The count of documents that the fields and full text match, as in search. */
    public long count(String aIndex, Map<String, String> aFields, String aFullText) {
        return search(aIndex, aFields, aFullText, 0, 0).total;
    }

    private long delete(String aIndex, Query aQuery) {
        if (!exists(aIndex)) {
            return 0;
        }
        try {
            IndexWriter writer = writer(aIndex);
            long before;
            try (DirectoryReader reader = DirectoryReader.open(writer)) {
                before = new IndexSearcher(reader).count(aQuery);
            }
            writer.deleteDocuments(aQuery);
            writer.commit();
            return before;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Query query(Map<String, String> aFields, String aFullText) throws IOException {
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        query.add(new MatchAllDocsQuery(), BooleanClause.Occur.FILTER);
        if (aFields != null) {
            for (Map.Entry<String, String> field : aFields.entrySet()) {
                query.add(new TermQuery(new Term(field.getKey(), field.getValue().toLowerCase(Locale.ROOT))), BooleanClause.Occur.FILTER);
            }
        }
        if (aFullText != null && !aFullText.isBlank()) {
            try (TokenStream tokens = analyzer.tokenStream(ALL, aFullText)) {
                CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
                tokens.reset();
                while (tokens.incrementToken()) {
                    query.add(new TermQuery(new Term(ALL, term.toString())), BooleanClause.Occur.MUST);
                }
                tokens.end();
            }
        }
        return query.build();
    }

    private void addFields(Document aDoc, String aPath, JsonNode aNode, StringBuilder aText) {
        if (aNode.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = aNode.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> field = it.next();
                addFields(aDoc, aPath.isEmpty() ? field.getKey() : aPath + "." + field.getKey(), field.getValue(), aText);
            }
        } else if (aNode.isArray()) {
            aNode.forEach(item -> addFields(aDoc, aPath, item, aText));
        } else if (!aNode.isNull() && !aPath.isEmpty()) {
            aDoc.add(new StringField(aPath, aNode.asText().toLowerCase(Locale.ROOT), Field.Store.NO));
            aText.append(aNode.asText()).append(' ');
        }
    }

    private synchronized IndexWriter writer(String aIndex) throws IOException {
        IndexWriter writer = writers.get(key(aIndex));
        if (writer == null) {
            writer = new IndexWriter(FSDirectory.open(directory.resolve(key(aIndex))), new IndexWriterConfig(analyzer));
            writers.put(key(aIndex), writer);
        }
        return writer;
    }

    private static String key(String aIndex) {
        return aIndex.toLowerCase(Locale.ROOT);
    }
}
