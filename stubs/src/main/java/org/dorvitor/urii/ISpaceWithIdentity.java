/* Stand-in for the kernel's space-with-identity interface (org.dorvitor.urii), which is not shipped here. */
package org.dorvitor.urii;

import org.dorvitor.urii.impl.Version;

public interface ISpaceWithIdentity extends ISpace
{
    IIdentifier getIdentifier();
    Version getVersion();
    String getName();
}
