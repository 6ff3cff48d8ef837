/* Stand-in for the kernel's space aggregation service (org.dorvitor.container.impl.services), which is not shipped here: active:spaceAggregateHDS gives /spaces/space with id, version and the resource's root for each space that holds the resource. */
package org.dorvitor.container.impl.services;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.Space;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;

class SpaceAggregateAccessor extends StandardAccessorImpl
{
    SpaceAggregateAccessor()
    {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        String uri = aContext.getThisRequest().getArgumentValue("uri");
        Kernel kernel = (Kernel)aContext.getKernelContext().getKernel();
        HDSBuilder b = new HDSBuilder();
        b.pushNode("spaces");
        for (Space s : kernel.getSpaces())
        {
            // an overlay wraps the spaces it imports and holds no resource of its own
            Object[] m = s.isOverlay() ? null : s.match(uri, null);
            if (m != null && ((Space.Entry)m[0]).mId.equals("res"))
            {
                INKFRequest req = aContext.createRequest(uri);
                req.setRequestScope(RequestScopeLevelImpl.createRootScopeLevel(s));
                req.setRepresentationClass(IHDSNode.class);
                IHDSNode resource = (IHDSNode)aContext.issueRequest(req);
                b.pushNode("space");
                b.addNode("id", s.getIdentifier().toString());
                b.addNode("version", s.getVersion().toString());
                b.importChildren(resource);
                b.popNode();
            }
        }
        INKFResponse r = aContext.createResponseFrom(b.getRoot());
        r.setExpiry(INKFResponse.EXPIRY_ALWAYS);
    }
}
