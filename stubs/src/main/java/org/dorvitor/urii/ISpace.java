/* Stand-in for the kernel's space interface (org.dorvitor.urii), which is not shipped here. */
package org.dorvitor.urii;

public interface ISpace
{
    ClassLoaderWithExports getClassLoader();
}
