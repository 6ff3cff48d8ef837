/* Stand-in for the kernel's request (org.dorvitor.request.impl), which is not shipped here: the kernel's view of an issued request. */
package org.dorvitor.request.impl;

import java.util.Set;

import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IRequestor;
import org.dorvitor.urii.IIdentifier;

public class RequestImpl implements IRequest
{
    private final NKFRequestImpl mRequest;
    private final IRequest mParent;
    private final IRequestor mRequestor;

    public RequestImpl(NKFRequestImpl aRequest, IRequest aParent, IRequestor aRequestor)
    {
        mRequest = aRequest;
        mParent = aParent;
        mRequestor = aRequestor;
    }

    public IIdentifier getIdentifier()
    {
        return new SimpleIdentifierImpl(mRequest.getIdentifier());
    }

    public int getVerb()
    {
        return mRequest.getVerb();
    }

    public IRequestScopeLevel getRequestScope()
    {
        return mRequest.getRequestScope();
    }

    public Class getRepresentationClass()
    {
        return mRequest.getRepresentationClass();
    }

    public int getPriority()
    {
        return PRIORITY_STD;
    }

    public IRequest getParent()
    {
        return mParent;
    }

    public IRequestor getRequestor()
    {
        return mRequestor;
    }

    public IRequestResponseFields getHeaders()
    {
        return new IRequestResponseFields()
        {
            public Object getValue(String aName)
            {
                return mRequest.getHeaders().get(aName);
            }

            public Set<String> getNames()
            {
                return mRequest.getHeaders().keySet();
            }
        };
    }

    public Object getValue(int aType)
    {
        return aType == TYPE_SOURCED_RESPONSE ? mRequest.getPrimary() : null;
    }

    public Object[] getValues()
    {
        return mRequest.getValues().values().toArray();
    }

    public String toString()
    {
        return mRequest.toString();
    }
}
