/*
 * Finds the space named by the space argument at exactly the version in the version argument,
 * throwing EX_TEST_NO_SPACE when there is none. It then issues the identifier in the tests
 * argument with that space as the innermost scope level above the caller's scope. The result is
 * asked for as a DOM Document and wrapped in a TestEnginePreBuiltTestList.
 */
package org.teldafen.dorvitor.test.endpoint;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.impl.Version;
import org.teldafen.dorvitor.test.representation.TestEnginePreBuiltTestList;
import org.w3c.dom.Document;

/**
 * Serves active:testList: the test list named by the tests argument, sourced from the space of the
 * given id and version.
 */
public class TestListEndpoint extends StandardAccessorImpl {
   public TestListEndpoint() {
      declareThreadSafe();
   }

   public void onSource(INKFRequestContext aContext) throws Exception {
      String spaceArg = aContext.getThisRequest().getArgumentValue("space");
      // The same version is passed as both the lower and the upper bound, so only that exact
      // version matches.
      Version version = new Version(aContext.getThisRequest().getArgumentValue("version"));
      ISpaceWithIdentity space = aContext.getKernelContext().getKernel().getSpace(new SimpleIdentifierImpl(spaceArg), version, version);
      if (space == null) {
         throw new NKFException("EX_TEST_NO_SPACE", "No space " + spaceArg + " at version " + version, null);
      }
      INKFRequest req = aContext.createRequest(aContext.getThisRequest().getArgumentValue("tests"));
      // Resolving inside the tested space lets an identifier such as res:/tests.xml find that
      // space's own resource, with the caller's scope as the parent.
      req.setRequestScope(RequestScopeLevelImpl.createScopeLevel(space, aContext.getKernelContext().getRequestScope(), false));
      // Asking for a Document is what makes the cast on the next line hold.
      req.setRepresentationClass(Document.class);
      aContext.createResponseFrom(new TestEnginePreBuiltTestList((Document) aContext.issueRequest(req)));
   }
}
