/* Stand-in for the kernel's request exception (org.dorvitor.layer0.nkf), which is not shipped here: an id, a message and the exception it wraps. */
package org.dorvitor.layer0.nkf;

public class NKFException extends Exception
{
    private final String mId;

    public NKFException(String aMessage)
    {
        this(aMessage, aMessage, null);
    }

    public NKFException(String aId, String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
        mId = aId;
    }

    public String getId()
    {
        return mId;
    }

    public String getDeepestId()
    {
        Throwable t = this;
        String id = mId;
        while (t.getCause() != null && t.getCause() != t)
        {
            t = t.getCause();
            id = t instanceof NKFException ? ((NKFException)t).mId : t.getClass().getName();
        }
        return id;
    }

    public String getDeepestMessage()
    {
        Throwable t = this;
        while (t.getCause() != null && t.getCause() != t)
        {
            t = t.getCause();
        }
        return t.getMessage();
    }

    public String toString()
    {
        return "NKFException [" + mId + "] " + getMessage() + (getCause() != null ? " <- " + getCause() : "");
    }
}
