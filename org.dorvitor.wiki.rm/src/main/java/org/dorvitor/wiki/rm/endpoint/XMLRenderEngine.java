/*
 * Renders XML: XHTML types transform the operand with xmlverbatim.xsl through active:xsltc. Others
 * wrap it in a CDATA programlisting, escaping "]]>" with JavaRenderEngine's constants.
 */
package org.dorvitor.wiki.rm.endpoint;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class XMLRenderEngine extends StandardAccessorImpl{

	public XMLRenderEngine(){
		declareThreadSafe();
	}	
	@Override
	public void onSource(INKFRequestContext aContext) throws Exception {
		final String type = aContext.getThisRequest().getArgumentValue("activeType");
		Object result = null;
		if(type.endsWith("XHTML")){
			final INKFRequest req = aContext.createRequest("active:xsltc");
			// Passes the operand as the reference "arg:operand", so the XSLT request sources it
			// itself rather than this endpoint reading it.
			req.addArgument("operand","arg:operand");
			req.addArgument("operator","res:/org/dorvitor/wiki/rm/endpoint/xmlverbatim.xsl");
			// Asking for a String keeps both branches returning text to createResponseFrom.
			req.setRepresentationClass(String.class);
			result = aContext.issueRequest(req);
		}else{
			final String opd = aContext.source("arg:operand", String.class);
			result = "<programlisting><![CDATA["+opd.replaceAll(JavaRenderEngine.ESCAPE_CDATA_IN_CDATA_FROM, JavaRenderEngine.ESCAPE_CDATA_IN_CDATA_TO)+"]]></programlisting>";				
		}
		aContext.createResponseFrom(result);
	} 
}
