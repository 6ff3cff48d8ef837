package org.dorvitor.layer0.boot;

import java.net.URI;
import java.util.ResourceBundle;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.urii.IDorviTorException;

/**
 * Helpers of the boot: building modules and reading the boot's settings from the kernel
 * configuration.
 */
public class BootUtils
{
    /**
     * Asks each factory in turn; fails when none builds the source.
     */
    public static IModule buildModule(URI aSource, IKernel aKernel, IModuleFactory[] aFactories) throws Exception
    {
        for (IModuleFactory f : aFactories)
        {
            IModule m = f.createModule(aSource, aKernel);
            if (m != null)
            {
                return m;
            }
        }
        throw new IllegalArgumentException("No module factory builds " + aSource);
    }

    /**
     * The install path, a URI ending in '/', from dorvitor.install.path.
     */
    public static String getInstallPath(IConfiguration aConfig)
    {
        return aConfig.getString("dorvitor.install.path");
    }

    /**
     * True when the kernel was started from inside a jar, so there are no files to watch.
     */
    public static boolean bootedFromJar(IConfiguration aConfig)
    {
        String path = getInstallPath(aConfig);
        return path != null && path.startsWith("jar:");
    }

    /**
     * The property as a URI, or null when it is not set.
     */
    public static URI getKernelURIProperty(IConfiguration aConfig, String aName) throws IDorviTorException
    {
        String value = aConfig.getString(aName);
        if (value == null || value.trim().length() == 0)
        {
            return null;
        }
        try
        {
            return new URI(value.trim());
        }
        catch (Exception e)
        {
            throw new IDorviTorException("Kernel property " + aName + " is not a URI: " + value, e);
        }
    }

    /**
     * Drops what classes of modules just unloaded may have left cached.
     */
    public static void cleanupOnHotRestart()
    {
        ResourceBundle.clearCache();
    }
}
