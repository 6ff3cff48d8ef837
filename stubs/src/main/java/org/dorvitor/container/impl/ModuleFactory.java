/* Stand-in for the kernel's module factory (org.dorvitor.container.impl), which is not shipped here: builds a module from a folder holding a module.xml. */
package org.dorvitor.container.impl;

import java.io.File;
import java.net.URI;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.boot.IModule;
import org.dorvitor.layer0.boot.IModuleFactory;

public class ModuleFactory implements IModuleFactory
{
    public IModule createModule(URI aSource, IKernel aKernel) throws Exception
    {
        if (!"file".equals(aSource.getScheme()))
        {
            return null;
        }
        File definition = new File(new File(aSource), "module.xml");
        return definition.isFile() ? new Module(aSource, definition, (Kernel)aKernel) : null;
    }
}
