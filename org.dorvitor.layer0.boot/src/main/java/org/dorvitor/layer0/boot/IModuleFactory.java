package org.dorvitor.layer0.boot;

import java.net.URI;

import org.dorvitor.container.IKernel;

/**
 * Builds modules from their sources.
 */
public interface IModuleFactory
{
    /**
     * @return the module, or null when this factory does not build modules from such a source
     */
    IModule createModule(URI aSource, IKernel aKernel) throws Exception;
}
