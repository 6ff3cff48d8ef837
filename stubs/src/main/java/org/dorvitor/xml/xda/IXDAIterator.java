/* Stand-in for the kernel's XPath document iterator interface with updates (org.dorvitor.xml.xda), which is not shipped here. */
package org.dorvitor.xml.xda;

import javax.xml.xpath.XPathExpressionException;

public interface IXDAIterator extends IXDAReadOnlyIterator
{
    IXDAIterator iterator(String aXPath) throws XPathExpressionException;
    void setText(String aXPath, String aText) throws XPathExpressionException;
    void append(IXDAReadOnly aSource, String aSourceXPath, String aTargetXPath) throws XPathExpressionException;
    void delete(String aXPath) throws XPathExpressionException;
    void appendPath(String aTargetXPath, String aNewPath, String aValue) throws XPathExpressionException;
}
