/* Stand-in for the kernel's identifier interface (org.dorvitor.urii), which is not shipped here. */
package org.dorvitor.urii;

public interface IIdentifier
{
    String toString();
}
