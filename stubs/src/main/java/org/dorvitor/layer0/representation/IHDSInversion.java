/* Stand-in for the kernel's HDS value-to-node inversion interface (org.dorvitor.layer0.representation), which is not shipped here. */
package org.dorvitor.layer0.representation;

public interface IHDSInversion
{
    IHDSNodeList getNodes(Object aValue);
}
