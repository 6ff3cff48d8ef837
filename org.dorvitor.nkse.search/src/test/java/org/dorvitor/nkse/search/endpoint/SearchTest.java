/*
 * Runs the search accessor end to end in one kernel, booted from the searchtest resources once for
 * the class and stopped after it. Each test first empties and rebuilds the index, then issues XML
 * request documents built by req. It checks the documentIDs and descs of the hits, the reported
 * total, the logged indexer failure and the resolve modes.
 */
package org.dorvitor.nkse.search.endpoint;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.dorvitor.container.impl.services.RedirectAccessor;
import org.dorvitor.layer0.boot.Booted;
import org.dorvitor.layer0.representation.IHDSNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchTest
{
    private static Booted sB;

    @BeforeClass
    public static void boot() throws Exception
    {
        sB = new Booted("org.dorvitor.nkse.search/src/test/resources/searchtest/");
    }

    @AfterClass
    public static void stop()
    {
        sB.stop();
    }

    /**
     * Arguments come in name and value pairs, each sent as a string literal, and an odd count
     * makes aArgs[i + 1] throw. Example: req("nkseSearch", "operand", "quokka") gives the
     * identifier active:nkseSearch and one argument named operand.
     */
    private static String req(String aId, String... aArgs)
    {
        StringBuilder s = new StringBuilder("<request><identifier>active:" + aId + "</identifier>");
        for (int i = 0; i < aArgs.length; i += 2)
        {
            s.append("<argument name=\"" + aArgs[i] + "\"><literal type=\"string\">" + aArgs[i + 1] + "</literal></argument>");
        }
        return s + "</request>";
    }

    /** Empties the index and indexes every space's items; gives what was logged meanwhile. */
    private static String reindex() throws Exception
    {
        // Deleting first makes each test start from a freshly built index, whatever an earlier
        // test did.
        sB.source(req("nkseIndexDelete"));
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a buffer only while nkseIndex runs, and the finally block
        // restores it even if that request throws. The returned text is what was written to
        // System.err during indexing.
        System.setErr(new PrintStream(log, true));
        try
        {
            sB.source(req("nkseIndex"));
        }
        finally
        {
            System.setErr(err);
        }
        return log.toString();
    }

    private static IHDSNode search(String... aArgs) throws Exception
    {
        return (IHDSNode)sB.source(req("nkseSearch", aArgs));
    }

    /** The documentIDs of the hits, in order, each followed by its desc. */
    private static String docs(IHDSNode aHits)
    {
        StringBuilder s = new StringBuilder();
        // Fields are taken in the order each hit lists them, so "/tst/zebra s" means documentID
        // /tst/zebra followed by desc s. With no hits the result is the empty string.
        for (IHDSNode hit : aHits.getNodes("/hits/hit"))
        {
            for (IHDSNode f : hit.getNodes("field"))
            {
                if (f.getFirstValue("name").equals("documentID") || f.getFirstValue("name").equals("desc"))
                {
                    s.append(f.getFirstValue("value")).append(' ');
                }
            }
        }
        return s.toString().trim();
    }

    @Test
    public void indexSearchResolve() throws Exception
    {
        reindex();
        assertEquals("/tst/zebra s", docs(search("operand", "zebracache")));
        assertEquals("/tst/zebra s", docs(search("operand", "quokka")));
        // The mode argument is spliced in as a raw element before the closing request tag. Its
        // placeholder M is then swapped for identifier, redirect or an unsupported value in each
        // case below.
        String resolve = req("nkseSearchResolve", "resolverID", "cpSearchResolver", "documentID", "/tst/zebra").replace("</req", "<argument name=\"mode\">M</argument></req");
        assertEquals("/tst/zebra", sB.text(resolve.replace(">M<", ">identifier<")));
        RedirectAccessor.INSTANCE.take();
        sB.issue(resolve.replace(">M<", ">redirect<"));
        assertEquals("/tst/zebra", RedirectAccessor.INSTANCE.take());
        try
        {
            sB.issue(resolve.replace(">M<", ">other<"));
            fail();
        }
        catch (Exception e)
        {
            assertTrue(e.toString(), e.toString().contains("unsupported mode"));
        }
    }

    @Test
    public void failingIndexerIsLoggedAndSkipped() throws Exception
    {
        // The expected text follows the accessor's failure message: the prefix, then space,
        // version and indexer identifier. The search afterwards shows that the other indexers were
        // still run.
        assertTrue(reindex().contains("Failure requesting indexer urn:test:search 1.0.0 active:noSuchIndexer"));
        assertEquals("/tst/zebra s", docs(search("operand", "quokka")));
    }

    @Test
    public void deleteEmptiesTheIndex() throws Exception
    {
        reindex();
        sB.source(req("nkseIndexDelete"));
        IHDSNode hits = search("operand", "zebracache");
        assertEquals("", docs(hits));
        // An emptied index still yields a total node, and its value is 0.
        assertEquals("0", hits.getFirstValue("/hits/total").toString());
    }

    /**
     * The colon at index 5 of "title:tst quokka" keeps the accessor from spreading the query over
     * its default fields, so the query is sent as written.
     */
    @Test
    public void queryNamingAFieldIsNotSpread() throws Exception
    {
        reindex();
        // spread, quokka would also be sought in keywords
        assertEquals("/panel/tst p", docs(search("operand", "title:tst quokka")));
    }

    @Test
    public void analyzerReplacesTheConfiguredOne() throws Exception
    {
        reindex();
        assertEquals("/tst/zebra s", docs(search("operand", "Zebracache")));
        // With the configured analyzer the capitalised term finds the zebra document. Swapping in
        // Lucene's WhitespaceAnalyzer, which does not lowercase, finds nothing.
        assertEquals("", docs(search("operand", "Zebracache", "analyzer", "org.apache.lucene.analysis.core.WhitespaceAnalyzer")));
    }

    @Test
    public void duplicateHitsKeepTheFirstAndTheRawTotal() throws Exception
    {
        reindex();
        IHDSNode hits = search("operand", "yakstore");
        assertEquals("/tst/yak first", docs(hits));
        // Two raw hits share a key and only the first is kept, but the total is copied from the
        // raw result and stays 2.
        assertEquals("2", hits.getFirstValue("/hits/total").toString());
    }
}
