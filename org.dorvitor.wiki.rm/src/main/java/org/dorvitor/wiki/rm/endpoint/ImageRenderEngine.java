/*
 * Renders an image operand for the active output type: types ending in "XHTML" get HTML markup,
 * all others get a DocBook mediaobject. The operand counts as inline SVG when it contains the SVG
 * namespace string, and otherwise as an image file reference. In the XHTML case, inline SVG
 * becomes a placeholder div, keyed by the index argument, plus two scripts that fill it.
 */
package org.dorvitor.wiki.rm.endpoint;

import java.net.URI;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class ImageRenderEngine extends StandardAccessorImpl {
	public static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";
	
	public ImageRenderEngine(){
		declareThreadSafe();
	}
	
	@Override
	public void onSource(INKFRequestContext aContext) throws Exception {
		final String type = aContext.getThisRequest().getArgumentValue("activeType");
		final String base = (String)aContext.source("arg:base");
		String opd = aContext.source("arg:operand", String.class);
		// Drops carriage returns, form feeds and newlines, so the operand fits inside the
		// single-line JavaScript string literals built below.
		opd = opd.replaceAll("[\\r\\f\n]", "");
		// Strips a two-character prefix before parsing, so "i:1" gives 1. A non-numeric remainder
		// throws NumberFormatException.
		final int idx = Integer.parseInt(aContext.getThisRequest().getArgumentValue("index").substring(2));
		// This is a plain substring test, so any operand that mentions the namespace is handled as
		// SVG.
		final boolean svg = opd.contains(SVG_NAMESPACE);
		Object result=null;
		if(type.endsWith("XHTML")){
			if(svg){
				URI opduri = URI.create(aContext.getThisRequest().getArgumentValue("entry"));
				final URI baseuri = URI.create("res:/wiki/");
				// Turns an entry such as res:/wiki/svgs/a.svg into svgs/a.svg. An entry outside
				// that base comes back unchanged.
				opduri = baseuri.relativize(opduri);
				
				final StringBuilder sb = new StringBuilder(256);
				// Quotes are backslash-escaped before XML escaping, so the SVG can sit inside the
				// double-quoted img literal below.
				opd = opd.replaceAll("\"", "\\\\\"");
				opd = XMLUtils.escape(opd);
				/*
				 * the SVG is inserted via Javascript:
				 * <div id="image?idx" />
				 * <script type="text/javascript>
				 * var img="<img/>"
				 * var div = document.getElementById("image?idx")
				 * div.innerHTML = img; 
				 * </script>
				 */
				sb.append("\n<div id=\"image"+idx+"\"/>");
				sb.append("\n<script language='javascript' type='text/javascript'>");
				sb.append("\ntry{");
				sb.append("\nvar parser = new DOMParser();");
				sb.append("\nvar img=\""+opd+"\"; ");
				sb.append("\nvar target=document.getElementById(\"image"+idx+"\");");
				sb.append("\nvar e = parser.parseFromString(img, 'text/xml');");
				sb.append("\ntarget.appendChild(e.documentElement);");
				sb.append("\n}catch(ex){}; //Fooled IE! Ha Ha");
				sb.append("\n</script>");
				// get the SVG URI and index, then add the index and create a "relative" URI, so the service can be called with 
				// base:/wiki/wiki:asXHTML/svgs/docbookvector.svg+index@i:1
				// or at least something like this
				sb.append("\n<script language='javascript' type='text/javascript'>");
				sb.append("\n<!--"); 
				// The second script replaces the div's content with an img whose src is base +
				// "/svgs/" + the relative entry + "+index@i:" + idx. This overwrites whatever the
				// first script appended.
				sb.append("\nvar img=\"<img xmlns=\\\"http://www.w3.org/1999/xhtml\\\" src=\\\""+base+"/svgs/"+opduri.toString()+"+index@i:"+idx+"\\\"/>\";");
				sb.append("\nvar target=document.getElementById(\"image"+idx+"\");");
				sb.append("\ntarget.innerHTML=img;");
				sb.append("\n--></script>");
				result = sb.toString();				
			}else{
				// The operand is used as the image URL, escaped for the attribute value.
				result = "<img src=\""+XMLUtils.escape(opd)+"\"/>";
			}
		}else{
			final StringBuilder sb = new StringBuilder(512);
			sb.append("<mediaobject><imageobject>");
			if(svg){
				// SVG is appended unescaped because DocBook output embeds it as XML.
				sb.append(opd);
			}else{
				sb.append("<imagedata fileref=\""+XMLUtils.escape(opd)+"\"/>");
			}
			sb.append("</imageobject></mediaobject>");
			result = sb.toString();
		}
		aContext.createResponseFrom(result);
	}

}
