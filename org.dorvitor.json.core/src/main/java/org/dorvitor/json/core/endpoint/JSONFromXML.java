/*
 * Converts an XML document, read as a String from the operand argument, into a JSONObject that
 * becomes the response; onSource depends on the argument and representation declared in the
 * constructor.
 */
package org.dorvitor.json.core.endpoint;

import org.json.JSONObject;
import org.json.XML;
import org.dorvitor.layer0.meta.impl.SourcedArgumentMetaImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class JSONFromXML extends StandardAccessorImpl {
    public JSONFromXML() {
        this.declareThreadSafe();
        this.declareArgument(new SourcedArgumentMetaImpl("operand", "input XML document", null, new Class[]{String.class}));
        this.declareSourceRepresentation(JSONObject.class);
    }

    public void onSource(INKFRequestContext context) throws Exception {
        String opd = context.source("arg:operand", String.class);
        // org.json turns element names into keys, and repeated sibling elements become a
        // JSONArray.
        JSONObject jo = XML.toJSONObject(opd);
        context.createResponseFrom(jo);
    }
}
