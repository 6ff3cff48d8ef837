package org.dorvitor.layer0.boot;

import java.net.URI;
import java.util.List;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.urii.ISpace;

/**
 * A module as ModuleManager drives it: built from a source, linked, commissioned into a kernel,
 * post-commissioned, and decommissioned again.
 */
public interface IModule
{
    IModuleMeta getMeta();

    URI getSource();

    ISpace[] getSpaces();

    /**
     * @return true when the module's definition changed after the given sync time
     */
    boolean isExpired(long aSyncTime);

    boolean isExpiredOnRestartWithNewModules(List<IModule> aNewModules);

    void linkModule(IKernel aKernel) throws Exception;

    void commissionModule(IKernel aKernel) throws Exception;

    void postCommissionModule() throws Exception;

    void preDecommissionModule() throws Exception;

    void decommisionModule(IKernel aKernel) throws Exception;
}
