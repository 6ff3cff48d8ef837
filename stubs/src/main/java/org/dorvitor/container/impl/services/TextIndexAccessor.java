/* Stand-in for the kernel's text index services (org.dorvitor.container.impl.services), which are not shipped here: Lucene over an in-memory index. */
package org.dorvitor.container.impl.services;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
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
        if (!DirectoryReader.indexExists(mDirectory))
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

    /** One field per "field" child: @index ANALYZED is tokenized, NO not indexed; stored when @store is YES. */
    private static Document toDocument(IHDSNode aItem)
    {
        Document doc = new Document();
        for (IHDSNode field : aItem.getNodes("field"))
        {
            String name = (String)field.getFirstValue("name");
            Object value = field.getFirstValue("value");
            if (value == null)
            {
                continue;
            }
            boolean store = "YES".equals(field.getFirstValue("@store"));
            if ("ANALYZED".equals(field.getFirstValue("@index")))
            {
                doc.add(new TextField(name, value.toString(), store ? Field.Store.YES : Field.Store.NO));
            }
            else if (store)
            {
                doc.add(new StoredField(name, value.toString()));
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
            String className = config.getFirstValue("/config/analyzerClass").toString().trim();
            return (Analyzer)Class.forName(className).getConstructor().newInstance();
        }
        return new StandardAnalyzer();
    }

    private static int limit(INKFRequestContext aContext)
    {
        return aContext.getThisRequest().argumentExists("limit") ? Integer.parseInt(aContext.getThisRequest().getArgumentValue("limit")) : Integer.MAX_VALUE;
    }
}
