package org.dorvitor.wiki.rm.endpoint;

import java.util.LinkedList;

import name.fraser.neil.plaintext.diff_match_patch;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class DiffEndpoint extends StandardAccessorImpl {
	public DiffEndpoint() {
		//we are completely thread safe.
		this.declareThreadSafe();
	}

	@Override
	public void onSource(INKFRequestContext aContext) throws Exception {
		final String wikiURI = aContext.getThisRequest().getArgumentValue("operand");		// get the given URI e.g. wikiRead:resource
		final String v1 = aContext.getThisRequest().getArgumentValue("v1").substring(2);	// get version ID and strip its two-character prefix, since we'll build a new URI anyway
		final String v2 = aContext.getThisRequest().getArgumentValue("v2").substring(2);	// get version ID and strip its two-character prefix, since we'll build a new URI anyway
		final String v1r = aContext.source(wikiURI+"."+v1, String.class);
		final String v2r = aContext.source(wikiURI+"."+v2, String.class);
		final diff_match_patch dmp = new diff_match_patch();
		LinkedList<diff_match_patch.Diff> diffs = dmp.diff_main(v1r, v2r, true);
		dmp.diff_cleanupSemantic(diffs);
		
		final StringBuilder b = new StringBuilder(1024);
		b.append("<div>");
		b.append(dmp.diff_prettyHtml(diffs));
		b.append("</div>");
		
		final INKFResponse resp = aContext.createResponseFrom(b.toString());
		resp.setMimeType("text/html");
	}
}
