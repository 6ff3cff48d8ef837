package org.dorvitor.lang.ncode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Count map supports the adding and incrementing of the count of a value. */
public class CountMap
{
    private Map<Object, Integer> mMap = new HashMap<Object, Integer>();
    
    public CountMap() {}
    
    /**
     * Copies every count into a new map, so later increments on either map do not affect the
     * other.
     */
    public CountMap(CountMap aOther)
    {
        for (Object key : aOther.keySet())
        {
            mMap.put(key, aOther.get(key));
        }
    }
    
    /** Increment the count for the object and return the incremented count. */
    public int increment(Object aKey)
    {
        // An absent key counts as zero, so the first increment stores and returns 1.
        Integer v = mMap.get(aKey);
        if (v == null)
        {
            v = 1;
        } else {
            v = v + 1;
        }
        mMap.put(aKey, v);
        
        return v;
    }
    
    /** Retrieve the current count for the object. */
    public int get(Object aKey)
    {
        // Keys never incremented report 0 rather than null.
        Integer result = mMap.get(aKey);
        if (result == null)
        {
            return 0;
        } else {
            return result;
        }
    }
    
    /**
     * Returns the backing HashMap's live key view, so removing a key here drops its count.
     */
    public Set<Object> keySet()
    {
        return mMap.keySet();
    }
}
