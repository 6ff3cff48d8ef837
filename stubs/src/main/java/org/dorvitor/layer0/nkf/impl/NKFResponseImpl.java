/* Stand-in for the kernel's response (org.dorvitor.layer0.nkf.impl), which is not shipped here: representation, mime type, headers and expiry. */
package org.dorvitor.layer0.nkf.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;

public class NKFResponseImpl implements INKFResponse
{
    private Object mRepresentation;
    private String mMimeType;
    private final Map<String, Object> mHeaders = new LinkedHashMap<String, Object>();
    private int mExpiry = EXPIRY_DEPENDENT;
    private long mExpiryTime;
    private boolean mNoCache;
    /** The responses this one was made from: its endpoint's sub-requests. */
    private final List<INKFResponseReadOnly> mDependencies;

    public NKFResponseImpl(Object aRepresentation, List<INKFResponseReadOnly> aDependencies)
    {
        mRepresentation = aRepresentation;
        mDependencies = aDependencies != null ? aDependencies : new ArrayList<INKFResponseReadOnly>();
    }

    /** A copy of the given response, as made from it. */
    public NKFResponseImpl(INKFResponseReadOnly aFrom, List<INKFResponseReadOnly> aDependencies)
    {
        this(aFrom.getRepresentation(), aDependencies);
        mMimeType = aFrom.getMimeType();
        for (String name : aFrom.getHeaderNames())
        {
            mHeaders.put(name, aFrom.getHeader(name));
        }
        if (aFrom instanceof NKFResponseImpl)
        {
            NKFResponseImpl r = (NKFResponseImpl)aFrom;
            mExpiry = r.mExpiry;
            mExpiryTime = r.mExpiryTime;
            mNoCache = r.mNoCache;
            if (r.mDependencies != mDependencies)
            {
                mDependencies.addAll(r.mDependencies);
            }
        }
        else if (aFrom instanceof NKFResponseReadOnlyImpl)
        {
            NKFResponseImpl r = ((NKFResponseReadOnlyImpl)aFrom).getKernelResponse().getResponse();
            mExpiry = r.mExpiry;
            mExpiryTime = r.mExpiryTime;
            mNoCache = r.mNoCache;
            mDependencies.add(aFrom);
        }
    }

    public Object getRepresentation()
    {
        return mRepresentation;
    }

    public String getMimeType()
    {
        return mMimeType;
    }

    public void setMimeType(String aMimeType)
    {
        mMimeType = aMimeType;
    }

    public boolean hasHeader(String aName)
    {
        return mHeaders.containsKey(aName);
    }

    public Object getHeader(String aName)
    {
        return mHeaders.get(aName);
    }

    public Set<String> getHeaderNames()
    {
        return mHeaders.keySet();
    }

    public void setHeader(String aName, Object aValue)
    {
        mHeaders.put(aName, aValue);
    }

    public void setExpiry(int aType)
    {
        setExpiry(aType, 0);
    }

    public void setExpiry(int aType, long aTime)
    {
        mExpiry = aType;
        mExpiryTime = aTime;
    }

    public void setNoCache()
    {
        mNoCache = true;
    }

    public int getExpiryType()
    {
        return mExpiry;
    }

    public boolean isNoCache()
    {
        return mNoCache;
    }

    public boolean isExpired()
    {
        boolean timeUp = System.currentTimeMillis() >= mExpiryTime;
        switch (mExpiry)
        {
            case EXPIRY_ALWAYS: return true;
            case EXPIRY_NEVER: return false;
            case EXPIRY_CONSTANT: return timeUp;
            case EXPIRY_MIN_CONSTANT_DEPENDENT: return timeUp || dependencyExpired();
            case EXPIRY_MAX_CONSTANT_DEPENDENT: return timeUp && dependencyExpired();
            default: return dependencyExpired();
        }
    }

    private boolean dependencyExpired()
    {
        for (INKFResponseReadOnly r : mDependencies)
        {
            if (r.isExpired())
            {
                return true;
            }
        }
        return false;
    }
}
