/* Stand-in for the kernel's module (org.dorvitor.container.impl), which is not shipped here: a part's folder with a module.xml naming its identity, spaces, endpoints and imports. */
package org.dorvitor.container.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.meta.impl.EndpointMetaBuilder;
import org.dorvitor.layer0.meta.impl.MetadataUtils;
import org.dorvitor.layer0.nkf.impl.NKFTransportContextImpl;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpace;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Module implements IModule, IModuleMeta
{
    private final URI mSource;
    private final File mDefinition;
    private final Kernel mKernel;
    private final Document mDocument;
    private final List<Space> mSpaces = new ArrayList<Space>();

    public Module(URI aSource, File aDefinition, Kernel aKernel) throws Exception
    {
        mSource = aSource;
        mDefinition = aDefinition;
        mKernel = aKernel;
        InputStream in = new FileInputStream(aDefinition);
        try
        {
            mDocument = XMLUtils.parse(in);
        }
        finally
        {
            in.close();
        }
        File resources = new File(aDefinition.getParentFile(), "src/main/resources");
        for (Element s = XMLUtils.getFirstChildElement(mDocument.getDocumentElement()); s != null; s = XMLUtils.getNextSiblingElement(s))
        {
            Space space = new Space(aKernel, s.getAttribute("uri"), getVersion(), s.getAttribute("name"), resources);
            space.setPublic(!s.getAttribute("public").equals("false"));
            if (s.hasAttribute("pre"))
            {
                space.setOverlay(s.getAttribute("pre"), s.getAttribute("post"));
            }
            mSpaces.add(space);
        }
    }

    public IModuleMeta getMeta()
    {
        return this;
    }

    public String getIdentifier()
    {
        return mDocument.getDocumentElement().getAttribute("uri");
    }

    public String getVersion()
    {
        return mDocument.getDocumentElement().getAttribute("version");
    }

    public String getName()
    {
        return mDocument.getDocumentElement().getAttribute("name");
    }

    public URI getSource()
    {
        return mSource;
    }

    public ISpace[] getSpaces()
    {
        return mSpaces.toArray(new ISpace[mSpaces.size()]);
    }

    public boolean isExpired(long aSyncTime)
    {
        return mDefinition.lastModified() > aSyncTime;
    }

    public boolean isExpiredOnRestartWithNewModules(List<IModule> aNewModules)
    {
        return false;
    }

    /** Makes each space's endpoints from their classes and grammars, and takes its imports. */
    public void linkModule(IKernel aKernel) throws Exception
    {
        int i = 0;
        for (Element s = XMLUtils.getFirstChildElement(mDocument.getDocumentElement()); s != null; s = XMLUtils.getNextSiblingElement(s), i++)
        {
            Space space = mSpaces.get(i);
            for (Element e = XMLUtils.getFirstChildElement(s); e != null; e = XMLUtils.getNextSiblingElement(e))
            {
                if (e.getTagName().equals("import"))
                {
                    space.addImport(XMLUtils.getText(e).trim());
                }
                else if (e.getTagName().equals("endpoint"))
                {
                    String id = XMLUtils.getText(e.getElementsByTagName("id").item(0)).trim();
                    String cls = XMLUtils.getText(e.getElementsByTagName("class").item(0)).trim();
                    EndpointMetaBuilder b = new EndpointMetaBuilder();
                    MetadataUtils.parseGrammar((Element)e.getElementsByTagName("grammar").item(0), b, aKernel.getLogger());
                    StandardAccessorImpl endpoint = (StandardAccessorImpl)space.getClassLoader().loadClass(cls).getDeclaredConstructor().newInstance();
                    space.addEndpoint(id, b.getMeta(aKernel.getLogger()).getIdentifierGrammar(), endpoint);
                }
            }
        }
    }

    public void commissionModule(IKernel aKernel) throws Exception
    {
        for (Space s : mSpaces)
        {
            mKernel.registerSpace(s);
        }
    }

    public void postCommissionModule() throws Exception
    {
        for (Space s : mSpaces)
        {
            for (Space.Entry e : s.getEntries())
            {
                e.mEndpoint.commission(new NKFTransportContextImpl(mKernel, s, e.mEndpoint));
            }
        }
    }

    public void preDecommissionModule() throws Exception
    {
        for (Space s : mSpaces)
        {
            for (Space.Entry e : s.getEntries())
            {
                e.mEndpoint.decommission(new NKFTransportContextImpl(mKernel, s, e.mEndpoint));
            }
        }
    }

    public void decommisionModule(IKernel aKernel) throws Exception
    {
        for (Space s : mSpaces)
        {
            mKernel.unregisterSpace(s);
            s.getClassLoader().invalidate();
        }
    }

    public String toString()
    {
        return getIdentifier() + " " + getVersion();
    }
}
