/*
 * Runs the test list named by the request's space, version and tests arguments, and records the
 * outcome in that list's XML. Each test element can carry optional setup and teardown requests,
 * one main request, and an assert block; the results are written back as attributes and as summary
 * text under /testlist/results. onSource fetches the list through active:testList, passes it to
 * executeTests, and then adds run metadata. Every request a test makes is resolved first in the
 * test space and then in the assert callback space bound in postCommission. An index argument runs
 * only that one test and returns its raw response.
 */
package org.teldafen.dorvitor.test.endpoint;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFResponseReadOnlyImpl;
import org.dorvitor.layer0.nkf.impl.NKFTransportContextImpl;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.RequestBuilder;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.scheduler.IInternalResponseMeta;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.impl.Version;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.IXDAIterator;
import org.teldafen.dorvitor.test.representation.TestEnginePreBuiltTestList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * Runs a list of test cases and generates report
 * in XML.
 *
 */
public class TestEngineEndpoint extends StandardAccessorImpl {
   /**
    * XPath pieces for the summary block. The header resolves to /testlist/results and prefixes
    * each totals and metadata path written by onSource and executeTests.
    */
   public static String TESTLIST_RESULTS_ROOT = "/results";
   public static String TESTLIST_RESULTS_HEADER =   "/testlist"+TESTLIST_RESULTS_ROOT;

   /** RFC 1123 format */
   public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
   /**
    * Shared by every call. SimpleDateFormat keeps mutable state and the endpoint declares itself
    * thread safe, so each format call is made inside a synchronized block.
    */
   private static SimpleDateFormat mDateFormat = new SimpleDateFormat(PATTERN_RFC1123);

   /**
    * Resolved once in postCommission. prepareRequest uses it as the outermost scope level, and the
    * custom-assert branches read and delete active:assert/Expected and active:assert/Received
    * through it.
    */
   private ISpaceWithIdentity mCallbackSpace;

	/**
	 * Declares that sources return a DOM Document and that the endpoint may be entered by many
	 * threads at once. The thread-safe claim rests on keeping per-run state in locals, with
	 * mDateFormat as the one synchronized exception.
	 */
	public TestEngineEndpoint() {
      declareSourceRepresentation(Document.class);
      declareThreadSafe();
      declareVerboseUnhandledExceptions(false);
	}

   /**
    * Binds the callback space by its fixed identifier and passes null for both version bounds. The
    * requests that prepareRequest builds depend on this field, so it must be set before any source
    * call.
    */
   protected void postCommission(INKFRequestContext aContext) throws Exception {
      mCallbackSpace = aContext.getKernelContext().getKernel().getSpace(new SimpleIdentifierImpl("urn:org:dorvitor:test:assert:callback"), null, null);
   }

	/**
	 * Builds the report for one run. For index 0 it returns the annotated test list as a Document.
	 * For a positive index it returns whatever executeTests returns for that single test.
	 */
	public void onSource(INKFRequestContext context) throws Exception {
      context.logFormatted(2, "MSG_TEST_STARTUP", context.getThisRequest().getIdentifier());
		String spaceArg = context.getThisRequest().getArgumentValue("space");
		String versionArg = context.getThisRequest().getArgumentValue("version");
      SimpleIdentifierImpl spaceID = new SimpleIdentifierImpl(spaceArg);
      // The same Version is passed as both bounds to getSpace, so only that exact version of the
      // space under test is looked up.
      Version version = new Version(versionArg);
		ISpaceWithIdentity space = context.getKernelContext().getKernel().getSpace(spaceID,version,version);
      long time = System.currentTimeMillis();

      context.setCWU(null);

		// The tests, space and version arguments are passed on by arg: reference rather than
		// copied. The list is requested as TestEnginePreBuiltTestList so that a mutable DOMXDA can
		// be annotated in place.
		INKFRequest req = context.createRequest("active:testList");
		req.addArgument("space", "arg:space");
		req.addArgument("version", "arg:version");
      req.addArgument("tests", "arg:tests");
      req.setRepresentationClass( TestEnginePreBuiltTestList.class );
      TestEnginePreBuiltTestList testList = (TestEnginePreBuiltTestList) context.issueRequest(req);

      DOMXDA tl = testList.getMutableTestList();
      int index = 0;
      // index is 1-based; with no argument it stays 0, which means run every test. A non-numeric
      // value makes Integer.parseInt throw before any test runs.
      if (context.getThisRequest().argumentExists("index")) {
         index = Integer.parseInt(context.getThisRequest().getArgumentValue("index"));
      }
      Object result = executeTests(tl,context,space,index);

      time = System.currentTimeMillis() - time;

      // Only the whole-list run adds these metadata fields, because a single-test run returns a
      // response rather than the list. testTotalTime covers the active:testList fetch as well as
      // every test, unlike testExecutionTime, which sums the main request times alone.
      if (index == 0) {
         tl = (DOMXDA) result;
         tl.setText(TESTLIST_RESULTS_HEADER+"/space",spaceArg);
         tl.setText(TESTLIST_RESULTS_HEADER+"/version",versionArg);
         tl.setText(TESTLIST_RESULTS_HEADER+"/uri",context.getThisRequest().getArgumentValue("tests"));
         tl.setText(TESTLIST_RESULTS_HEADER+"/testTotalTime", time+"");
         synchronized (mDateFormat) {
            tl.setText(TESTLIST_RESULTS_HEADER+"/testDate", mDateFormat.format(new Date()));
         }

         result = tl.getDocument();
      }


      INKFResponse resp = context.createResponseFrom(result);


      // EXPIRY_ALWAYS stops the kernel from serving a cached report, so each request runs the
      // tests again.
      resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
	}

   /**
    * Walks every test element, anywhere in the list, in document order. For each one it runs
    * setup, then the request, then the asserts, then teardown, and writes timings and a status
    * onto that element. Counters are kept across the walk and written as totals at the end. With
    * index above 0, it returns the response of that one test as soon as the test is done.
    */
   private Object executeTests(DOMXDA tl, INKFRequestContext aContext, ISpaceWithIdentity space, int index) throws Exception {

		IXDAIterator it = tl.iterator("/descendant::test");

      int testCounter = 0;
      int testRun = 0;
      int testFailedException = 0;
      int testFailedAssert = 0;
      long testExecutionTime = 0;

      // Requests are issued through this transport context, which is bound to the space under
      // test, rather than through aContext. That way they resolve there, and prepareRequest can
      // set their scope.
      NKFTransportContextImpl impl = new NKFTransportContextImpl(aContext.getKernelContext().getKernel(),space,this);
      // Clearing the representation cache before the run, and again at the end, keeps results
      // cached by earlier runs from standing in for real executions.
      aContext.getKernelContext().getKernel().getRepresentationCache().clear();
      // Saved so that the request-failure handler can restore it if a failing test left a
      // different context class loader on the thread.
      ClassLoader         testEngineClassLoader = Thread.currentThread().getContextClassLoader();
		while (it.hasNext()) {
			it.next();

         XMLReadable test = new XMLReadable(it.getRoot());

         testCounter++;
         // Non-selected tests are still counted, so testCounter tracks document position. For
         // example, with index 3, tests 1 and 2 are skipped, test 3 runs, and the method returns
         // right after it.
         if (index != 0 && index != testCounter) {
            continue;
         }
         INKFResponseReadOnly result = null;
         // The default status. It stays "skipped" for the selected test of a single-test run,
         // because that path never sets a status.
         String resultMessage = "skipped";
         long time = 0;
         INKFRequest req = null;
         List<Element> setupNodes = test.getNodes("setup");
         // Only the first setup element is used. If it fails, the test gets status setupException
         // and its request, asserts and teardown are all skipped, and no counter changes.
         if (setupNodes.size()>0) {
            Element setupRequest = setupNodes.get(0);
            long setuptime = System.currentTimeMillis();
            try {
               req = prepareRequest(impl, setupRequest, space,null);
               aContext.logFormatted(2, "MSG_TEST_SETUP", req.toString());
               // The start time is reset after request building and logging, so setupTime measures
               // only the issue call.
               setuptime = System.currentTimeMillis();
               impl.issueRequest(req);
               setuptime = System.currentTimeMillis() - setuptime;
               it.appendPath("setup", "@setupTime", setuptime+"");
            }
            catch (Exception t) {
               String reqToString;
               if (req == null)
                  reqToString = "??";
               else
                  reqToString = req.toString();
               aContext.logFormatted(1, "EX_TEST_SETUP", reqToString, t.toString());
               resultMessage = "setupException";
            }
         }
         if (!resultMessage.equals("setupException")) {
            // A single-test run issues the request with no try block and no asserts. Any exception
            // therefore escapes the whole source call, instead of being recorded as a status.
            if (index == testCounter) {
               List<Element> testNodes = test.getNodes("request");
               Element testRequest = testNodes.get(0);
               req = prepareRequest(impl, testRequest, space,null);
               time = System.currentTimeMillis();
               result = impl.issueRequestForResponse(req);
            }
            else {
               req = null;
               try {
                  time = System.currentTimeMillis();
                  // testRun is counted before the request is built, so a test whose request throws
                  // still counts as run. This matches the arithmetic for testSuccess at the end.
                  testRun++;

                  List<Element> testNodes = test.getNodes("request");
                  Element testRequest = testNodes.get(0);
                  req = prepareRequest(impl, testRequest, space,null);
                  // The time is reset after prepareRequest, so requestTime and the maxTime and
                  // minTime asserts measure only the issue call.
                  time = System.currentTimeMillis();
                  result = impl.issueRequestForResponse(req);
                  time = System.currentTimeMillis() - time;
                  it.appendPath("request", "@requestTime", time+"");
                  testExecutionTime = testExecutionTime+time;
                  resultMessage = "success";
                  String msg = null;
                  // The log line uses the test's name attribute when one is present, and otherwise
                  // the identifier of the request that was issued.
                  if (it.isTrue("@name"))
                     msg = it.getText("@name",false);
                  else
                     msg = req.getIdentifier().toString();

                  aContext.logFormatted(2, "MSG_TEST_COMPLETE", msg, resultMessage, time);

                  try {
                     // req is cleared so that the assert-failure log shows "??" unless an assert
                     // request was built before the failure.
                     req = null;
                     IXDAIterator it2 = it.iterator("assert/*");
                     boolean assertResult = false;
                     boolean hasAsserts = false;
                     boolean hasAssertFailures = false;
                     String assertExpected = null;
                     String assertReceived = null;
		               // Each child element of assert is one check, and its element name picks the
		               // check. Any exception here leaves this loop, so the remaining asserts do
		               // not run and the test becomes assertionException.
		               while (it2.hasNext()) {
                        it2.next();
                        hasAsserts = true;
                        long asserttime = System.currentTimeMillis();
                        String type = it2.eval("name()");
                        Boolean ba = null;
                        // A child element inside an assert means the expected value is a literal,
                        // so the check must be a custom assertDefinition. Text content selects one
                        // of the built-in checks below, with a custom definition as the fallback.
                        Node literalRoot = XMLUtils.getFirstChildElement(it2.getRoot());
                        Object assertValue = null;
                        if (literalRoot == null) {
                           assertValue = it2.getText(".",true);
                           String value = (String) assertValue;
                           if (type.equals("uri")) {
                              // The assert text is the identifier of an endpoint. It is handed the
                              // result representation as its result argument and must answer with
                              // a Boolean.
                              INKFRequest areq = impl.createRequest(value);
                              areq.addArgumentByValue("result", result.getRepresentation());
                              areq.setRepresentationClass(Boolean.class);
                              ba = (Boolean) impl.issueRequest(areq);
                              assertResult = ba.booleanValue();
                           } else if (type.equals("maxTime")) {
                              // time holds the main request's duration in milliseconds. For
                              // example, maxTime 200 with a 150 ms request passes, and on a
                              // failure both numbers are recorded.
                              assertResult = time <= Long.parseLong(value);
                              if (!assertResult) {
                                 assertExpected = value;
                                 assertReceived = Long.toString(time);
                              }
                           } else if (type.equals("minTime")) {
                              assertResult = time >= Long.parseLong(value);
                              if (!assertResult) {
                                 assertExpected = value;
                                 assertReceived = Long.toString(time);
                              }
                           } else if (type.equals("class")) {
                              // The class is loaded through the space under test, so test-local
                              // types can be named. An unknown name throws, which makes the test
                              // an assertionException.
                              Class c = getClassFromSpace(value, space);
                              assertResult = c.isInstance(result.getRepresentation());
                              if (!assertResult) {
                                 assertExpected = value;
                                 assertReceived = result.getRepresentation().getClass().getName();
                              }
                           } else if (type.equals("mimetype")) {
                              String mimetype = result.getMimeType();
                              assertResult = value.equals(mimetype);
                              if (!assertResult) {
                                 assertExpected = value;
                                 assertReceived = mimetype;
                              }
                           } else if (type.equals("expired")) {
                              assertResult = result.isExpired();
                           } else if (type.equals("notExpired")) {
                              assertResult = !result.isExpired();
                           } else if (type.equals("true")) {
                              // The representation must be a Boolean. Anything else throws
                              // ClassCastException, and the catch below records that as
                              // assertionException.
                              assertResult = ((Boolean) result.getRepresentation()).booleanValue();
                           } else if (type.equals("false")) {
                              assertResult = !((Boolean) result.getRepresentation()).booleanValue();
                           } else if (type.equals("null")) {
                              assertResult = (result.getRepresentation() == null);
                           } else if (type.equals("notNull")) {
                              assertResult = (result.getRepresentation() != null);
                           } else if (type.equals("stringEquals")) {
                              Object rep = result.getRepresentation();
                              if (rep == null) throw new Exception("Representation is null cannot assert stringEquals");
                              assertResult = (rep.toString().equals(value));
                              if (!assertResult) {
                                 assertExpected = value;
                                 assertReceived = rep.toString();
                              }
                           } else if (type.equals("int")) {
                              Object rep = result.getRepresentation();
                              if (rep == null) throw new Exception("Representation is null cannot assert int");
                              // The expected text is parsed to the same numeric type as the
                              // representation. For example, "42" against Long 42 compares 42L
                              // with 42L and passes. Any other representation type throws.
                              if (rep instanceof Integer) {
                                 Integer r = (Integer) rep;
                                 assertResult = (Integer.parseInt(value) == r.intValue());
                                 if (!assertResult) {
                                    assertExpected = value;
                                    assertReceived = Integer.toString(r.intValue());
                                 }
                              } else if (rep instanceof Long) {
                                 Long r = (Long) rep;
                                 assertResult = (Long.parseLong(value) == r.longValue());
                                 if (!assertResult) {
                                    assertExpected = value;
                                    assertReceived = Long.toString(r.longValue());
                                 }
                              } else if (rep instanceof BigInteger) {
                                 BigInteger r = (BigInteger) rep;
                                 assertResult = new BigInteger(value).equals(r);
                                 if (!assertResult) {
                                    assertExpected = value;
                                    assertReceived = r.toString();
                                 }
                              } else {
                                 throw new Exception("Representation is not int, long or BigInteger so cannot assert int");
                              }
                           } else if (type.equals("float")) {
                              Object rep = result.getRepresentation();
                              if (rep == null) throw new Exception("Representation is null cannot assert float");
                              // The comparison is exact, after the text is parsed as the
                              // representation's type. For example, "0.1" against Double 0.1
                              // passes, but "0.1" against a value computed as 0.1 plus a rounding
                              // error fails.
                              if (rep instanceof Float) {
                                 Float r = (Float) rep;
                                 assertResult = (Float.parseFloat(value) == r.floatValue());
                                 if (!assertResult) {
                                    assertExpected = value;
                                    assertReceived = Float.toString(r.floatValue());
                                 }
                              } else if (rep instanceof Double) {
                                 Double r = (Double) rep;
                                 assertResult = (Double.parseDouble(value) == r.doubleValue());
                                 if (!assertResult) {
                                    assertExpected = value;
                                    assertReceived = Double.toString(r.doubleValue());
                                 }
                              } else {
                                 throw new Exception("Representation is not float or double so cannot assert float");
                              }

                           } else if (type.equals("regex")) {
                              Object rep = result.getRepresentation();
                              if (rep == null) throw new Exception("Representation is null cannot assert regex");
                              String reps = rep.toString();
                              // DOTALL and MULTILINE apply, and matches() needs the whole string
                              // to match the pattern. Only the received text is recorded on
                              // failure, since the expected text is the pattern already in the
                              // test.
                              Pattern p = Pattern.compile(value, Pattern.DOTALL | Pattern.MULTILINE );
                              assertResult = p.matcher(reps).matches();
                              if (!assertResult) {
                                 assertReceived = reps;
                              }

                           } else if (type.equals("minTotalCost")) {
                              // Costs are read from the kernel response's internal meta through
                              // getInternalResponseMeta, so the result must be an
                              // NKFResponseReadOnlyImpl.
                              assertResult = getInternalResponseMeta(result).getTotalCost() >= Integer.parseInt(value);
                              if (!assertResult) {
                                 assertExpected = value;
                                 assertReceived = Integer.toString(getInternalResponseMeta(result).getTotalCost());
                              }
                           } else if (type.equals("maxTotalCost")) {
                              assertResult = (getInternalResponseMeta(result).getTotalCost()) <= Integer.parseInt(value);
                              if (!assertResult) {
                                 assertExpected = value;
                                 assertReceived = Integer.toString(getInternalResponseMeta(result).getTotalCost());
                              }
                           } else if (type.equals("minLocalCost")) {
                              assertResult = (getInternalResponseMeta(result).getLocalCost()) >= Integer.parseInt(value);
                              if (!assertResult) {
                                 assertExpected = value;
                                 assertReceived = Integer.toString(getInternalResponseMeta(result).getLocalCost());
                              }
                           } else if (type.equals("maxLocalCost")) {
                              assertResult = (getInternalResponseMeta(result).getLocalCost()) <= Integer.parseInt(value);
                              if (!assertResult) {
                                 assertExpected = value;
                                 assertReceived = Integer.toString(getInternalResponseMeta(result).getLocalCost());
                              }
                           } else if (type.equals("headerExists")) {
                              String classname= "java.lang.Object";
                              String name;
                              // The value is either "name" or "name,class". When there is no
                              // comma, or the comma comes first, the whole value is the header
                              // name and any header object is accepted. For example,
                              // "x,java.lang.String" needs header x to hold a String.
                              if (value.indexOf(",")>0) {
                                 String[] split = value.split(",");
                                 name = split[0];
                                 classname = split[1];
                              } else {
                                 name = value;
                              }
                              if (result.hasHeader(name)) {
                                 Object header = result.getHeader(name);
                                 Class c = getClassFromSpace(classname, space);
                                 assertResult = c.isInstance(header);
                                 if (!assertResult) {
                                    assertExpected = classname;
                                    assertReceived = header.getClass().getName();
                                 }
                              } else
                                 assertResult = false;
                           } else if (type.equals("scope")) {
                              // The scope depth resolved is the request's scope depth minus the
                              // unresolved scope from the response meta. For example, a depth of 3
                              // with 1 unresolved gives 2.
                              NKFResponseReadOnlyImpl resp = (NKFResponseReadOnlyImpl) result;
                              int depth = resp.getKernelResponse().getRequest().getRequestScope().getDepth();
                              int scope = depth - getInternalResponseMeta(result).getUnresolvedScope();
                              assertResult = (scope == Integer.parseInt(value));
                              if (!assertResult) {
                                 assertExpected = value;
                                 assertReceived = Integer.toString(scope);
                              }
                              if (aContext.shouldLog(3))
                                 aContext.logFormatted(3, "MSG_ASSERT_SCOPE", scope, value);
                           } else {
                              // Any other element name must match an assertDefinition name
                              // anywhere in the test list. The name is put straight into the XPath
                              // predicate.
                              IXDAIterator xdai = tl.iterator("/descendant::assertDefinition[@name='"+type+"']");
                              if (!xdai.hasNext()) {
                                 aContext.logFormatted(1, "EX_ASSERT_UNKNOWN", type);
                                 throw new Exception("Unknown assert: "+type);
                              }
                              xdai.next();
                              Element assertNode = (Element) xdai.getRoot();
                              // The custom assert request gets the assert text both as a tagRef
                              // reference and as a tagValue value, plus the result representation
                              // and the full response.
                              RequestBuilder.Arguments args = new RequestBuilder.Arguments();
                              args.addArgument("arg:test:tagRef", value);
                              args.addArgumentByValue("arg:test:tagValue",value);
                              args.addArgumentByValue("arg:test:result", result.getRepresentation());
                              args.addArgumentByValue("arg:test:response", result);
                              req = prepareRequest(impl, assertNode, space, args);
                              req.setRepresentationClass(Boolean.class);
                              assertResult = (Boolean) impl.issueRequest(req);
                              if (!assertResult)
                              {
                                 try {
                                    // On failure, the callback space may hold details left by the
                                    // assert. Each of Expected and Received is checked with
                                    // EXISTS, read as a String, then deleted, so a later assert
                                    // does not see stale values. Any error in this lookup is
                                    // ignored, and the assert stays failed without details.
                                    IRequestScopeLevel scope = RequestScopeLevelImpl.createRootScopeLevel(mCallbackSpace);
                                    req = impl.createRequest("active:assert/Expected");
                                    req.setRequestScope(scope);
                                    req.setVerb(IRequest.VERB_EXISTS);
                                    if ((Boolean)impl.issueRequest(req)) {
                                       req = impl.createRequest("active:assert/Expected");
                                       req.setRequestScope(scope);
                                       req.setRepresentationClass(String.class);
                                       assertExpected = (String) impl.issueRequest(req);
                                       req = impl.createRequest("active:assert/Expected");
                                       req.setRequestScope(scope);
                                       req.setVerb(IRequest.VERB_DELETE);
                                       impl.issueRequest(req);
                                    }
                                    req = impl.createRequest("active:assert/Received");
                                    req.setRequestScope(scope);
                                    req.setVerb(IRequest.VERB_EXISTS);
                                    if ((Boolean)impl.issueRequest(req)) {
                                       req = impl.createRequest("active:assert/Received");
                                       req.setRequestScope(scope);
                                       req.setRepresentationClass(String.class);
                                       assertReceived = (String) impl.issueRequest(req);
                                       req = impl.createRequest("active:assert/Received");
                                       req.setRequestScope(scope);
                                       req.setVerb(IRequest.VERB_DELETE);
                                       impl.issueRequest(req);
                                    }
                                 }
                                 catch (Exception e) {}
                              }
                           }
                        } else {
                           // The literal element is copied into a new document of its own before
                           // RequestBuilder.parseLiteral turns it into a value, using the space's
                           // class loader. Its first result is the value passed to the assert.
                           Document d = XMLUtils.newDocument();
                           Node n = d.importNode(literalRoot,true);
                           d.appendChild(n);
                           Object [] literal = RequestBuilder.parseLiteral(n, space.getClassLoader(), aContext);
                           assertValue = literal[0];
                           IXDAIterator xdai = tl.iterator("/descendant::assertDefinition[@name='"+type+"']");
                           if (!xdai.hasNext()) {
                              aContext.logFormatted(1, "EX_ASSERT_UNKNOWN", type);
                              throw new Exception("Unknown assert: "+type);
                           }
                           xdai.next();
                           Element assertNode = (Element) xdai.getRoot();
                           // Unlike the text branch, no tagRef is passed here, because the literal
                           // has no identifier.
                           RequestBuilder.Arguments args = new RequestBuilder.Arguments();
                           args.addArgumentByValue("arg:test:tagValue",literal[0]);
                           args.addArgumentByValue("arg:test:result", result.getRepresentation());
                           args.addArgumentByValue("arg:test:response", result);
                           req = prepareRequest(impl, assertNode, space, args);
                           req.setRepresentationClass(Boolean.class);
                           assertResult = (Boolean) impl.issueRequest(req);
                           if (!assertResult)
                           {
                              try {
                                 IRequestScopeLevel scope = RequestScopeLevelImpl.createRootScopeLevel(mCallbackSpace);
                                 req = impl.createRequest("active:assert/Expected");
                                 req.setRequestScope(scope);
                                 req.setVerb(IRequest.VERB_EXISTS);
                                 if ((Boolean)impl.issueRequest(req)) {
                                    req = impl.createRequest("active:assert/Expected");
                                    req.setRequestScope(scope);
                                    req.setRepresentationClass(String.class);
                                    assertExpected = (String) aContext.issueRequest(req);
                                    req = impl.createRequest("active:assert/Expected");
                                    req.setRequestScope(scope);
                                    req.setVerb(IRequest.VERB_DELETE);
                                    impl.issueRequest(req);
                                 }
                                 req = impl.createRequest("active:assert/Received");
                                 req.setRequestScope(scope);
                                 req.setVerb(IRequest.VERB_EXISTS);
                                 if ((Boolean)impl.issueRequest(req)) {
                                    req = impl.createRequest("active:assert/Received");
                                    req.setRequestScope(scope);
                                    req.setRepresentationClass(String.class);
                                    assertReceived = (String) impl.issueRequest(req);
                                    req = impl.createRequest("active:assert/Received");
                                    req.setRequestScope(scope);
                                    req.setVerb(IRequest.VERB_DELETE);
                                    impl.issueRequest(req);
                                 }
                              }
                              catch (Exception e) {

                              }
                           }
                        }
                        // The flag only ever moves from false to true, so a single failed assert
                        // marks the test. The test counts once as assertionFailure, however many
                        // asserts fail.
                        hasAssertFailures |= !assertResult;
                        asserttime = System.currentTimeMillis() - asserttime;
                        // Status and timing go on the assert element itself. Expected and received
                        // values are written only when set, and are then cleared so they cannot
                        // carry over to the next assert.
                        it2.appendPath(".", "@assertStatus", assertResult?"true":"false");
                        it2.appendPath(".", "@assertTime", asserttime+"");
                        if (assertExpected != null) {
                           it2.appendPath(".","@assertExpected",assertExpected);
                           assertExpected = null;
                        }
                        if (assertReceived != null) {
                           it2.appendPath(".","@assertReceived", assertReceived);
                           assertReceived = null;
                        }
                        String assertMessage = assertResult ? "success" : "failed";
                        if (assertResult)
                           aContext.logFormatted(2, "MSG_ASSERT_COMPLETE", type, assertValue, assertMessage);
                        else
                           aContext.logFormatted(1, "MSG_ASSERT_FAILED",  type, assertValue, assertMessage);
                     }
                     if (hasAsserts && hasAssertFailures) {
                        testFailedAssert++;
                        resultMessage = "assertionFailure";
                     }
                  }
                  catch (Throwable t) {
                     if (!(t instanceof ThreadDeath)) {

                        String reqToString;
                        if (req == null)
                           reqToString = "??";
                        else
                           reqToString = req.toString();
                        aContext.logFormatted(1, "EX_ASSERT", reqToString, t.toString());
                        if (aContext.shouldLog(3)) {
                           StringWriter sw = new StringWriter();
                           t.printStackTrace(new PrintWriter(sw));
                           aContext.logFormatted(3, "EX_ASSERT", reqToString, sw.toString());
                        }
                        resultMessage = "assertionException";
                        testFailedAssert++;
                     }
                  }
               }
               catch (Throwable t) {
                  if (!(t instanceof ThreadDeath)) {

                     String reqToString;
                     if (req == null)
                        reqToString = "??";
                     else
                        reqToString = req.toString();
                     Thread.currentThread().setContextClassLoader(testEngineClassLoader);
                     // This covers the time from the request start up to the failure, and is used
                     // for requestTime below.
                     time = System.currentTimeMillis() - time;
                     // An exception counts as a pass only when the test declares assert/exception
                     // or assert/exceptionMessage. Each such element is checked in turn and the
                     // last one sets the status, which is counted once. An empty element accepts
                     // any exception.
                     IXDAIterator it2 = it.iterator("assert/exception | assert/exceptionMessage");
                     if (it2.hasNext()) {
                        while (it2.hasNext()) {
                           it2.next();
                           if (it2.isTrue("./text()")) {
                              String value = it2.getText(".",true);
                              String name = it2.eval("name()");
                              // A value given for exception is compared with the deepest id of the
                              // NKFException, and one for exceptionMessage with the deepest
                              // message. If the throwable is not an NKFException, a given value
                              // never matches.
                              if (t instanceof NKFException) {
                                 String id;
                                 if (name.equals("exception"))
                                    id = ((NKFException) t).getDeepestId();
                                 else
                                    id = ((NKFException) t).getDeepestMessage();
                                 if (value.equals(id))
                                 {
                                    resultMessage = "success";
                                    aContext.logFormatted(2, "MSG_TEST_COMPLETE", reqToString, resultMessage, "N/A");
                                 } else {
                                    resultMessage = "exception";
                                    aContext.logFormatted(1, "EX_TEST", reqToString, t.toString());
                                 }
                              } else {
                                 resultMessage = "exception";
                                 aContext.logFormatted(1, "EX_TEST", reqToString, t.toString());
                                 if (aContext.shouldLog(3)) {
                                    StringWriter sw = new StringWriter();
                                    t.printStackTrace(new PrintWriter(sw));
                                    aContext.logFormatted(3, "EX_TEST", reqToString,  sw.toString());
                                 }
                              }
                           } else {
                              resultMessage = "success";
                              aContext.logFormatted(2, "MSG_TEST_COMPLETE", reqToString, resultMessage, "N/A");
                           }
                        }
                        if (resultMessage.equals("exception")) testFailedException++;
                     } else {
                        // With no expected-exception declaration, any failure of the main request
                        // is counted and logged as an exception, with a full stack trace when log
                        // level 3 is on.
                        testFailedException++;
                        resultMessage = "exception";
                        aContext.logFormatted(1, "EX_TEST", reqToString, t.toString());
                        if (aContext.shouldLog(3)) {
                           StringWriter sw = new StringWriter();
                           t.printStackTrace(new PrintWriter(sw));
                           aContext.logFormatted(3, "EX_TEST", reqToString, sw.toString());
                        }
                     }
                     // requestTime is added only when it is not already present, so an earlier
                     // recorded time is not duplicated.
                     if (!it.isTrue("request/@requestTime")) it.appendPath("request", "@requestTime", time+"");

                  }
               }
            }

            // Teardown runs whenever setup did not fail, even after the request or an assert
            // failed. Only the first teardown element is used.
            List<Element> teardownNodes = test.getNodes("teardown");
            if (teardownNodes.size()>0) {
               Element teardownRequest = teardownNodes.get(0);
               long teardowntime = System.currentTimeMillis();
               try {
                  req = prepareRequest(impl, teardownRequest, space,null);
                  teardowntime = System.currentTimeMillis();
                  impl.issueRequest(req);
                  teardowntime = System.currentTimeMillis() - teardowntime;
                  it.appendPath("teardown", "@teardownTime", teardowntime+"");
                  impl.logFormatted(2, "MSG_TEST_TEARDOWN", req.toString());
               }
               catch (Exception t) {
                  String reqToString;
                  if (req == null)
                     reqToString = "??";
                  else
                     reqToString = req.toString();
                  aContext.logFormatted(1, "EX_TEST_TEARDOWN", reqToString, t.toString());
                  // A teardown failure replaces the status already set, but leaves the counters as
                  // they are. A test can therefore be counted as a success while its status says
                  // teardownException.
                  resultMessage = "teardownException";
               }
            }
         }
         // The status is one of skipped, success, setupException, assertionFailure,
         // assertionException, exception or teardownException.
         it.appendPath(".", "@testStatus", resultMessage);
         if (index  > 0) {
            return result;
         }
      }
      aContext.getKernelContext().getKernel().getRepresentationCache().clear();
      // testSuccess is derived as run minus both failure counts. For example, 10 run with 2
      // exceptions and 1 assert failure gives 7.
      tl.setText(TESTLIST_RESULTS_HEADER+"/testTotal",testCounter+"");
      tl.setText(TESTLIST_RESULTS_HEADER+"/testRun",testRun+"");
      tl.setText(TESTLIST_RESULTS_HEADER+"/testSuccess",testRun-testFailedException-testFailedAssert+"");
      tl.setText(TESTLIST_RESULTS_HEADER+"/testFailException",testFailedException+"");
      tl.setText(TESTLIST_RESULTS_HEADER+"/testFailAssert",testFailedAssert+"");
      tl.setText(TESTLIST_RESULTS_HEADER+"/testExecutionTime",testExecutionTime+"");
      return tl;
   }

   /**
    * Builds a request from a test XML element. The scope chain has the callback space at its root
    * and the test space above it, so identifiers resolve in the test space first. The scope is
    * also set on the context's kernel context, and RequestBuilder binds the given extra arguments.
    */
   private INKFRequest prepareRequest(INKFRequestContext aContext, Element aRequest, ISpaceWithIdentity aSpace, RequestBuilder.Arguments aValues) throws Exception {
      IRequestScopeLevel scope = RequestScopeLevelImpl.createRootScopeLevel(mCallbackSpace);
      scope = RequestScopeLevelImpl.createScopeLevel(aSpace, scope, false);
      aContext.getKernelContext().setRequestScope(scope);
      RequestBuilder rb = new RequestBuilder(aRequest, aContext.getKernelContext().getKernel().getLogger());
      ClassLoader cl = aSpace.getClassLoader();
      // Spaces without a class loader fall back to the thread's context class loader, and
      // getClassFromSpace uses the same rule.
      if (cl == null) cl = Thread.currentThread().getContextClassLoader();
      INKFRequest req = rb.buildRequest(aContext, aValues, cl);
      req.setRequestScope(scope);
      return req;
   }

   private Class getClassFromSpace(String classname, ISpaceWithIdentity space) throws Exception {
      ClassLoader cl = space.getClassLoader();
      if (cl == null) cl = Thread.currentThread().getContextClassLoader();
      return cl.loadClass(classname);
   }
   /**
    * Reaches the kernel-level response meta, which holds the cost and scope figures. Any response
    * that is not an NKFResponseReadOnlyImpl throws ClassCastException, and the assert catch
    * records that as assertionException.
    */
   private IInternalResponseMeta getInternalResponseMeta(INKFResponseReadOnly response) {
      NKFResponseReadOnlyImpl resp = (NKFResponseReadOnlyImpl) response;
      return (IInternalResponseMeta) resp.getKernelResponse().getMeta();
   }
}
