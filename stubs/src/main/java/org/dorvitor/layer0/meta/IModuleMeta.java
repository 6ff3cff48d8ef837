/* Stand-in for the kernel's module metadata (org.dorvitor.layer0.meta), which is not shipped here. */
package org.dorvitor.layer0.meta;

import java.net.URI;

public interface IModuleMeta
{
    String getIdentifier();
    String getVersion();
    String getName();
    URI getSource();
}
