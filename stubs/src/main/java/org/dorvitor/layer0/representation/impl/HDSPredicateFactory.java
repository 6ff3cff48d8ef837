/* Stand-in for the kernel's HDS predicate factory (org.dorvitor.layer0.representation.impl), which is not shipped here. */
package org.dorvitor.layer0.representation.impl;

import java.util.function.Predicate;

import org.dorvitor.layer0.representation.IHDSNode;

public class HDSPredicateFactory
{
    /** True when a child named aChildName has a value whose toString equals aValue. */
    public static Predicate<IHDSNode> namedChildStringEquals(String aChildName, String aValue)
    {
        return node ->
        {
            for (IHDSNode c : node.getChildren())
            {
                if (aChildName.equals(c.getName()) && c.getValue() != null && c.getValue().toString().equals(aValue))
                {
                    return true;
                }
            }
            return false;
        };
    }

    public static Predicate<IHDSNode> hasChild(String aChildName)
    {
        return node ->
        {
            for (IHDSNode c : node.getChildren())
            {
                if (aChildName.equals(c.getName()))
                {
                    return true;
                }
            }
            return false;
        };
    }
}
