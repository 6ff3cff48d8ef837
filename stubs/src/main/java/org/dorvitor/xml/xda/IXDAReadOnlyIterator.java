/* Stand-in for the kernel's read-only XPath document iterator interface (org.dorvitor.xml.xda), which is not shipped here. */
package org.dorvitor.xml.xda;

/** Walks selected nodes; after next() the XPath methods are relative to the current node. */
public interface IXDAReadOnlyIterator extends IXDAReadOnly
{
    boolean hasNext();
    void next();
}
