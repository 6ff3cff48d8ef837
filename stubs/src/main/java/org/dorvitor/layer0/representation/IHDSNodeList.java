/* Stand-in for the kernel's HDS node list interface (org.dorvitor.layer0.representation), which is not shipped here. */
package org.dorvitor.layer0.representation;

import java.util.function.Predicate;

public interface IHDSNodeList extends Iterable<IHDSNode>
{
    int size();
    IHDSNode get(int aIndex);
    IHDSNode getFirstNode();
    Object getFirstValue(String aPath);
    IHDSNodeList getNodes(String aPath);
    IHDSNodeList filter(Predicate<IHDSNode> aPredicate);
}
