/* Stand-in for the kernel's request (org.dorvitor.layer0.nkf), which is not shipped here. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestScopeLevel;

public interface INKFRequest extends INKFRequestReadOnly
{
    void addArgument(String aName, String aIdentifier);
    void addArgumentByValue(String aName, Object aValue);
    void addArgumentFromResponse(String aName, INKFResponseReadOnly aResponse);
    void setRepresentationClass(Class aClass);
    void setRequestScope(IRequestScopeLevel aScope);
    void setVerb(int aVerb);
    void setHeader(String aName, Object aValue);
}
