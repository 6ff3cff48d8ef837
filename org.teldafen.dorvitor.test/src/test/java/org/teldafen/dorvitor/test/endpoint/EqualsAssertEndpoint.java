package org.teldafen.dorvitor.test.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/** A test list's assert: whether result reads as tagValue ("true" when none); on a miss both go to the callback space. */
public class EqualsAssertEndpoint extends StandardAccessorImpl {
   public void onSource(INKFRequestContext aContext) throws Exception {
      String expected = aContext.getThisRequest().argumentExists("tagValue") ? aContext.source("arg:tagValue", Object.class).toString() : "true";
      String received = aContext.source("arg:result", Object.class).toString();
      if (!expected.equals(received)) {
         aContext.sink("active:assert/Expected", expected);
         aContext.sink("active:assert/Received", received);
      }
      aContext.createResponseFrom(expected.equals(received));
   }
}
