/* Stand-in for the kernel's request scope class loader (org.dorvitor.layer0.util), which is not shipped here: finds classes through the class loaders of the scope's spaces. */
package org.dorvitor.layer0.util;

import org.dorvitor.request.IRequestScopeLevel;

public class RequestScopeClassLoader extends ClassLoader
{
    private final IRequestScopeLevel mScope;

    public RequestScopeClassLoader(IRequestScopeLevel aScope)
    {
        super(RequestScopeClassLoader.class.getClassLoader());
        mScope = aScope;
    }

    protected Class<?> findClass(String aName) throws ClassNotFoundException
    {
        for (IRequestScopeLevel l = mScope; l != null; l = l.getParent())
        {
            ClassLoader cl = l.getSpace().getClassLoader();
            if (cl != null)
            {
                try
                {
                    return cl.loadClass(aName);
                }
                catch (ClassNotFoundException e)
                {
                }
            }
        }
        throw new ClassNotFoundException(aName);
    }
}
