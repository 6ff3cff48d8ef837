/*
 * Renders Java source from the operand: XHTML types go through Java2XHTML, and all others become a
 * DocBook programlisting in CDATA.
 */
package org.dorvitor.wiki.rm.endpoint;

import java.io.StringReader;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class JavaRenderEngine extends StandardAccessorImpl{
	/**
	 * This regex/replacement pair turns each "]]>" into "]]]]><![CDATA[>", closing the CDATA
	 * section after "]]" and reopening it for ">". For example, "a]]>b" yields
	 * "a]]]]><![CDATA[>b".
	 */
	public static final String ESCAPE_CDATA_IN_CDATA_FROM="\\]\\]>";
	public static final String ESCAPE_CDATA_IN_CDATA_TO="\\]\\]\\]\\]><!\\[CDATA\\[>";

	public JavaRenderEngine(){
		declareThreadSafe();
	}

	@Override
	public void onSource(INKFRequestContext aContext) throws Exception {
		final String type = aContext.getThisRequest().getArgumentValue("activeType");
		final String opd = aContext.source("arg:operand", String.class);
		if(type.endsWith("XHTML")){
			aContext.createResponseFrom(Java2XHTML.convert(new StringReader(opd)));
		}else{
			aContext.createResponseFrom("<programlisting><![CDATA["+opd.replaceAll(ESCAPE_CDATA_IN_CDATA_FROM, ESCAPE_CDATA_IN_CDATA_TO)+"]]></programlisting>");
		}
	}
}
