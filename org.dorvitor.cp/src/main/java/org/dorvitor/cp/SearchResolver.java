/*
 * Answers each source request with its documentID argument, unchanged, as the response
 * representation.
 */
package org.dorvitor.cp;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class SearchResolver extends StandardAccessorImpl {

    public void onSource(INKFRequestContext aContext) throws Exception {        
        String documentID = aContext.getThisRequest().getArgumentValue("documentID");
        aContext.createResponseFrom(documentID);
    }

}
