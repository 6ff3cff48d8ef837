/* Stand-in for the kernel's read-only response (org.dorvitor.layer0.nkf.impl), which is not shipped here: what a requester gets back, with the kernel's record of the request. */
package org.dorvitor.layer0.nkf.impl;

import java.util.Set;

import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IRequest;
import org.dorvitor.scheduler.IInternalResponseMeta;

public class NKFResponseReadOnlyImpl implements INKFResponseReadOnly
{
    private final KernelResponse mKernelResponse;
    private final Object mRepresentation;

    public NKFResponseReadOnlyImpl(KernelResponse aKernelResponse, Object aRepresentation)
    {
        mKernelResponse = aKernelResponse;
        mRepresentation = aRepresentation;
    }

    public KernelResponse getKernelResponse()
    {
        return mKernelResponse;
    }

    public Object getRepresentation()
    {
        return mRepresentation;
    }

    public String getMimeType()
    {
        return mKernelResponse.getResponse().getMimeType();
    }

    public boolean hasHeader(String aName)
    {
        return mKernelResponse.getResponse().hasHeader(aName);
    }

    public Object getHeader(String aName)
    {
        return mKernelResponse.getResponse().getHeader(aName);
    }

    public Set<String> getHeaderNames()
    {
        return mKernelResponse.getResponse().getHeaderNames();
    }

    public boolean isExpired()
    {
        return mKernelResponse.getResponse().isExpired();
    }

    /** The kernel's side of a response: the request, the endpoint's response and the costs. */
    public static class KernelResponse implements IInternalResponseMeta
    {
        private final IRequest mRequest;
        private final NKFResponseImpl mResponse;
        private final int mLocalCost;
        private final int mTotalCost;
        private final int mUnresolvedScope;

        public KernelResponse(IRequest aRequest, NKFResponseImpl aResponse, int aLocalCost, int aTotalCost, int aUnresolvedScope)
        {
            mRequest = aRequest;
            mResponse = aResponse;
            mLocalCost = aLocalCost;
            mTotalCost = aTotalCost;
            mUnresolvedScope = aUnresolvedScope;
        }

        public IRequest getRequest()
        {
            return mRequest;
        }

        public NKFResponseImpl getResponse()
        {
            return mResponse;
        }

        public IInternalResponseMeta getMeta()
        {
            return this;
        }

        public int getLocalCost()
        {
            return mLocalCost;
        }

        public int getTotalCost()
        {
            return mTotalCost;
        }

        public int getUnresolvedScope()
        {
            return mUnresolvedScope;
        }
    }
}
