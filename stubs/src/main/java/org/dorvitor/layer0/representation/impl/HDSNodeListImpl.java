/* Stand-in for the kernel's HDS node list (org.dorvitor.layer0.representation.impl), which is not shipped here. */
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

public class HDSNodeListImpl implements IHDSNodeList
{
    private final List<IHDSNode> mNodes;

    public HDSNodeListImpl(List<? extends IHDSNode> aNodes)
    {
        mNodes = Collections.unmodifiableList(new ArrayList<IHDSNode>(aNodes));
    }

    public int size()
    {
        return mNodes.size();
    }

    public IHDSNode get(int aIndex)
    {
        return mNodes.get(aIndex);
    }

    public IHDSNode getFirstNode()
    {
        return mNodes.isEmpty() ? null : mNodes.get(0);
    }

    public Object getFirstValue(String aPath)
    {
        for (IHDSNode n : mNodes)
        {
            IHDSNode f = n.getFirstNode(aPath);
            if (f != null)
            {
                return f.getValue();
            }
        }
        return null;
    }

    public IHDSNodeList getNodes(String aPath)
    {
        return new HDSNodeListImpl(HDSNodeImpl.select(mNodes, aPath));
    }

    public IHDSNodeList filter(Predicate<IHDSNode> aPredicate)
    {
        List<IHDSNode> out = new ArrayList<>();
        for (IHDSNode n : mNodes)
        {
            if (aPredicate.test(n))
            {
                out.add(n);
            }
        }
        return new HDSNodeListImpl(out);
    }

    public Iterator<IHDSNode> iterator()
    {
        return mNodes.iterator();
    }

    public String toString()
    {
        return mNodes.toString();
    }
}
