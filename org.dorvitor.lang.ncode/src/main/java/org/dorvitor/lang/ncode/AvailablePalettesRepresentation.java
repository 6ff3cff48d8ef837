package org.dorvitor.lang.ncode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSNodeListImpl;
import org.dorvitor.layer0.util.MultiMap;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;

/**
 * Representation class which holds state on all groups and items from related available spaces.
 *
 */
public class AvailablePalettesRepresentation
{
    // Flat list of groups
    List<IHDSNode> mGroups = new ArrayList<IHDSNode>();
    
    // All items, map by the space that they came from
    MultiMap mItemsBySpace = new MultiMap(100, 16);
    
    /**
     * Groups are kept flat, not tied to their space, so every group is later added whatever spaces
     * are chosen.
     */
    public void addGroup(IHDSNode aGroupNode)
    {
        mGroups.add(aGroupNode);
    }
    
    public void addItem(IHDSNode aSpaceNode, IHDSNode aItemNode)
    {
        // Items are keyed by the space node itself, so later lookups must use the same space
        // nodes.
        mItemsBySpace.put(aSpaceNode, aItemNode);
    }

    /** A list of all available spaces */
    public IHDSNodeList getSpaces()
    {
        // Make a list of unique spaces from the keys of the multi-map
        List<IHDSNode> nodes = new ArrayList<IHDSNode>(64);
        
        // Only spaces that contributed at least one endpoint item appear, since addItem is the
        // only way keys are added.
        Iterator i = mItemsBySpace.keyIterator();
        while (i.hasNext())
        {
            IHDSNode spaceNode = (IHDSNode) i.next();
            nodes.add(spaceNode);
        }
        
        return new HDSNodeListImpl(nodes);
    }
    
    /**
     * Populate the provided palette by copying from this representation
     * @param aPalette The empty palette which is to receive groups and items.
     * @param aChosenSpaces All items from these spaces will be added to the palette.
     * @param aModules Used to check that items exist and to build them.
     * @param aContext Used to record warnings and to build items.
     * @throws Exception
     */
    public void populatePalette(PaletteRepresentation aPalette, IHDSNodeList aChosenSpaces, IRepDeployedModules aModules, INKFRequestContext aContext) throws Exception
    {
        // Start by adding all groups to the palette
        for (IHDSNode groupNode : mGroups)
        {
            String id = (String) groupNode.getFirstValue("@id");
            String name = (String) groupNode.getFirstValue("@name");
            String desc = (String) groupNode.getFirstValue("@desc");
            // A non-numeric @order makes parseInt throw, which aborts the whole population.
            String orderString = (String) groupNode.getFirstValue("@order");
            int order = 0;
            if (orderString != null)
            {
                order = Integer.parseInt(orderString);
            } else {
                // Groups without @order get a default just below the item default of
                // Integer.MAX_VALUE.
                order = Integer.MAX_VALUE - 1000;
            }
            aPalette.addGroup(id, name, desc, order);
        }
        
         // For each of the selected spaces, pull out all items and add them to the palette.
        for (IHDSNode spaceNode : aChosenSpaces)
        {
            // A chosen space that is not a key here gives null and adds nothing.
            List<IHDSNode> items = (List<IHDSNode>) mItemsBySpace.get(spaceNode);
            if (items == null)
            {
                // No items from this space. Ignore.
            } else {
                for (IHDSNode itemNode : items)
                {
                    String id = (String) itemNode.getFirstValue("@id");
                    String group = (String) itemNode.getFirstValue("@group");
                    // A missing @group is passed on as the empty string.
                    if (group == null) group = "";
                    
                    String orderString = (String) itemNode.getFirstValue("@order");
                    int order = Integer.MAX_VALUE;
                    if (orderString != null)
                    {
                        order = Integer.parseInt(orderString);
                    }
                    
                    // Copy any args from the palette item
                    IHDSNodeList argNodes = itemNode.getNodes("argument");
                    // Stays null when the item has no argument children, and is passed to the item
                    // that way.
                    OrderedCheapMultiStringMap hardArgs = null;
                    if (argNodes.size() > 0)
                    {
                        hardArgs = new OrderedCheapMultiStringMap(argNodes.size());
                        for (IHDSNode argNode : argNodes)
                        {
                            String argName = (String) argNode.getFirstValue("@name");
                            String argValue = (String) argNode.getValue();
                            hardArgs.put(argName, argValue);
                        }
                    }

                    // Double-check that the item exists, ignore if not.
                    if (aModules.hashForSpaceElement(id) == null)
                    {
                        aContext.logFormatted(1, "MSG_NCODE_PALETTE_NO_ITEM", new Object[] {id});
                        continue;
                    }
                    
                    LogicalEndpointPaletteItem item = new LogicalEndpointPaletteItem(id, hardArgs, order, aModules, aContext);

                    // Copy in any "injected" elements from the palette item
                    IHDSNodeList injectedNodes = itemNode.getNodes("injected");
                    if (injectedNodes.size() > 0)
                    {
                        // All injected children are gathered under one injected__A root. This is
                        // only done when at least one injected child exists.
                        HDSBuilder b = new HDSBuilder();
                        b.pushNode("injected__A");
                        for (IHDSNode injectedNode : injectedNodes)
                        {
                            b.importNode(injectedNode);
                        }
                        item.setAdditionalOutputs(b.getRoot());
                    }
                    // Name, id and class are each overridden only when their attribute is present.
                    String name = (String) itemNode.getFirstValue("@name");
                    if (name != null)
                    {
                        item.overrideName(name);
                    }
                    String idp = (String) itemNode.getFirstValue("@idp");
                    if (idp != null)
                    {
                        item.overrideId(idp);
                    }
                    String cssClass = (String) itemNode.getFirstValue("@class");
                    if (cssClass != null)
                    {
                        item.setClass(cssClass);
                    }
                    aPalette.addEndpoint(group, item, aContext);
                }
            }
        }
        
       
    }
}
