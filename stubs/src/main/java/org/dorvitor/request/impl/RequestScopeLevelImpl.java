/* Stand-in for the kernel's request scope level (org.dorvitor.request.impl), which is not shipped here. */
package org.dorvitor.request.impl;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

public class RequestScopeLevelImpl implements IRequestScopeLevel
{
    private final ISpace mSpace;
    private final IRequestScopeLevel mParent;
    private final boolean mDurable;

    private RequestScopeLevelImpl(ISpace aSpace, IRequestScopeLevel aParent, boolean aDurable)
    {
        mSpace = aSpace;
        mParent = aParent;
        mDurable = aDurable;
    }

    public static IRequestScopeLevel createRootScopeLevel(ISpace aSpace)
    {
        return new RequestScopeLevelImpl(aSpace, null, true);
    }

    public static IRequestScopeLevel createScopeLevel(ISpace aSpace, IRequestScopeLevel aParent, boolean aDurable)
    {
        return new RequestScopeLevelImpl(aSpace, aParent, aDurable);
    }

    public static IRequestScopeLevel createNonDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent)
    {
        return new RequestScopeLevelImpl(aSpace, aParent, false);
    }

    public ISpace getSpace()
    {
        return mSpace;
    }

    public IRequestScopeLevel getParent()
    {
        return mParent;
    }

    public int getDepth()
    {
        return mParent == null ? 1 : mParent.getDepth() + 1;
    }

    public boolean isDurable()
    {
        return mDurable;
    }

    public String toString()
    {
        return mSpace + (mParent == null ? "" : " > " + mParent);
    }
}
