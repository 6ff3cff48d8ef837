package org.dorvitor.cp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

/**
 * The control panel's configuration, gathered from the res:/etc/system/ControlPanel.xml that spaces
 * ship: the panels, and the icons in each panel.
 */
public class ControlPanelConfig {

    private final IHDSNode mPanels;
    private final Map<String, IHDSNode> mPanelsById = new LinkedHashMap<String, IHDSNode>();

    /**
     * @param aAggregate the aggregate of every space's ControlPanel.xml: /spaces/space/panels/panel
     * with id, title, subtitle, keywords and icon children (title, subtitle, path, icon, keywords)
     */
    public ControlPanelConfig(IHDSNode aAggregate) {
        // panels of the same id in several spaces are one panel holding all their icons
        Map<String, IHDSNode[]> panels = new LinkedHashMap<String, IHDSNode[]>();
        for (IHDSNode panel : aAggregate.getNodes("//panel")) {
            String id = ((String) panel.getFirstValue("id")).trim();
            IHDSNode[] found = panels.get(id);
            panels.put(id, found == null ? new IHDSNode[] { panel } : append(found, panel));
        }
        HDSBuilder all = new HDSBuilder();
        all.pushNode("panels");
        for (Map.Entry<String, IHDSNode[]> e : panels.entrySet()) {
            IHDSNode first = e.getValue()[0];
            all.pushNode("panel");
            all.addNode("id", e.getKey());
            copy(first, all, "title", "subtitle", "keywords");
            all.popNode();

            HDSBuilder b = new HDSBuilder();
            b.pushNode("panel");
            b.addNode("id", e.getKey());
            copy(first, b, "title", "subtitle", "keywords");
            b.pushNode("icons");
            for (IHDSNode panel : e.getValue()) {
                for (IHDSNode icon : panel.getNodes("icon")) {
                    b.pushNode("icon");
                    copy(icon, b, "title", "subtitle", "path", "icon", "keywords");
                    b.addNode("panel", e.getKey());
                    b.popNode();
                }
            }
            mPanelsById.put(e.getKey(), b.getRoot());
        }
        mPanels = all.getRoot();
    }

    private static IHDSNode[] append(IHDSNode[] aNodes, IHDSNode aNode) {
        IHDSNode[] result = new IHDSNode[aNodes.length + 1];
        System.arraycopy(aNodes, 0, result, 0, aNodes.length);
        result[aNodes.length] = aNode;
        return result;
    }

    private static void copy(IHDSNode aFrom, HDSBuilder aTo, String... aNames) {
        for (String name : aNames) {
            Object value = aFrom.getFirstValue(name);
            if (value != null) {
                aTo.addNode(name, value.toString().trim());
            }
        }
    }

    /**
     * @return /panels/panel with id, title, subtitle and keywords
     */
    public IHDSNode getPanels() {
        return mPanels;
    }

    /**
     * @return /panel with id, title, subtitle, keywords and icons/icon, or null for an unknown id
     */
    public IHDSNode getPanel(String aId) {
        return mPanelsById.get(aId);
    }

    /**
     * @return the icon whose path is the given path, with the id of its panel, or null
     */
    public IHDSNode getIconForPath(String aPath) {
        for (IHDSNode panel : mPanelsById.values()) {
            for (IHDSNode icon : panel.getNodes("/panel/icons/icon")) {
                if (aPath.equals(icon.getFirstValue("path"))) {
                    return icon;
                }
            }
        }
        return null;
    }
}
