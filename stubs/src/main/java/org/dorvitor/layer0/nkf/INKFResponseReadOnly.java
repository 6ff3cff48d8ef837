/* Stand-in for the kernel's read-only response (org.dorvitor.layer0.nkf), which is not shipped here. */
package org.dorvitor.layer0.nkf;

public interface INKFResponseReadOnly
{
    Object getRepresentation();
    String getMimeType();
    boolean hasHeader(String aName);
    Object getHeader(String aName);
    java.util.Set<String> getHeaderNames();
    boolean isExpired();
}
