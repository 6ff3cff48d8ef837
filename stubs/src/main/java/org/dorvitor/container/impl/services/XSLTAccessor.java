/* Stand-in for the kernel's XSLT services (org.dorvitor.container.impl.services), which are not shipped here: active:xslt and active:xsltc with JAXP, operator and operand, other arguments as stylesheet parameters. */
package org.dorvitor.container.impl.services;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

class XSLTAccessor extends StandardAccessorImpl
{
    XSLTAccessor()
    {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        Document operator = aContext.source("arg:operator", Document.class);
        Document operand = aContext.source("arg:operand", Document.class);
        Transformer t = TransformerFactory.newInstance().newTransformer(new DOMSource(operator));
        INKFRequestReadOnly req = aContext.getThisRequest();
        for (int i = 0; i < req.getArgumentCount(); i++)
        {
            String name = req.getArgumentName(i);
            if (!name.equals("operator") && !name.equals("operand") && !name.equals("scheme") && !name.equals("activeType"))
            {
                t.setParameter(name, aContext.source("arg:" + name, String.class));
            }
        }
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(operand), new StreamResult(out));
        INKFResponse r = aContext.createResponseFrom(out.toString());
        r.setMimeType("text/xml");
    }
}
