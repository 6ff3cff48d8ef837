/* Stand-in for the kernel (org.dorvitor.container.impl), which is not shipped here: registered spaces, the front and services spaces, resolution along a request's scope, overlays, and the representation cache. */
package org.dorvitor.container.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.ILogger;
import org.dorvitor.container.ISpaceListener;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.container.impl.services.HostServices;
import org.dorvitor.layer0.boot.BootOrderOptimizer;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.nkf.impl.NKFResponseImpl;
import org.dorvitor.layer0.nkf.impl.NKFResponseReadOnlyImpl;
import org.dorvitor.layer0.nkf.impl.NKFResponseReadOnlyImpl.KernelResponse;
import org.dorvitor.layer0.nkf.impl.NKFTransportContextImpl;
import org.dorvitor.layer0.nkf.impl.Transreptor;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IRequestor;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.impl.Version;

public class Kernel implements IKernel
{
    private final Logger mLogger;
    private volatile IConfiguration mConfiguration;
    private final List<IConfigurationListener> mConfigurationListeners = new CopyOnWriteArrayList<IConfigurationListener>();
    private final List<ISpaceListener> mSpaceListeners = new CopyOnWriteArrayList<ISpaceListener>();
    private final List<Space> mSpaces = new CopyOnWriteArrayList<Space>();
    private final Map<Object, Object> mCache = new ConcurrentHashMap<Object, Object>();
    private final Space mServices;
    private final Space mFront;
    private volatile int mState = 2;

    public Kernel(IConfiguration aConfiguration)
    {
        mConfiguration = aConfiguration;
        mLogger = new Logger(aConfiguration.getInt("dorvitor.log.level", 2));
        mServices = HostServices.create(this);
        mFront = new Space(this, "urn:org:dorvitor:front", "1.0.0", "Front", null)
        {
            /** The front space imports every public space that modules register, overlays after the others. */
            public List<Space> getImports()
            {
                List<Space> result = new ArrayList<Space>();
                List<Space> overlays = new ArrayList<Space>();
                for (Space s : mSpaces)
                {
                    if (s.isPublic())
                    {
                        (s.isOverlay() ? overlays : result).add(s);
                    }
                }
                result.addAll(overlays);
                return result;
            }
        };
    }

    public ILogger getLogger()
    {
        return mLogger;
    }

    public IConfiguration getConfiguration()
    {
        return mConfiguration;
    }

    public void setConfiguration(IConfiguration aConfiguration)
    {
        mConfiguration = aConfiguration;
        mLogger.setLevel(aConfiguration.getInt("dorvitor.log.level", 2));
        for (IConfigurationListener l : mConfigurationListeners)
        {
            l.configurationChanged(aConfiguration);
        }
    }

    public void addConfigurationListener(IConfigurationListener aListener)
    {
        mConfigurationListeners.add(aListener);
    }

    public int getState()
    {
        return mState;
    }

    public void setState(int aState)
    {
        mState = aState;
    }

    public void addSpaceListener(ISpaceListener aListener)
    {
        mSpaceListeners.add(aListener);
    }

    public void removeSpaceListener(ISpaceListener aListener)
    {
        mSpaceListeners.remove(aListener);
    }

    public void registerSpace(Space aSpace)
    {
        mSpaces.add(aSpace);
        spacesChanged();
    }

    public void unregisterSpace(Space aSpace)
    {
        mSpaces.remove(aSpace);
        spacesChanged();
    }

    private void spacesChanged()
    {
        mCache.clear();
        for (ISpaceListener l : mSpaceListeners)
        {
            l.spaceChanged();
        }
    }

    public List<Space> getSpaces()
    {
        return mSpaces;
    }

    /** The highest version of the space with that id within the bounds (null: unbounded), the host's services included. */
    public ISpaceWithIdentity getSpace(IIdentifier aId, Version aMin, Version aMax)
    {
        Space result = null;
        List<Space> spaces = new ArrayList<Space>(mSpaces);
        spaces.add(mServices);
        for (Space s : spaces)
        {
            Version v = s.getVersion();
            if (s.getIdentifier().equals(aId) && (aMin == null || !aMin.isGreaterThan(v)) && (aMax == null || !v.isGreaterThan(aMax))
                && (result == null || v.isGreaterThan(result.getVersion())))
            {
                result = s;
            }
        }
        return result;
    }

    public Map<Object, Object> getRepresentationCache()
    {
        return mCache;
    }

    /** The scope every request of the start begins in: the front space, then the host's services. */
    public IRequestScopeLevel getRootScope()
    {
        return RequestScopeLevelImpl.createScopeLevel(mFront, RequestScopeLevelImpl.createRootScopeLevel(mServices), true);
    }

    /** Where a request resolved: the entry, the identifier's parts, the scope it resolved through, and the overlay passed on the way. */
    public static class Resolution
    {
        public Space.Entry mEntry;
        public OrderedCheapMultiStringMap mParts;
        public IRequestScopeLevel mScope;
        public Space mOverlay;
        public int mUnresolved;

        public IEndpointMeta getMeta()
        {
            return mEntry.getMeta();
        }
    }

    /** Resolves along the request's scope, innermost level first; a space is searched through its endpoints, then its imports. */
    public Resolution resolve(NKFRequestImpl aRequest) throws NKFException
    {
        String identifier = aRequest.getIdentifier();
        int unresolved = 0;
        for (IRequestScopeLevel level = aRequest.getRequestScope(); level != null; level = level.getParent(), unresolved++)
        {
            Resolution r = resolveIn((Space)level.getSpace(), level, identifier, aRequest, new HashSet<Space>());
            if (r != null)
            {
                r.mUnresolved = unresolved;
                return r;
            }
        }
        throw new NKFException("EX_REQUEST_UNRESOLVED", "Request [" + identifier + "] did not resolve", null);
    }

    private Resolution resolveIn(Space aSpace, IRequestScopeLevel aScope, String aIdentifier, NKFRequestImpl aRequest, Set<Space> aVisited)
    {
        if (!aVisited.add(aSpace))
        {
            return null;
        }
        Object[] m = aSpace.match(aIdentifier, aRequest.getToEndpoint());
        Resolution r = null;
        if (m != null)
        {
            r = new Resolution();
            r.mEntry = (Space.Entry)m[0];
            r.mParts = (OrderedCheapMultiStringMap)m[1];
            r.mScope = aScope;
        }
        for (Space imported : aSpace.getImports())
        {
            if (r != null)
            {
                break;
            }
            r = resolveIn(imported, RequestScopeLevelImpl.createScopeLevel(imported, aScope, false), aIdentifier, aRequest, aVisited);
        }
        if (r != null && r.mOverlay == null && aSpace.isOverlay() && !aRequest.getPassedOverlays().contains(aSpace))
        {
            r.mOverlay = aSpace;
        }
        return r;
    }

    /** Resolves and runs a request, giving the response in the representation class the request asks for. */
    public NKFResponseReadOnlyImpl issue(NKFRequestImpl aRequest, IRequest aParent, IRequestor aRequestor) throws NKFException
    {
        Resolution r = resolve(aRequest);
        aRequest.setResolved(r.mParts, r.mEntry.mId);
        RequestImpl kernelRequest = new RequestImpl(aRequest, aParent, aRequestor);
        String key = aRequest.getVerb() == IRequest.VERB_SOURCE && aRequest.getValues().isEmpty() && r.mOverlay == null
            ? aRequest.getIdentifier() + "|" + r.mEntry.getSpace() + "|" + r.mEntry.mId : null;
        NKFResponseImpl response = key != null ? (NKFResponseImpl)mCache.get(key) : null;
        int cost = 0;
        if (response == null || response.isExpired())
        {
            if (aRequest.getVerb() == IRequest.VERB_META)
            {
                return new NKFResponseReadOnlyImpl(new KernelResponse(kernelRequest, new NKFResponseImpl(r.getMeta(), null), 0, 0, r.mUnresolved), r.getMeta());
            }
            NKFTransportContextImpl context = r.mOverlay != null ? overlay(aRequest, kernelRequest, r) : invoke(aRequest, kernelRequest, r);
            response = context.getResponse();
            if (response == null)
            {
                response = new NKFResponseImpl((Object)null, context.getSubResponses());
            }
            cost = 1 + context.getSubCost();
            int expiry = response.getExpiryType();
            if (key != null && !response.isNoCache() && expiry != INKFResponse.EXPIRY_ALWAYS && expiry != INKFResponse.EXPIRY_DEPENDENT && !response.isExpired())
            {
                mCache.put(key, response);
            }
        }
        Object representation = Transreptor.transrept(response.getRepresentation(), aRequest.getRepresentationClass());
        return new NKFResponseReadOnlyImpl(new KernelResponse(kernelRequest, response, cost == 0 ? 0 : 1, cost, r.mUnresolved), representation);
    }

    private NKFTransportContextImpl invoke(NKFRequestImpl aRequest, IRequest aKernelRequest, Resolution r) throws NKFException
    {
        NKFTransportContextImpl context = new NKFTransportContextImpl(this, aRequest, r.mScope, aKernelRequest, r.mEntry.mEndpoint);
        Space space = r.mEntry.getSpace();
        BootOrderOptimizer.sInstance.enterSpace(space, false);
        try
        {
            r.mEntry.mEndpoint.onRequest(context);
        }
        catch (NKFException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new NKFException("EX_ENDPOINT", "Endpoint [" + r.mEntry.mId + "] failed on [" + aRequest + "]", e);
        }
        finally
        {
            BootOrderOptimizer.sInstance.exitSpace(space);
        }
        return context;
    }

    /**
     * A request resolved through an overlay: its pre gives the request to issue, and that
     * request's response goes through its post. Both run in the overlay's level above the scope
     * the request resolved through.
     */
    private NKFTransportContextImpl overlay(NKFRequestImpl aRequest, IRequest aKernelRequest, Resolution r) throws NKFException
    {
        Space overlay = r.mOverlay;
        NKFTransportContextImpl context = new NKFTransportContextImpl(this, null, RequestScopeLevelImpl.createScopeLevel(overlay, r.mScope, false), aKernelRequest, overlay);
        INKFRequest pre = context.createRequest(overlay.getPre());
        pre.addArgumentByValue("request", aRequest);
        ((NKFRequestImpl)pre).getPassedOverlays().add(overlay);
        NKFRequestImpl inner = (NKFRequestImpl)context.issueRequest(pre);
        inner.getPassedOverlays().add(overlay);
        INKFResponseReadOnly innerResponse = context.issueRequestForResponse(inner);
        INKFRequest post = context.createRequest(overlay.getPost());
        post.addArgumentByValue("request", aRequest);
        post.addArgumentByValue("response", innerResponse);
        post.setRepresentationClass(aRequest.getRepresentationClass());
        ((NKFRequestImpl)post).getPassedOverlays().add(overlay);
        context.createResponseFrom(context.issueRequestForResponse(post));
        return context;
    }
}
