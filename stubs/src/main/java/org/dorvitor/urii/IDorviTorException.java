/* Stand-in for the kernel's checked exception (org.dorvitor.urii), which is not shipped here. */
package org.dorvitor.urii;

public class IDorviTorException extends Exception
{
    public IDorviTorException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }
}
