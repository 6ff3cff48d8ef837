/* Stand-in for the kernel's space change listener (org.dorvitor.container), which is not shipped here. */
package org.dorvitor.container;

public interface ISpaceListener
{
    void spaceChanged();
}
