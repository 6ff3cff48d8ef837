/* Stand-in for the kernel's response (org.dorvitor.layer0.nkf), which is not shipped here. */
package org.dorvitor.layer0.nkf;

public interface INKFResponse extends INKFResponseReadOnly
{
    int EXPIRY_ALWAYS = 0;
    int EXPIRY_CONSTANT = 1;
    int EXPIRY_NEVER = 2;
    int EXPIRY_DEPENDENT = 3;
    int EXPIRY_MIN_CONSTANT_DEPENDENT = 4;
    int EXPIRY_MAX_CONSTANT_DEPENDENT = 5;

    void setMimeType(String aMimeType);
    void setHeader(String aName, Object aValue);
    void setExpiry(int aType);
    void setExpiry(int aType, long aTime);
    void setNoCache();
}
