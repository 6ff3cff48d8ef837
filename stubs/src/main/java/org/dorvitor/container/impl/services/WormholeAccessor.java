/* Stand-in for the kernel's wormhole service (org.dorvitor.container.impl.services), which is not shipped here: active:wormhole issues uri into the space of that id and version. */
package org.dorvitor.container.impl.services;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.Version;

class WormholeAccessor extends StandardAccessorImpl
{
    WormholeAccessor()
    {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        INKFRequestReadOnly req = aContext.getThisRequest();
        Kernel kernel = (Kernel)aContext.getKernelContext().getKernel();
        Version version = new Version(req.getArgumentValue("version"));
        ISpace space = kernel.getSpace(new SimpleIdentifierImpl(req.getArgumentValue("space")), version, version);
        if (space == null)
        {
            throw new NKFException("EX_NO_SPACE", "No space [" + req.getArgumentValue("space") + "] at version " + version, null);
        }
        INKFRequest inner = aContext.createRequest(req.getArgumentValue("uri"));
        inner.setRequestScope(RequestScopeLevelImpl.createScopeLevel(space, kernel.getRootScope(), false));
        aContext.createResponseFrom(aContext.issueRequestForResponse(inner));
    }
}
