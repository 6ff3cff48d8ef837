package org.dorvitor.lang.ncode;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSPredicateFactory;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.impl.Version;

/**
 * Accessor and associated machinery to emit a list of available palettes.
 * 
 * The available palettes are from active:spaceAggregateHDS but only with
 * the latest version of each space.
 *
 */
public class AvailablePalettesAccessor extends StandardAccessorImpl
{
    /**
     * Builds the palette representation from every space's palette, keeping only the highest
     * version of each space id.
     */
    public void onSource(INKFRequestContext aContext) throws Exception
    {
        // Generate the palette HDS
        AvailablePalettesRepresentation result = new AvailablePalettesRepresentation();
        
        // Aggregates res:/etc/system/CDEPalette.xml across spaces into one HDS tree, read below as
        // /spaces/space entries.
        INKFRequest req = aContext.createRequest("active:spaceAggregateHDS");
        req.addArgument("uri", "res:/etc/system/CDEPalette.xml");
        req.setRepresentationClass(IHDSNode.class);
        IHDSNode hds = (IHDSNode)aContext.issueRequest(req);
        
        // Get all of the spaces, holding one entry with the most recent version
        // for each space id.
        IHDSNodeList spaces = hds.getNodes("/spaces/space").filter(HDSPredicateFactory.hasChild("palette"));
        Map<String, IHDSNode> spacesById = new HashMap<String, IHDSNode>();
        
        // Prune the spaces to just the most recent entries.
        for (IHDSNode spaceNode : spaces)
        {
            // The id is trimmed, so ids differing only in surrounding whitespace count as the same
            // space.
            String id = spaceNode.getFirstValue("id").toString().trim();
            IHDSNode found = spacesById.get(id);
            if (found == null)
            {
                spacesById.put(id, spaceNode);
            } else {
                Version v1 = new Version(spaceNode.getFirstValue("version").toString().trim());
                Version v2 = new Version(found.getFirstValue("version").toString().trim());
                
                // Replaces only on a strictly greater version, so of two equal versions the one
                // met first is kept.
                if (v1.isGreaterThan(v2))
                {
                    spacesById.put(id, spaceNode);
                }
            }
        }
        
        // Add all groups and items from the most recent spaces.
        for (IHDSNode spaceNode : spacesById.values())
        {
            // Never null here, because spaces were filtered to those having a palette child.
            IHDSNode paletteNode = spaceNode.getFirstNode("palette");
            for (IHDSNode itemNode : paletteNode.getChildren())
            {
                // Children other than group and endpoint are ignored.
                String nodeName = itemNode.getName();
                if (nodeName.equals("group"))
                {
                    result.addGroup(itemNode);
                }
                else if (nodeName.equals("endpoint"))
                {
                    result.addItem(spaceNode, itemNode);
                }
            }
        }
        
        // Set the result
        aContext.createResponseFrom(result);
    }
}
