/* Stand-in for the kernel's HDS key index (org.dorvitor.layer0.representation.impl), which is not shipped here. */
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.layer0.representation.IHDSIndex;
import org.dorvitor.layer0.representation.IHDSIndexSpecification;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;

public class HDSIndex implements IHDSIndex
{
    private final Map<Object, List<IHDSNode>> mIndex = new HashMap<>();

    public HDSIndex(IHDSNode aRoot, IHDSIndexSpecification aSpec)
    {
        for (IHDSNode n : aSpec.getNodesToIndex(aRoot))
        {
            mIndex.computeIfAbsent(aSpec.getKeyValue(n), k -> new ArrayList<>()).add(n);
        }
    }

    public IHDSNodeList get(Object aKey)
    {
        List<IHDSNode> l = mIndex.get(aKey);
        return new HDSNodeListImpl(l == null ? List.of() : l);
    }
}
