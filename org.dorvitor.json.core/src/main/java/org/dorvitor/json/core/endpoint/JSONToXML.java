/*
 * Serialises a JSONObject, read from the operand argument, into XML text and returns it as a
 * String response. The constructor declares the argument type and String representation that
 * onSource uses, and the response is labelled as XML.
 */
package org.dorvitor.json.core.endpoint;

import org.json.JSONObject;
import org.json.XML;
import org.dorvitor.layer0.meta.impl.SourcedArgumentMetaImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class JSONToXML extends StandardAccessorImpl {
    public JSONToXML() {
        this.declareThreadSafe();
        this.declareArgument(new SourcedArgumentMetaImpl("operand", "input JSON Object", null, new Class[]{JSONObject.class}));
        this.declareSourceRepresentation(String.class);
    }

    public void onSource(INKFRequestContext context) throws Exception {
        JSONObject jo = context.source("arg:operand", JSONObject.class);
        // No root element or XML declaration is added, so an object with several top-level keys
        // yields several sibling elements.
        String jx = XML.toString(jo);
        INKFResponse resp = context.createResponseFrom(jx);
        // Without this MIME type the String response would carry no XML label for callers.
        resp.setMimeType("text/xml");
    }
}
