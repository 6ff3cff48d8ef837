/* Stand-in for the kernel's module list service (org.dorvitor.container.impl.services), which is not shipped here: active:moduleList, the modules ModuleManager holds, as IRepDeployedModules. */
package org.dorvitor.container.impl.services;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.container.impl.Space;
import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.ISpace;

class ModuleListAccessor extends StandardAccessorImpl
{
    ModuleListAccessor()
    {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        INKFResponse r = aContext.createResponseFrom(new DeployedModules(ModuleManager.getSingleton()));
        r.setExpiry(INKFResponse.EXPIRY_ALWAYS);
    }

    private static class DeployedModules implements IRepDeployedModules
    {
        private final IHDSNode mHierarchy;
        private final Map<String, Space> mSpaces = new HashMap<String, Space>();

        DeployedModules(ModuleManager aManager)
        {
            HDSBuilder b = new HDSBuilder();
            b.pushNode("modules");
            if (aManager != null)
            {
                for (IModule m : aManager.getModules())
                {
                    IModuleMeta meta = m.getMeta();
                    b.pushNode("module");
                    b.addNode("id", meta.getIdentifier());
                    b.addNode("version", meta.getVersion());
                    b.addNode("name", meta.getName());
                    b.pushNode("spaces");
                    for (ISpace s : m.getSpaces())
                    {
                        Space space = (Space)s;
                        String hash = Integer.toHexString(System.identityHashCode(space));
                        mSpaces.put(hash, space);
                        b.pushNode("space");
                        b.addNode("id", space.getIdentifier().toString());
                        b.addNode("name", space.getName());
                        b.addNode("version", space.getVersion().toString());
                        b.addNode("hash", hash);
                        b.popNode();
                    }
                    b.popNode();
                    b.popNode();
                }
            }
            mHierarchy = b.getRoot();
        }

        public String toString()
        {
            return mHierarchy.toString();
        }

        public IHDSNode getHierarchy()
        {
            return mHierarchy;
        }

        public Object componentForHash(String aHash)
        {
            return aHash == null ? null : mSpaces.get(aHash);
        }

        public String hashForSpaceElement(String aElementId)
        {
            for (Map.Entry<String, Space> e : mSpaces.entrySet())
            {
                if (e.getValue().match(null, aElementId) != null)
                {
                    return e.getKey();
                }
            }
            return null;
        }
    }
}
