/* Stand-in for the kernel's read-only request (org.dorvitor.layer0.nkf), which is not shipped here. */
package org.dorvitor.layer0.nkf;

public interface INKFRequestReadOnly
{
    String getIdentifier();
    int getVerb();
    Class getRepresentationClass();
    boolean argumentExists(String aName);
    int getArgumentCount();
    String getArgumentName(int aIndex);
    String getArgumentValue(int aIndex);
    String getArgumentValue(String aName);
    String getResolvedElementId();
    INKFRequest getIssuableClone();
}
