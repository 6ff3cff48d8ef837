/* Stand-in for the kernel's plain identifier (org.dorvitor.layer0.urii), which is not shipped here. */
package org.dorvitor.layer0.urii;

import org.dorvitor.urii.IIdentifier;

public class SimpleIdentifierImpl implements IIdentifier
{
    private final String mId;

    public SimpleIdentifierImpl(String aId)
    {
        mId = aId;
    }

    public String toString()
    {
        return mId;
    }

    public boolean equals(Object aOther)
    {
        return aOther instanceof IIdentifier && mId.equals(aOther.toString());
    }

    public int hashCode()
    {
        return mId.hashCode();
    }
}
