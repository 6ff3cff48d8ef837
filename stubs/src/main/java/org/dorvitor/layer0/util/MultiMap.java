/* Stand-in for the kernel's multi-valued map (org.dorvitor.layer0.util), which is not shipped here. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the values of each key in insertion order; keys iterate in insertion order. */
public class MultiMap
{
    private final Map<Object, List<Object>> mMap;
    private final int mValuesSize;

    public MultiMap(int aKeysSize, int aValuesSize)
    {
        mMap = new LinkedHashMap<>(aKeysSize);
        mValuesSize = aValuesSize;
    }

    public void put(Object aKey, Object aValue)
    {
        mMap.computeIfAbsent(aKey, k -> new ArrayList<>(mValuesSize)).add(aValue);
    }

    /** The key's values, or an empty list for an unknown key. */
    public List get(Object aKey)
    {
        List<Object> l = mMap.get(aKey);
        return l == null ? Collections.emptyList() : Collections.unmodifiableList(l);
    }

    public Iterator<Object> keyIterator()
    {
        return Collections.unmodifiableSet(mMap.keySet()).iterator();
    }
}
