/* Stand-in for the kernel's deployed modules representation (org.dorvitor.ext.system.representation), which is not shipped here. */
package org.dorvitor.ext.system.representation;

import org.dorvitor.layer0.representation.IHDSNode;

public interface IRepDeployedModules
{
    /** /modules/module with id, version, name and spaces/space with id, name, version and hash. */
    IHDSNode getHierarchy();
    /** The space with that hash, or null. */
    Object componentForHash(String aHash);
    /** The hash of the space holding an endpoint with that id, or null. */
    String hashForSpaceElement(String aElementId);
}
