/* Stand-in for the kernel's kernel interface (org.dorvitor.container), which is not shipped here. */
package org.dorvitor.container;

import java.util.Map;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpaceWithIdentity;
import org.dorvitor.urii.impl.Version;

public interface IKernel
{
    ILogger getLogger();
    IConfiguration getConfiguration();
    void addConfigurationListener(IConfigurationListener aListener);
    int getState();
    void setState(int aState);
    void addSpaceListener(ISpaceListener aListener);
    void removeSpaceListener(ISpaceListener aListener);
    ISpaceWithIdentity getSpace(IIdentifier aId, Version aMin, Version aMax);
    Map<Object, Object> getRepresentationCache();
}
