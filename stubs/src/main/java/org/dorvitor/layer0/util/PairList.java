/* Stand-in for the kernel's ordered pair list (org.dorvitor.layer0.util), which is not shipped here. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

public class PairList
{
    private final List<Object> mValues;

    public PairList(int aSize)
    {
        mValues = new ArrayList<>(aSize * 2);
    }

    public void put(Object aValue1, Object aValue2)
    {
        mValues.add(aValue1);
        mValues.add(aValue2);
    }

    public int size()
    {
        return mValues.size() / 2;
    }

    public Object getValue1(int aIndex)
    {
        return mValues.get(aIndex * 2);
    }

    public Object getValue2(int aIndex)
    {
        return mValues.get(aIndex * 2 + 1);
    }
}
