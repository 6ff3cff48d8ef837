/* Stand-in for the kernel's request (org.dorvitor.layer0.nkf.impl), which is not shipped here: built by a context, issued to the kernel, and read by the endpoint it resolves to. */
package org.dorvitor.layer0.nkf.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.layer0.meta.impl.IdentifierGrammar;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

public class NKFRequestImpl implements INKFRequest
{
    public static final String PBV = "pbv:";

    private final String mBase;
    private final List<String[]> mArgs = new ArrayList<String[]>();
    private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();
    private final Map<String, Object> mHeaders = new LinkedHashMap<String, Object>();
    private final NKFRequestImpl mIssuer;
    private final Set<ISpace> mPassedOverlays = new HashSet<ISpace>();
    private int mVerb = IRequest.VERB_SOURCE;
    private Class mRepresentationClass;
    private IRequestScopeLevel mScope;
    private String mToEndpoint;
    private Object mPrimary;
    private OrderedCheapMultiStringMap mParts;
    private String mResolvedElementId;

    /**
     * @param aIssuer the request whose endpoint makes this one: arguments given as arg:NAME are
     * taken from it, and the overlays it has passed are passed for this one too.
     */
    public NKFRequestImpl(String aIdentifier, IRequestScopeLevel aScope, NKFRequestImpl aIssuer)
    {
        mBase = aIdentifier;
        mScope = aScope;
        mIssuer = aIssuer;
        if (aIssuer != null)
        {
            mPassedOverlays.addAll(aIssuer.mPassedOverlays);
        }
    }

    public static NKFRequestImpl toEndpoint(String aEndpointId, IRequestScopeLevel aScope, NKFRequestImpl aIssuer)
    {
        NKFRequestImpl r = new NKFRequestImpl("active:" + aEndpointId, aScope, aIssuer);
        r.mToEndpoint = aEndpointId;
        return r;
    }

    public void addArgument(String aName, String aIdentifier)
    {
        String key = mIssuer != null ? mIssuer.valueKey(aIdentifier) : null;
        if (key != null)
        {
            addArgumentByValue(aName, mIssuer.mValues.get(key));
            return;
        }
        if (aIdentifier.startsWith("arg:") && mIssuer != null && mIssuer.argumentExists(aIdentifier.substring(4)))
        {
            aIdentifier = mIssuer.getArgumentValue(aIdentifier.substring(4));
        }
        mArgs.add(new String[] { aName, aIdentifier });
    }

    /** The value is kept under the argument's own identifier, pbv:NAME (pbv:NAME-2 … when the name repeats). */
    public void addArgumentByValue(String aName, Object aValue)
    {
        String id = PBV + aName;
        for (int i = 2; mValues.containsKey(id); i++)
        {
            id = PBV + aName + "-" + i;
        }
        mValues.put(id, aValue);
        mArgs.add(new String[] { aName, id });
    }

    public void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse)
    {
        addArgumentByValue(aName, aResponse);
    }

    public void setRepresentationClass(Class aClass)
    {
        mRepresentationClass = aClass;
    }

    public void setRequestScope(IRequestScopeLevel aScope)
    {
        mScope = aScope;
    }

    public void setVerb(int aVerb)
    {
        mVerb = aVerb;
    }

    public void setHeader(String aName, Object aValue)
    {
        mHeaders.put(aName, aValue);
    }

    public void setPrimary(Object aPrimary)
    {
        mPrimary = aPrimary;
    }

    public String getIdentifier()
    {
        StringBuilder b = new StringBuilder(mBase);
        for (String[] arg : mArgs)
        {
            b.append('+').append(arg[0]).append('@').append(IdentifierGrammar.escape(arg[1]));
        }
        return b.toString();
    }

    public int getVerb()
    {
        return mVerb;
    }

    public Class getRepresentationClass()
    {
        return mRepresentationClass;
    }

    public IRequestScopeLevel getRequestScope()
    {
        return mScope;
    }

    public String getToEndpoint()
    {
        return mToEndpoint;
    }

    public Object getPrimary()
    {
        return mPrimary;
    }

    public Map<String, Object> getValues()
    {
        return mValues;
    }

    public Map<String, Object> getHeaders()
    {
        return mHeaders;
    }

    public Set<ISpace> getPassedOverlays()
    {
        return mPassedOverlays;
    }

    /** Called by the kernel once the request has resolved: the grammar's parts and the endpoint's id. */
    public void setResolved(OrderedCheapMultiStringMap aParts, String aElementId)
    {
        mParts = aParts;
        mResolvedElementId = aElementId;
    }

    public String getResolvedElementId()
    {
        return mResolvedElementId;
    }

    private OrderedCheapMultiStringMap parts()
    {
        if (mParts == null)
        {
            OrderedCheapMultiStringMap parts = new OrderedCheapMultiStringMap(mArgs.size());
            for (String[] arg : mArgs)
            {
                parts.put(arg[0], arg[1]);
            }
            return parts;
        }
        return mParts;
    }

    public boolean argumentExists(String aName)
    {
        return parts().get(aName) != null;
    }

    public int getArgumentCount()
    {
        return parts().size();
    }

    public String getArgumentName(int aIndex)
    {
        return parts().getKey(aIndex);
    }

    public String getArgumentValue(int aIndex)
    {
        return parts().getValue(aIndex);
    }

    public String getArgumentValue(String aName)
    {
        return parts().get(aName);
    }

    /** The key of the value this request holds for arg:NAME, or for a pbv: identifier its arguments give; null when there is none. */
    public String valueKey(String aIdentifier)
    {
        String key = aIdentifier.startsWith("arg:") ? getArgumentValue(aIdentifier.substring(4)) : aIdentifier;
        return mValues.containsKey(key) ? key : null;
    }

    public INKFRequest getIssuableClone()
    {
        NKFRequestImpl r = new NKFRequestImpl(mBase, mScope, null);
        r.mArgs.addAll(mArgs);
        r.mValues.putAll(mValues);
        r.mHeaders.putAll(mHeaders);
        r.mPassedOverlays.addAll(mPassedOverlays);
        r.mVerb = mVerb;
        r.mRepresentationClass = mRepresentationClass;
        r.mToEndpoint = mToEndpoint;
        r.mPrimary = mPrimary;
        return r;
    }

    public String toString()
    {
        return getIdentifier();
    }
}
