/* Stand-in for the kernel's XRL template service (org.dorvitor.container.impl.services), which is not shipped here: active:xrl2 replaces each xrl:include identifier="arg:NAME" in the template by that argument. */
package org.dorvitor.container.impl.services;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XRL2Accessor extends StandardAccessorImpl
{
    XRL2Accessor()
    {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        Document template = (Document)aContext.source("arg:template", Document.class).cloneNode(true);
        List<Element> includes = new ArrayList<Element>();
        NodeList all = template.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
        {
            Element e = (Element)all.item(i);
            if (XMLUtils.pleaseDOMGiveMeTheNameOf(e).equals("include") && e.getNodeName().startsWith("xrl:"))
            {
                includes.add(e);
            }
        }
        for (Element include : includes)
        {
            Object value = aContext.source(include.getAttribute("identifier"));
            Node replacement;
            if (value instanceof String)
            {
                replacement = template.createTextNode((String)value);
            }
            else
            {
                Document d = aContext.transrept(value, Document.class);
                replacement = template.importNode(d.getDocumentElement(), true);
            }
            include.getParentNode().replaceChild(replacement, include);
        }
        aContext.createResponseFrom(template).setMimeType("text/xml");
    }
}
