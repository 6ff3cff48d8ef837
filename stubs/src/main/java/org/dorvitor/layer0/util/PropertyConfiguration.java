/* Stand-in for the kernel's properties-file configuration (org.dorvitor.layer0.util), which is not shipped here. */
package org.dorvitor.layer0.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.dorvitor.container.config.IConfiguration;

/** Properties loaded from a file, plus values set in memory, which a reload keeps. */
public class PropertyConfiguration implements IConfiguration
{
    private final File mFile;
    private final long mLastModified;
    private final Map<String, String> mValues = new ConcurrentHashMap<>();
    private final Map<String, String> mSet = new ConcurrentHashMap<>();

    public PropertyConfiguration(File aFile) throws IOException
    {
        mFile = aFile;
        mLastModified = aFile.lastModified();
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(aFile))
        {
            p.load(in);
        }
        for (String name : p.stringPropertyNames())
        {
            mValues.put(name, p.getProperty(name));
        }
    }

    /** Reloads the file of aOld, keeping the values set on it. */
    public PropertyConfiguration(PropertyConfiguration aOld) throws IOException
    {
        this(aOld.mFile);
        for (Map.Entry<String, String> e : aOld.mSet.entrySet())
        {
            set(e.getKey(), e.getValue());
        }
    }

    public boolean isExpired()
    {
        return mFile.lastModified() != mLastModified;
    }

    /** Sets a value in memory; null removes it. */
    public void set(String aName, String aValue)
    {
        if (aValue == null)
        {
            mSet.remove(aName);
            mValues.remove(aName);
        }
        else
        {
            mSet.put(aName, aValue);
            mValues.put(aName, aValue);
        }
    }

    public String getString(String aName)
    {
        return mValues.get(aName);
    }

    public String getString(String aName, String aDefault)
    {
        String v = mValues.get(aName);
        return v == null ? aDefault : v;
    }

    public int getInt(String aName, int aDefault)
    {
        try
        {
            return Integer.parseInt(mValues.get(aName).trim());
        }
        catch (Exception e)
        {
            return aDefault;
        }
    }

    public long getLong(String aName, long aDefault)
    {
        try
        {
            return Long.parseLong(mValues.get(aName).trim());
        }
        catch (Exception e)
        {
            return aDefault;
        }
    }

    public Set<String> getNames()
    {
        return new TreeSet<>(mValues.keySet());
    }
}
