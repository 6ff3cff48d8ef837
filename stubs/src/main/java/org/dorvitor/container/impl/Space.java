/* Stand-in for the kernel's address space (org.dorvitor.container.impl), which is not shipped here: endpoints matched by their grammars, res:/ files from a folder, and imports of other spaces. */
package org.dorvitor.container.impl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.meta.IEndpointArgumentMeta;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.meta.impl.EndpointMetaBuilder;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.impl.ByteArrayRepresentation;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.urii.ClassLoaderWithExports;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.impl.Version;

public class Space implements ISpaceWithIdentity
{
    private final Kernel mKernel;
    private final String mId;
    private final Version mVersion;
    private final String mName;
    private final File mResources;
    private final ClassLoaderWithExports mClassLoader = new ClassLoaderWithExports(Space.class.getClassLoader());
    private final List<Entry> mEntries = new ArrayList<Entry>();
    private final List<String> mImports = new ArrayList<String>();
    private boolean mPublic = true;
    private String mPre;
    private String mPost;

    public Space(Kernel aKernel, String aId, String aVersion, String aName, File aResources)
    {
        mKernel = aKernel;
        mId = aId;
        mVersion = new Version(aVersion);
        mName = aName;
        mResources = aResources;
    }

    public void addEndpoint(String aId, IIdentifierGrammar aGrammar, StandardAccessorImpl aEndpoint)
    {
        mEntries.add(new Entry(aId, aGrammar, aEndpoint));
    }

    public void addImport(String aSpaceId)
    {
        mImports.add(aSpaceId);
    }

    public void setPublic(boolean aPublic)
    {
        mPublic = aPublic;
    }

    public boolean isPublic()
    {
        return mPublic;
    }

    /** Makes this space an overlay: requests resolved through it go through pre, then post. */
    public void setOverlay(String aPre, String aPost)
    {
        mPre = aPre;
        mPost = aPost;
    }

    public boolean isOverlay()
    {
        return mPre != null;
    }

    public String getPre()
    {
        return mPre;
    }

    public String getPost()
    {
        return mPost;
    }

    public List<Entry> getEntries()
    {
        return mEntries;
    }

    public List<? extends Space> getImports()
    {
        List<Space> result = new ArrayList<Space>();
        for (String id : mImports)
        {
            Space s = (Space)mKernel.getSpace(new SimpleIdentifierImpl(id), null, null);
            if (s != null)
            {
                result.add(s);
            }
        }
        return result;
    }

    /** The entry this space holds for the identifier (or endpoint id), with the identifier's parts (null for an endpoint id: the request's own arguments); null when none. */
    public Object[] match(String aIdentifier, String aEndpointId)
    {
        for (Entry e : mEntries)
        {
            if (aEndpointId != null)
            {
                if (e.mId.equals(aEndpointId))
                {
                    return new Object[] { e, null };
                }
                continue;
            }
            OrderedCheapMultiStringMap parts = e.mGrammar.parse(aIdentifier);
            if (parts != null)
            {
                return new Object[] { e, parts };
            }
        }
        if (aEndpointId == null && mResources != null && aIdentifier.startsWith("res:/"))
        {
            File f = new File(mResources, aIdentifier.substring(5));
            if (f.isFile())
            {
                OrderedCheapMultiStringMap parts = new OrderedCheapMultiStringMap(1);
                parts.put("path", aIdentifier.substring(4));
                return new Object[] { new Entry("res", null, new ResourceAccessor(f)), parts };
            }
        }
        return null;
    }

    public IIdentifier getIdentifier()
    {
        return new SimpleIdentifierImpl(mId);
    }

    public Version getVersion()
    {
        return mVersion;
    }

    public String getName()
    {
        return mName;
    }

    public ClassLoaderWithExports getClassLoader()
    {
        return mClassLoader;
    }

    public String toString()
    {
        return mId;
    }

    /** An endpoint of a space: its id, its grammar and the endpoint itself. */
    public class Entry
    {
        public final String mId;
        public final IIdentifierGrammar mGrammar;
        public final StandardAccessorImpl mEndpoint;

        Entry(String aId, IIdentifierGrammar aGrammar, StandardAccessorImpl aEndpoint)
        {
            mId = aId;
            mGrammar = aGrammar;
            mEndpoint = aEndpoint;
        }

        public Space getSpace()
        {
            return Space.this;
        }

        public IEndpointMeta getMeta()
        {
            EndpointMetaBuilder b = new EndpointMetaBuilder();
            b.setName(mId);
            b.setVerbs(IRequest.VERB_SOURCE);
            b.setGrammar(mGrammar);
            for (IEndpointArgumentMeta arg : mEndpoint.getDeclaredArguments())
            {
                b.addArgument(arg);
            }
            return b.getMeta(mKernel.getLogger());
        }
    }

    /** Serves a file under the space's resource folder. */
    private static class ResourceAccessor extends StandardAccessorImpl
    {
        private final File mFile;

        ResourceAccessor(File aFile)
        {
            mFile = aFile;
            declareThreadSafe();
        }

        public void onSource(INKFRequestContext aContext) throws Exception
        {
            INKFResponse r = aContext.createResponseFrom(new ByteArrayRepresentation(Files.readAllBytes(mFile.toPath())));
            String name = mFile.getName();
            r.setMimeType(name.endsWith(".xml") || name.endsWith(".xsl") ? "text/xml" : name.endsWith(".html") ? "text/html" : "text/plain");
        }

        public void onExists(INKFRequestContext aContext) throws Exception
        {
            aContext.createResponseFrom(Boolean.TRUE);
        }
    }
}
