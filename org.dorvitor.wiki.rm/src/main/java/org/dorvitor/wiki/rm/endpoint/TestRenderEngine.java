/*
 * Fixed-output render engine: XHTML types get a constant div holding sample java, xml, image and
 * literal blocks, and the operand is never read. Other types wrap the operand in an escaped CDATA
 * programlisting, as JavaRenderEngine does.
 */
package org.dorvitor.wiki.rm.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class TestRenderEngine extends StandardAccessorImpl {

	public TestRenderEngine() {
		declareThreadSafe();
	}

	@Override
	public void onSource(INKFRequestContext aContext) throws Exception {
		final String type = aContext.getThisRequest().getArgumentValue("activeType");
		Object result = null;
		if(type.endsWith("XHTML")){  //HTML is named XHTML
			result = "<div>{java}public void main(){ hello; } {/java}{xml}<a>b</a>{/xml}{image}test.png{/image}{literal}'''fooo'''{/literal}</div>";
		}else{
			final String opd = aContext.source("arg:operand", String.class);
			result = "<programlisting><![CDATA["+opd.replaceAll(JavaRenderEngine.ESCAPE_CDATA_IN_CDATA_FROM, JavaRenderEngine.ESCAPE_CDATA_IN_CDATA_TO)+"]]></programlisting>";			
		}
		aContext.createResponseFrom(result);
	}

}
