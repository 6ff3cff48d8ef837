/* Stand-in for the kernel's HDS index specification interface (org.dorvitor.layer0.representation), which is not shipped here. */
package org.dorvitor.layer0.representation;

public interface IHDSIndexSpecification
{
    IHDSNodeList getNodesToIndex(IHDSNode aContextNode);
    Object getKeyValue(IHDSNode aNodeToIndex);
}
