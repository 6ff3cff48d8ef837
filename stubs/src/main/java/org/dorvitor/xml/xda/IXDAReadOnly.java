/* Stand-in for the kernel's read-only XPath document access interface (org.dorvitor.xml.xda), which is not shipped here. */
package org.dorvitor.xml.xda;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public interface IXDAReadOnly
{
    Node getRoot();
    boolean isTrue(String aXPath) throws XPathExpressionException;
    String getText(String aXPath, boolean aTrim) throws XPathExpressionException;
    String eval(String aXPath) throws XPathExpressionException;
    IXDAReadOnlyIterator readOnlyIterator(String aXPath) throws XPathExpressionException;
}
