/* Stand-in for the kernel's logger (org.dorvitor.container.impl), which is not shipped here: writes to standard error, a message's id with its arguments. */
package org.dorvitor.container.impl;

import java.util.Arrays;

import org.dorvitor.container.ILogger;

public class Logger implements ILogger
{
    private static final String[] LEVELS = { "SEVERE", "WARNING", "INFO", "FINE" };
    private volatile int mLevel;

    public Logger(int aLevel)
    {
        mLevel = aLevel;
    }

    public void setLevel(int aLevel)
    {
        mLevel = aLevel;
    }

    public boolean shouldLog(int aLevel)
    {
        return aLevel <= mLevel;
    }

    public void log(int aLevel, Object aSource, String aId, Object... aArgs)
    {
        logRaw(aLevel, aSource, aId + (aArgs == null || aArgs.length == 0 ? "" : " " + Arrays.deepToString(aArgs)));
    }

    public void logRaw(int aLevel, Object aSource, String aMessage)
    {
        if (shouldLog(aLevel))
        {
            String source = aSource == null ? "kernel" : aSource instanceof Class ? ((Class)aSource).getSimpleName() : aSource.getClass().getSimpleName();
            System.err.println("[" + LEVELS[Math.max(0, Math.min(aLevel, 3))] + "] " + source + ": " + aMessage);
        }
    }
}
