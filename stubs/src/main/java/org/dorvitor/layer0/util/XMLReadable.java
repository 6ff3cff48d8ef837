/* Stand-in for the kernel's XPath reader over a DOM node (org.dorvitor.layer0.util), which is not shipped here. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLReadable
{
    private final Node mNode;

    public XMLReadable(Node aNode)
    {
        mNode = aNode;
    }

    /** The elements the XPath (relative to the node) selects. */
    public List<Element> getNodes(String aXPath) throws XPathExpressionException
    {
        NodeList nl = (NodeList) XMLUtils.xpath().evaluate(aXPath, mNode, XPathConstants.NODESET);
        List<Element> out = new ArrayList<>(nl.getLength());
        for (int i = 0; i < nl.getLength(); i++)
        {
            if (nl.item(i) instanceof Element)
            {
                out.add((Element) nl.item(i));
            }
        }
        return out;
    }

    /** The XPath's string value; "" when nothing matches. */
    public String getText(String aXPath) throws XPathExpressionException
    {
        return XMLUtils.xpath().evaluate(aXPath, mNode);
    }
}
