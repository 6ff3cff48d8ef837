/* Stand-in for the kernel's kernel-side view of a request context (org.dorvitor.layer0.nkf), which is not shipped here. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.IRequestScopeLevel;

public interface INKFKernelContext
{
    IKernel getKernel();
    IRequestScopeLevel getRequestScope();
    void setRequestScope(IRequestScopeLevel aScope);
}
