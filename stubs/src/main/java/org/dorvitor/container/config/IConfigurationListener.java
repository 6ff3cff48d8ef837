/* Stand-in for the kernel's configuration listener interface (org.dorvitor.container.config), which is not shipped here. */
package org.dorvitor.container.config;

public interface IConfigurationListener
{
    void configurationChanged(IConfiguration aConfiguration);
}
