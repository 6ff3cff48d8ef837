/* Stand-in for the kernel's HDS tree node interface (org.dorvitor.layer0.representation), which is not shipped here. */
package org.dorvitor.layer0.representation;

public interface IHDSNode
{
    String getName();
    Object getValue();
    IHDSNode getParent();
    IHDSNode[] getChildren();
    IHDSNodeList getNodes(String aPath);
    IHDSNode getFirstNode(String aPath);
    Object getFirstValue(String aPath);
}
