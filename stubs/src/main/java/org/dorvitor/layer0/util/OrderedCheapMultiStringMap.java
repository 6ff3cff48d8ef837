/* Stand-in for the kernel's ordered string pair map (org.dorvitor.layer0.util), which is not shipped here. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

/** Ordered String key/value pairs; a key may repeat. */
public class OrderedCheapMultiStringMap
{
    private final List<String> mKeys;
    private final List<String> mValues;

    public OrderedCheapMultiStringMap(int aSize)
    {
        mKeys = new ArrayList<>(aSize);
        mValues = new ArrayList<>(aSize);
    }

    public void put(String aKey, String aValue)
    {
        mKeys.add(aKey);
        mValues.add(aValue);
    }

    public int size()
    {
        return mKeys.size();
    }

    public String getKey(int aIndex)
    {
        return mKeys.get(aIndex);
    }

    public String getValue(int aIndex)
    {
        return mValues.get(aIndex);
    }

    public String get(String aKey)
    {
        int i = mKeys.indexOf(aKey);
        return i < 0 ? null : mValues.get(i);
    }

    public List<String> getAll(String aKey)
    {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < mKeys.size(); i++)
        {
            if (mKeys.get(i).equals(aKey))
            {
                out.add(mValues.get(i));
            }
        }
        return out;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < mKeys.size(); i++)
        {
            sb.append(i == 0 ? "" : ", ").append(mKeys.get(i)).append('=').append(mValues.get(i));
        }
        return sb.append('}').toString();
    }
}
