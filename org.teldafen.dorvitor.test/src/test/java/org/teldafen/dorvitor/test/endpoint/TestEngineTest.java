/*
 * Boots the testlist folder and runs the whole test list once before the tests, keeping the
 * response in sRun. Most tests read that single response through the XPath helper x, so they do
 * not depend on the order in which they run. The other tests fill the template's %s slot with an
 * index argument, or also replace tests.xml with host.xml, to run one test and compare its raw
 * text. The expected figures are tied to the twelve tests in that list.
 */
package org.teldafen.dorvitor.test.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.xml.xpath.XPathFactory;

import org.dorvitor.layer0.boot.Booted;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** active:test runs the test list of testlist/ (its own space) and reports under /testlist/results. */
public class TestEngineTest {
   /**
    * The %s slot at the end takes extra argument elements; an empty string gives a full run.
    */
   private static final String RUN = "<request><identifier>active:test</identifier><argument name=\"space\">urn:test:testlist</argument>"
      + "<argument name=\"version\">1.0.0</argument><argument name=\"tests\">res:/tests.xml</argument>%s</request>";
   private static Booted sBooted;
   private static INKFResponseReadOnly sRun;

   @BeforeClass
   public static void boot() throws Exception {
      sBooted = new Booted("org.teldafen.dorvitor.test/src/test/resources/testlist/");
      sRun = sBooted.issue(String.format(RUN, ""));
   }

   @AfterClass
   public static void stop() {
      sBooted.stop();
   }

   private static String x(String aXPath) throws Exception {
      // Evaluates the expression against the full run's Document and returns the result as a
      // string. An empty string comes back when nothing matches.
      return XPathFactory.newInstance().newXPath().evaluate(aXPath, (Document) sRun.getRepresentation());
   }

   @Test
   public void fullRunReportsEachTestAndTheSummary() throws Exception {
      String statuses = "";
      // XPath positions start at 1. Each status is followed by a space, which is why the expected
      // string ends with one.
      for (int i = 1; i <= 12; i++) {
         statuses += x("//test[" + i + "]/@testStatus") + " ";
      }
      assertEquals("success success success assertionFailure assertionException exception success exception setupException teardownException success assertionException ", statuses);
      // The figures fit the statuses. 11 run is 12 minus the setupException test, 2 exception
      // failures are tests 6 and 8, and 3 assertion failures are tests 4, 5 and 12. 6 successes is
      // 11 - 2 - 3, which counts the teardownException test as a success.
      assertEquals("12 11 6 2 3 urn:test:testlist 1.0.0 res:/tests.xml", x("concat(//testTotal,' ',//testRun,' ',//testSuccess,' ',//testFailException,' ',"
         + "//testFailAssert,' ',/testlist/results/space,' ',/testlist/results/version,' ',/testlist/results/uri)"));
      // The 11 timed requests match the 11 tests run. The checks also need one timed setup, two
      // timed teardowns, a total time no smaller than the execution time and a non-empty date.
      assertEquals("true", x("count(//request[@requestTime]) = 11 and count(//setup[@setupTime]) = 1 and count(//teardown[@teardownTime]) = 2"
         + " and //testTotalTime >= //testExecutionTime and //testDate != ''"));
      // The run's response comes back expired, so a repeat of the same request is run again.
      assertTrue(sRun.isExpired());
   }

   @Test
   public void assertsPassOrFailWithExpectedAndReceived() throws Exception {
      // Counts every assert element's status across all tests: 27 passed and 3 failed.
      assertEquals("27 3", x("concat(count(//assert/*[@assertStatus='true']),' ',count(//assert/*[@assertStatus='false']))"));
      // Each failing assert in test 4 records what was expected and received. Here the received
      // <a>1</a> is set against b, 5 and c.
      assertEquals("b <a>1</a>|5 <a>1</a>|c <a>1</a>|", x("concat(//test[4]//stringEquals/@assertExpected,' ',//test[4]//stringEquals/@assertReceived,'|',"
         + "//test[4]//equals[1]/@assertExpected,' ',//test[4]//equals[1]/@assertReceived,'|',//test[4]//equals[2]/@assertExpected,' ',//test[4]//equals[2]/@assertReceived,'|')"));
   }

   @Test
   public void singleTestGivesItsRawResponse() throws Exception {
      // With an index only that test runs, and the reply is its own response, "x", not the results
      // document.
      assertEquals("x", sBooted.text(String.format(RUN, "<argument name=\"index\">2</argument>")));
   }

   /** The test space imports the wiki module, whose endpoint reaches active:xsltc through its own import of the host services. */
   @Test
   public void importedModuleReachesHostServices() throws Exception {
      // The same run template is used with host.xml as the list and index 1. The wiki endpoint's
      // verbatim XHTML for <a/> shows that active:xsltc was reached.
      assertEquals("<div class=\"xmlverbatim\"><div style=\"margin-left:1em\">&lt;a/&gt;</div></div>",
         sBooted.text(String.format(RUN, "<argument name=\"index\">1</argument>").replace("tests.xml", "host.xml")));
   }
}
