/* Stand-in for the kernel's text index services (org.dorvitor.container.impl.services), which are not shipped here: Lucene over an in-memory index. */
package org.dorvitor.container.impl.services;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollectorManager;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

class TextIndexAccessor extends StandardAccessorImpl
{
    private static final String DEFAULT_FIELD = "default";

    private final Directory mDirectory = new ByteBuffersDirectory();
    /** Only one IndexWriter may be open on the directory at a time. */
    private final Object mWriteLock = new Object();

    TextIndexAccessor()
    {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        String type = aContext.getThisRequest().getArgumentValue("activeType");
        Object result;
        if ("textIndexBatch".equals(type))
        {
            result = batch(aContext);
        }
        else if ("textIndexDelete".equals(type))
        {
            result = deleteAll(aContext);
        }
        else if ("textSearch".equals(type))
        {
            result = search(aContext);
        }
        else
        {
            throw new NKFException("EX_UNKNOWN_ACTIVE_TYPE", "Unknown text index service [" + type + "]", null);
        }
        INKFResponse r = aContext.createResponseFrom(result);
        r.setExpiry(INKFResponse.EXPIRY_ALWAYS);
    }

    private Integer batch(INKFRequestContext aContext) throws Exception
    {
        IHDSNode batch = aContext.source("arg:operand", IHDSNode.class);
        int count = 0;
        Analyzer analyzer = analyzer(aContext);
        try
        {
            synchronized (mWriteLock)
            {
                try (IndexWriter w = openWriter(analyzer))
                {
                    for (IHDSNode item : batch.getNodes("//item"))
                    {
                        w.addDocument(toDocument(item));
                        count++;
                    }
                    w.commit();
                }
            }
        }
        finally
        {
            analyzer.close();
        }
        return Integer.valueOf(count);
    }

    private Boolean deleteAll(INKFRequestContext aContext) throws Exception
    {
        Analyzer analyzer = new StandardAnalyzer();
        try
        {
            synchronized (mWriteLock)
            {
                try (IndexWriter w = openWriter(analyzer))
                {
                    w.deleteAll();
                    w.commit();
                }
            }
        }
        finally
        {
            analyzer.close();
        }
        return Boolean.TRUE;
    }

    private IHDSNode search(INKFRequestContext aContext) throws Exception
    {
        long start = System.currentTimeMillis();
        String queryText = aContext.source("arg:operand", String.class);
        int limit = limit(aContext);
        Query query;
        Analyzer analyzer = analyzer(aContext);
        try
        {
            query = new QueryParser(DEFAULT_FIELD, analyzer).parse(queryText);
        }
        finally
        {
            analyzer.close();
        }

        HDSBuilder b = new HDSBuilder();
        b.pushNode("hits");
        if (limit < 0 || !DirectoryReader.indexExists(mDirectory))
        {
            b.addNode("time", Long.valueOf(System.currentTimeMillis() - start));
            b.addNode("total", Integer.valueOf(0));
            b.popNode();
            return b.getRoot();
        }
        try (DirectoryReader reader = DirectoryReader.open(mDirectory))
        {
            IndexSearcher searcher = new IndexSearcher(reader);
            int n = Math.max(1, Math.min(limit, reader.maxDoc()));
            TopDocs topDocs = searcher.search(query, new TopScoreDocCollectorManager(n, Integer.MAX_VALUE));
            b.addNode("time", Long.valueOf(System.currentTimeMillis() - start));
            b.addNode("total", Integer.valueOf((int) topDocs.totalHits.value));
            StoredFields stored = searcher.storedFields();
            int shown = Math.min(limit, topDocs.scoreDocs.length);
            for (int i = 0; i < shown; i++)
            {
                ScoreDoc hit = topDocs.scoreDocs[i];
                b.pushNode("hit");
                for (IndexableField f : stored.document(hit.doc).getFields())
                {
                    b.pushNode("field");
                    b.addNode("name", f.name());
                    b.addNode("value", f.stringValue() != null ? f.stringValue() : String.valueOf(f.numericValue()));
                    b.popNode();
                }
                b.popNode();
            }
        }
        b.popNode();
        return b.getRoot();
    }

    private IndexWriter openWriter(Analyzer aAnalyzer) throws IOException
    {
        IndexWriterConfig config = new IndexWriterConfig(aAnalyzer);
        config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        return new IndexWriter(mDirectory, config);
    }

    /** One field per "field" child: ANALYZED (or absent) is tokenized, NOT_ANALYZED kept whole, NO not indexed; stored unless @store is NO. */
    private static Document toDocument(IHDSNode aItem)
    {
        Document doc = new Document();
        for (IHDSNode field : aItem.getNodes("field"))
        {
            Object name = field.getFirstValue("name");
            Object value = field.getFirstValue("value");
            if (name == null || value == null)
            {
                continue;
            }
            String n = name.toString();
            String v = value.toString();
            Object indexAttr = field.getFirstValue("@index");
            Object storeAttr = field.getFirstValue("@store");
            String index = indexAttr == null ? "ANALYZED" : indexAttr.toString().trim().toUpperCase();
            boolean store = storeAttr == null || !"NO".equalsIgnoreCase(storeAttr.toString().trim());
            Field.Store s = store ? Field.Store.YES : Field.Store.NO;
            if ("NO".equals(index))
            {
                if (store)
                {
                    doc.add(new StoredField(n, v));
                }
            }
            else if (index.startsWith("NOT_ANALYZED"))
            {
                doc.add(new StringField(n, v, s));
            }
            else
            {
                doc.add(new TextField(n, v, s));
            }
        }
        return doc;
    }

    /** The analyzer named by the optional config argument's /config/analyzerClass, else StandardAnalyzer; the caller closes it. */
    private Analyzer analyzer(INKFRequestContext aContext) throws Exception
    {
        if (aContext.getThisRequest().argumentExists("config"))
        {
            IHDSNode config = aContext.source("arg:config", IHDSNode.class);
            Object className = config == null ? null : config.getFirstValue("/config/analyzerClass");
            if (className != null && !className.toString().trim().isEmpty())
            {
                String name = className.toString().trim();
                Class<?> c = Class.forName(name, true, TextIndexAccessor.class.getClassLoader());
                if (!Analyzer.class.isAssignableFrom(c))
                {
                    throw new NKFException("EX_BAD_ANALYZER", "[" + name + "] is not a " + Analyzer.class.getName(), null);
                }
                return (Analyzer) c.getConstructor().newInstance();
            }
        }
        return new StandardAnalyzer();
    }

    /** The limit argument is usually a plain number; if it is not, it is sourced. */
    private static int limit(INKFRequestContext aContext) throws Exception
    {
        if (!aContext.getThisRequest().argumentExists("limit"))
        {
            return Integer.MAX_VALUE;
        }
        String value = aContext.getThisRequest().getArgumentValue("limit");
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return Integer.parseInt(aContext.source("arg:limit", String.class).trim());
        }
    }
}
