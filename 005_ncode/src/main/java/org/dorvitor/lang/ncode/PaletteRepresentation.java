package org.dorvitor.lang.ncode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

/**
 * A palette: groups, each holding the endpoint items added to it, both kept in their order.
 */
public class PaletteRepresentation
{
    private final List<Object[]> mGroups = new ArrayList<Object[]>();
    private final List<Object[]> mItems = new ArrayList<Object[]>();

    public void addGroup(String aId, String aName, String aDesc, int aOrder)
    {
        mGroups.add(new Object[] { aId, aName, aDesc, aOrder });
    }

    public void addEndpoint(String aGroup, LogicalEndpointPaletteItem aItem, INKFRequestContext aContext)
    {
        mItems.add(new Object[] { aGroup, aItem });
    }

    /**
     * @return /palette/group with @id, @name, @desc, @order and its items, each ordered by order
     */
    public IHDSNode getPalette()
    {
        List<Object[]> groups = new ArrayList<Object[]>(mGroups);
        groups.sort(Comparator.comparingInt(g -> (Integer) g[3]));
        List<Object[]> items = new ArrayList<Object[]>(mItems);
        items.sort(Comparator.comparingInt(i -> ((LogicalEndpointPaletteItem) i[1]).getOrder()));
        HDSBuilder b = new HDSBuilder();
        b.pushNode("palette");
        for (Object[] group : groups)
        {
            b.pushNode("group");
            b.addNode("@id", group[0]);
            b.addNode("@name", group[1]);
            b.addNode("@desc", group[2]);
            b.addNode("@order", group[3]);
            for (Object[] item : items)
            {
                if (group[0].equals(item[0]))
                {
                    b.importNode(((LogicalEndpointPaletteItem) item[1]).getItem());
                }
            }
            b.popNode();
        }
        return b.getRoot();
    }
}
