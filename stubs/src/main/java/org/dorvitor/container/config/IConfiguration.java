/* Stand-in for the kernel's configuration interface (org.dorvitor.container.config), which is not shipped here. */
package org.dorvitor.container.config;

import java.util.Set;

public interface IConfiguration
{
    String getString(String aName);
    String getString(String aName, String aDefault);
    int getInt(String aName, int aDefault);
    long getLong(String aName, long aDefault);
    Set<String> getNames();
}
