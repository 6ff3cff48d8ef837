/* Stand-in for the kernel's message catalogue interface (org.dorvitor.container), which is not shipped here. */
package org.dorvitor.container;

public interface IMessages
{
    String format(String aId, Object... aArgs);
}
