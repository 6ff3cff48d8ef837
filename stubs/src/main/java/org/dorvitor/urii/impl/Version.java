/* Stand-in for the kernel's version (org.dorvitor.urii.impl), which is not shipped here: dotted numbers, compared part by part. */
package org.dorvitor.urii.impl;

public class Version implements Comparable<Version>
{
    private final int[] mParts;

    public Version(String aVersion)
    {
        String[] s = aVersion.trim().split("\\.");
        mParts = new int[s.length];
        for (int i = 0; i < s.length; i++)
        {
            mParts[i] = Integer.parseInt(s[i]);
        }
    }

    public int compareTo(Version aOther)
    {
        for (int i = 0; i < Math.max(mParts.length, aOther.mParts.length); i++)
        {
            int a = i < mParts.length ? mParts[i] : 0;
            int b = i < aOther.mParts.length ? aOther.mParts[i] : 0;
            if (a != b)
            {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean isGreaterThan(Version aOther)
    {
        return compareTo(aOther) > 0;
    }

    public boolean equals(Object aOther)
    {
        return aOther instanceof Version && compareTo((Version)aOther) == 0;
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    public String toString()
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < mParts.length; i++)
        {
            b.append(i == 0 ? "" : ".").append(mParts[i]);
        }
        return b.toString();
    }
}
