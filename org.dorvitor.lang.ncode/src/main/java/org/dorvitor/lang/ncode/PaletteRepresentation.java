package org.dorvitor.lang.ncode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

/**
 * A palette: groups, one per id (the first added), each holding the endpoint items added to it,
 * both kept in their order.
 */
public class PaletteRepresentation
{
    private final Map<String, Object[]> mGroups = new LinkedHashMap<String, Object[]>();
    private final List<Object[]> mItems = new ArrayList<Object[]>();

    public void addGroup(String aId, String aName, String aDesc, int aOrder)
    {
        mGroups.putIfAbsent(aId, new Object[] { aId, aName, aDesc, aOrder });
    }

    public void addEndpoint(String aGroup, LogicalEndpointPaletteItem aItem, INKFRequestContext aContext)
    {
        mItems.add(new Object[] { aGroup, aItem });
    }

    /**
     * @return /palette/group with @id, @name, @desc, @order and its items, each ordered by order;
     * an item whose group was not added gets a group of that id, ordered last
     */
    public IHDSNode getPalette()
    {
        Map<String, Object[]> byId = new LinkedHashMap<String, Object[]>(mGroups);
        for (Object[] item : mItems)
        {
            byId.putIfAbsent((String) item[0], new Object[] { item[0], null, null, Integer.MAX_VALUE });
        }
        List<Object[]> groups = new ArrayList<Object[]>(byId.values());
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
                if (Objects.equals(group[0], item[0]))
                {
                    b.importNode(((LogicalEndpointPaletteItem) item[1]).getItem());
                }
            }
            b.popNode();
        }
        return b.getRoot();
    }
}
