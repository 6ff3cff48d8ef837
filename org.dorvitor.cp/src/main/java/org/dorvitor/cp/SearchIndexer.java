/*
 * Builds a search-index document for the control panel, with one item per configured panel and one
 * per icon inside each panel. Each item is a list of fields flagged for indexing and storage.
 * onSource first locates the control panel module's wrapped space in the deployed module
 * hierarchy. It then walks the panel config and calls index for every panel and icon, so all items
 * go into one HDSBuilder whose root becomes the response.
 */
package org.dorvitor.cp;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSPredicateFactory;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;

public class SearchIndexer extends StandardAccessorImpl {

    public void onSource(INKFRequestContext aContext) throws Exception {
        ControlPanelConfig config = aContext.source("active:controlPanelConfig", ControlPanelConfig.class);
        // Shared by every index call; each call pushes and pops a complete item, so the builder is
        // back at its root between calls.
        HDSBuilder b = new HDSBuilder();
        // locate the wrapped space of the control panel module

        IRepDeployedModules dep = aContext.source("active:moduleList", IRepDeployedModules.class);

        IHDSNode hierarchy = dep.getHierarchy();
        IHDSNode cpModule = hierarchy.getNodes("/modules/module").filter(HDSPredicateFactory.namedChildStringEquals("id", "urn:org:dorvitor:nkse:control:panel2")).getFirstNode();

        String wrappedSpaceHash = null;
        // Every space node anywhere under the module is checked, and a later match overwrites an
        // earlier one, so the last space whose name contains Wrapped wins; with no match the hash
        // stays null.
        for (IHDSNode space : cpModule.getNodes("//space")) {
            if (space.getFirstValue("name").toString().contains("Wrapped")) {
                wrappedSpaceHash = space.getFirstValue("hash").toString();
            }
        }
        ISpace wrappedSpace = (ISpace) dep.componentForHash(wrappedSpaceHash);
        RequestScopeLevelImpl.createNonDurableScopeLevel(wrappedSpace, aContext.getKernelContext().getRequestScope());

        // now index configured panels with full icon information
        // this encapsulation should probably be done in ControlPanelConfig

        for (IHDSNode panel : config.getPanels().getNodes("/panels/panel")) {
            // Each value is cast to String, so a non-string value fails here with a
            // ClassCastException.
            String id = (String) panel.getFirstValue("id");
            String panelName = (String) panel.getFirstValue("title");
            String panelSubtitle = (String) panel.getFirstValue("subtitle");
            String keyword = (String) panel.getFirstValue("keywords");
            // first index the panel itself
            index(panelName, null, panelSubtitle, "/panel/" + id, keyword, b);
            // now index the icons within the panel
            IHDSNode panelStuff = config.getPanel(id.trim());
            for (IHDSNode icon : panelStuff.getNodes("/panel/icons/icon")) {
                String title = (String) icon.getFirstValue("title");
                String desc = (String) icon.getFirstValue("subtitle");
                String docid = (String) icon.getFirstValue("path");
                // Reuses keyword for the icon; the panel's own keyword was already consumed by the
                // panel's index call above.
                keyword = (String) icon.getFirstValue("keywords");
                // Passing the panel title gives icon items a dtitle field, which panel items never
                // get because they pass null.
                index(title, panelName, desc, docid, keyword, b);
            }
        }
        aContext.createResponseFrom(b.getRoot());
    }

    private void index(String title, String panelName, String desc, String docid, String keyword, HDSBuilder b) {
        // build one search item
        b.pushNode("item");

        b.pushNode("field");
        // resolverID and documentID are stored but not indexed, so they come back with a hit
        // without being searchable themselves.
        b.addNode("@index", "NO");
        b.addNode("@store", "YES");
        b.addNode("name", "resolverID");
        b.addNode("value", "cpSearchResolver");
        b.popNode();

        b.pushNode("field");
        b.addNode("@index", "ANALYZED");
        b.addNode("@store", "YES");
        b.addNode("name", "category");
        b.addNode("value", "cp");
        b.popNode();

        b.pushNode("field");
        b.addNode("@index", "NO");
        b.addNode("@store", "YES");
        b.addNode("name", "documentID");
        b.addNode("value", docid);
        b.popNode();

        b.pushNode("field");
        b.addNode("@index", "ANALYZED");
        b.addNode("@store", "YES");
        b.addNode("name", "title");
        b.addNode("value", title);
        b.popNode();

        if (panelName != null) {
            // do not index panel name for the panels themselves (only for the icons within a panel)
            b.pushNode("field");
            b.addNode("@index", "NO");
            b.addNode("@store", "YES");
            b.addNode("name", "dtitle");
            // For panel System and icon Logs the stored display title is System / Logs.
            b.addNode("value", panelName + " / " + title);
            b.popNode();
        }

        b.pushNode("field");
        b.addNode("@index", "ANALYZED");
        b.addNode("@store", "YES");
        b.addNode("name", "desc");
        b.addNode("value", desc);
        b.popNode();

        // A null or empty keyword adds no field; a present keyword is indexed but not stored, so
        // it can match a search without being returned.
        if (keyword != null && keyword.length() > 0) {
            b.pushNode("field");
            b.addNode("@index", "ANALYZED");
            b.addNode("@store", "NO");
            b.addNode("name", "keywords");
            b.addNode("value", keyword);
            b.popNode();
        }

        // Closes the item; the field pushes and pops above are balanced, so this pop returns the
        // builder to its root.
        b.popNode();
    }

}
