/* Stand-in for the kernel's HDS value inversion (org.dorvitor.layer0.representation.impl), which is not shipped here. */
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.layer0.representation.IHDSInversion;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

/** Looks nodes up by value (compared as strings), in document order. */
public class HDSInversion implements IHDSInversion
{
    private final Map<String, List<IHDSNode>> mByValue = new HashMap<>();

    public HDSInversion(IHDSNode aRoot)
    {
        add(aRoot);
    }

    private void add(IHDSNode aNode)
    {
        if (aNode.getValue() != null)
        {
            mByValue.computeIfAbsent(aNode.getValue().toString(), k -> new ArrayList<>()).add(aNode);
        }
        for (IHDSNode c : aNode.getChildren())
        {
            add(c);
        }
    }

    public IHDSNodeList getNodes(Object aValue)
    {
        List<IHDSNode> l = aValue == null ? null : mByValue.get(aValue.toString());
        return new HDSNodeListImpl(l == null ? List.of() : l);
    }
}
