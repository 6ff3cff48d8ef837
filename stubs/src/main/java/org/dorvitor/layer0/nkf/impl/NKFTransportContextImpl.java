/* Stand-in for the kernel's request context (org.dorvitor.layer0.nkf.impl), which is not shipped here: the one INKFRequestContext, through which an endpoint (or the start) reads its request, issues sub-requests and makes its response. */
package org.dorvitor.layer0.nkf.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.nkf.INKFKernelContext;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFResponseReadOnlyImpl.KernelResponse;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IRequestor;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;

public class NKFTransportContextImpl implements INKFRequestContext, INKFKernelContext, IRequestor
{
    private final Kernel mKernel;
    private final NKFRequestImpl mThis;
    private final IRequest mKernelRequest;
    private final Object mEndpoint;
    private final List<INKFResponseReadOnly> mSubResponses = new ArrayList<INKFResponseReadOnly>();
    private IRequestScopeLevel mScope;
    private NKFResponseImpl mResponse;
    private int mSubCost;
    private String mCWU;

    /** A context that issues requests in the given space, above the kernel's root scope. */
    public NKFTransportContextImpl(IKernel aKernel, ISpace aSpace, Object aEndpoint)
    {
        this((Kernel)aKernel, null, RequestScopeLevelImpl.createScopeLevel(aSpace, ((Kernel)aKernel).getRootScope(), true), null, aEndpoint);
    }

    public NKFTransportContextImpl(Kernel aKernel, NKFRequestImpl aThis, IRequestScopeLevel aScope, IRequest aKernelRequest, Object aEndpoint)
    {
        mKernel = aKernel;
        mThis = aThis;
        mScope = aScope;
        mKernelRequest = aKernelRequest;
        mEndpoint = aEndpoint;
    }

    public INKFRequestReadOnly getThisRequest()
    {
        return mThis;
    }

    public INKFKernelContext getKernelContext()
    {
        return this;
    }

    public IKernel getKernel()
    {
        return mKernel;
    }

    public IRequestScopeLevel getRequestScope()
    {
        return mScope;
    }

    public void setRequestScope(IRequestScopeLevel aScope)
    {
        mScope = aScope;
    }

    public Object getEndpoint()
    {
        return mEndpoint;
    }

    public Object source(String aIdentifier) throws NKFException
    {
        return source(aIdentifier, null);
    }

    public <T> T source(String aIdentifier, Class<T> aClass) throws NKFException
    {
        String key = mThis != null ? mThis.valueKey(aIdentifier) : null;
        if (key != null)
        {
            Object value = mThis.getValues().get(key);
            if (value instanceof INKFResponseReadOnly && (aClass == null || !aClass.isInstance(value)))
            {
                value = ((INKFResponseReadOnly)value).getRepresentation();
            }
            return (T)Transreptor.transrept(value, aClass);
        }
        INKFRequest req = createArgumentRequest(aIdentifier);
        req.setRepresentationClass(aClass);
        return (T)issueRequest(req);
    }

    /** arg:NAME passed as an identifier is sourced in the scope of the request that passed it. */
    private INKFRequest createArgumentRequest(String aIdentifier) throws NKFException
    {
        if (aIdentifier.startsWith("arg:") && mThis != null)
        {
            String value = mThis.getArgumentValue(aIdentifier.substring(4));
            if (value == null)
            {
                throw new NKFException("EX_NO_ARGUMENT", "No argument [" + aIdentifier.substring(4) + "] in request [" + mThis + "]", null);
            }
            return new NKFRequestImpl(value, mThis.getRequestScope(), mThis);
        }
        return createRequest(aIdentifier);
    }

    public INKFResponseReadOnly sourceForResponse(String aIdentifier) throws NKFException
    {
        String key = mThis != null ? mThis.valueKey(aIdentifier) : null;
        if (key != null)
        {
            Object value = mThis.getValues().get(key);
            if (value instanceof INKFResponseReadOnly)
            {
                return (INKFResponseReadOnly)value;
            }
            return new NKFResponseReadOnlyImpl(new KernelResponse(null, new NKFResponseImpl(value, null), 0, 0, 0), value);
        }
        return issueRequestForResponse(createArgumentRequest(aIdentifier));
    }

    public <T> T sourcePrimary(Class<T> aClass) throws NKFException
    {
        return (T)Transreptor.transrept(mThis.getPrimary(), aClass);
    }

    public void sink(String aIdentifier, Object aValue) throws NKFException
    {
        NKFRequestImpl req = (NKFRequestImpl)createRequest(aIdentifier);
        req.setVerb(IRequest.VERB_SINK);
        req.setPrimary(aValue);
        issueRequest(req);
    }

    public IEndpointMeta meta(String aIdentifier) throws NKFException
    {
        return mKernel.resolve((NKFRequestImpl)createRequest(aIdentifier)).getMeta();
    }

    public <T> T transrept(Object aValue, Class<T> aClass) throws NKFException
    {
        return (T)Transreptor.transrept(aValue, aClass);
    }

    public INKFRequest createRequest(String aIdentifier) throws NKFException
    {
        return new NKFRequestImpl(aIdentifier, mScope, mThis);
    }

    public INKFRequest createRequestToEndpoint(String aEndpointId) throws NKFException
    {
        return NKFRequestImpl.toEndpoint(aEndpointId, mScope, mThis);
    }

    public Object issueRequest(INKFRequest aRequest) throws NKFException
    {
        return issueRequestForResponse(aRequest).getRepresentation();
    }

    public INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException
    {
        NKFResponseReadOnlyImpl r = mKernel.issue((NKFRequestImpl)aRequest, mKernelRequest, this);
        mSubResponses.add(r);
        mSubCost += r.getKernelResponse().getTotalCost();
        return r;
    }

    public INKFResponse createResponseFrom(Object aRepresentation)
    {
        if (aRepresentation instanceof INKFResponseReadOnly)
        {
            return createResponseFrom((INKFResponseReadOnly)aRepresentation);
        }
        mResponse = new NKFResponseImpl(aRepresentation, mSubResponses);
        return mResponse;
    }

    public INKFResponse createResponseFrom(INKFResponseReadOnly aResponse)
    {
        mResponse = new NKFResponseImpl(aResponse, mSubResponses);
        return mResponse;
    }

    public NKFResponseImpl getResponse()
    {
        return mResponse;
    }

    public List<INKFResponseReadOnly> getSubResponses()
    {
        return mSubResponses;
    }

    public int getSubCost()
    {
        return mSubCost;
    }

    public void setCWU(String aCWU)
    {
        mCWU = aCWU;
    }

    public boolean shouldLog(int aLevel)
    {
        return mKernel.getLogger().shouldLog(aLevel);
    }

    public void logRaw(int aLevel, String aMessage)
    {
        mKernel.getLogger().logRaw(aLevel, mEndpoint, aMessage);
    }

    public void logFormatted(int aLevel, String aId, Object... aArgs)
    {
        mKernel.getLogger().log(aLevel, mEndpoint, aId, aArgs);
    }

    /** Replaces %1, %2 … in the message with the arguments' text. */
    public String formatRaw(String aMessage, Object[] aArgs)
    {
        String result = aMessage;
        for (int i = aArgs.length; i > 0; i--)
        {
            result = result.replace("%" + i, String.valueOf(aArgs[i - 1]));
        }
        return result;
    }

    public NKFException createFormattedException(String aId, String aMessageId, String aLocation, Throwable aCause, Object[] aArgs)
    {
        StringBuilder b = new StringBuilder(aMessageId);
        for (Object arg : aArgs)
        {
            b.append(' ').append(arg);
        }
        return new NKFException(aId, b.toString(), aCause);
    }
}
