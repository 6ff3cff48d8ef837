/* Stand-in for the kernel's HTTP response redirect (org.dorvitor.container.impl.services), which is not shipped here: httpResponse:/redirect keeps what is sunk to it, and the start prints it. */
package org.dorvitor.container.impl.services;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class RedirectAccessor extends StandardAccessorImpl
{
    public static final RedirectAccessor INSTANCE = new RedirectAccessor();
    private volatile Object mRedirect;

    public void onSink(INKFRequestContext aContext) throws Exception
    {
        mRedirect = aContext.sourcePrimary(Object.class);
    }

    /** The last redirect sunk, cleared by taking it. */
    public Object take()
    {
        Object r = mRedirect;
        mRedirect = null;
        return r;
    }
}
