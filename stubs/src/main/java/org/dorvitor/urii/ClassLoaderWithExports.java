/* Stand-in for the kernel's space class loader (org.dorvitor.urii), which is not shipped here: every part is on one class path, so it hands on to its parent. */
package org.dorvitor.urii;

public class ClassLoaderWithExports extends ClassLoader
{
    private volatile boolean mInvalidated;

    public ClassLoaderWithExports(ClassLoader aParent)
    {
        super(aParent);
    }

    public void invalidate()
    {
        mInvalidated = true;
    }

    public boolean isInvalidated()
    {
        return mInvalidated;
    }
}
