/* Stand-in for the kernel's HDS index interface (org.dorvitor.layer0.representation), which is not shipped here. */
package org.dorvitor.layer0.representation;

public interface IHDSIndex
{
    IHDSNodeList get(Object aKey);
}
