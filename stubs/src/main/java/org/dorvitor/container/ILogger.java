/* Stand-in for the kernel's logger interface (org.dorvitor.container), which is not shipped here. */
package org.dorvitor.container;

public interface ILogger
{
    boolean shouldLog(int aLevel);
    void log(int aLevel, Object aSource, String aId, Object... aArgs);
    void logRaw(int aLevel, Object aSource, String aMessage);
}
