/* Stand-in for the kernel's host services (org.dorvitor.container.impl.services), which are not shipped here: the space at the root of every scope, standing in for other modules of the kernel. */
package org.dorvitor.container.impl.services;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.Space;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.meta.impl.EndpointMetaBuilder;
import org.dorvitor.layer0.meta.impl.MetadataUtils;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class HostServices
{
    public static Space create(Kernel aKernel)
    {
        Space s = new Space(aKernel, "urn:org:dorvitor:host:services", "1.0.0", "Host services", null);
        add(s, aKernel, "config", "dorvitor:/config<optional>/<group name=\"name\"/></optional>", new ConfigAccessor());
        add(s, aKernel, "moduleList", active("moduleList"), new ModuleListAccessor());
        XSLTAccessor xslt = new XSLTAccessor();
        add(s, aKernel, "xslt", active("xslt"), xslt);
        add(s, aKernel, "xsltc", active("xsltc"), xslt);
        add(s, aKernel, "xrl2", active("xrl2"), new XRL2Accessor());
        add(s, aKernel, "spaceAggregateHDS", active("spaceAggregateHDS"), new SpaceAggregateAccessor());
        add(s, aKernel, "wormhole", active("wormhole"), new WormholeAccessor());
        TextIndexAccessor index = new TextIndexAccessor();
        add(s, aKernel, "textIndexBatch", active("textIndexBatch"), index);
        add(s, aKernel, "textIndexDelete", active("textIndexDelete"), index);
        add(s, aKernel, "textSearch", active("textSearch"), index);
        add(s, aKernel, "redirect", "httpResponse:/redirect", RedirectAccessor.INSTANCE);
        return s;
    }

    private static String active(String aName)
    {
        return "<active><identifier>active:" + aName + "</identifier></active>";
    }

    private static void add(Space aSpace, Kernel aKernel, String aId, String aGrammar, StandardAccessorImpl aEndpoint)
    {
        try
        {
            EndpointMetaBuilder b = new EndpointMetaBuilder();
            MetadataUtils.parseGrammar(XMLUtils.parse("<grammar>" + aGrammar + "</grammar>").getDocumentElement(), b, aKernel.getLogger());
            IIdentifierGrammar g = b.getMeta(aKernel.getLogger()).getIdentifierGrammar();
            aSpace.addEndpoint(aId, g, aEndpoint);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
