/* Stand-in for the kernel's XPath rule validator (org.dorvitor.layer0.util), which is not shipped here. */
package org.dorvitor.layer0.util;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FastSchematron
{
    /** Rules are (XPath, message id) pairs; each node a rule's XPath selects in the root's document gives a (node, message id) pair. */
    public static PairList validate(Element aRoot, PairList aRules) throws XPathExpressionException
    {
        Node doc = aRoot.getOwnerDocument() != null ? aRoot.getOwnerDocument() : aRoot;
        PairList errors = new PairList(4);
        for (int i = 0; i < aRules.size(); i++)
        {
            String xpath = (String) aRules.getValue1(i);
            Object id = aRules.getValue2(i);
            NodeList nl;
            try
            {
                nl = (NodeList) XMLUtils.xpath().evaluate(xpath, doc, XPathConstants.NODESET);
            }
            catch (XPathExpressionException e)
            {
                // not a node-set expression: a true value reports the root
                if ((Boolean) XMLUtils.xpath().evaluate(xpath, doc, XPathConstants.BOOLEAN))
                {
                    errors.put(aRoot, id);
                }
                continue;
            }
            for (int j = 0; j < nl.getLength(); j++)
            {
                errors.put(nl.item(j), id);
            }
        }
        return errors;
    }

    /** One line per error: the message id and a short path to the node, e.g. "MSG_MR_BAD_TAG1 /config/foo". */
    public static String formatValidationError(PairList aErrors, INKFRequestContext aContext)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < aErrors.size(); i++)
        {
            sb.append(i == 0 ? "" : "\n").append(aErrors.getValue2(i)).append(' ').append(path((Node) aErrors.getValue1(i)));
        }
        return sb.toString();
    }

    private static String path(Node aNode)
    {
        if (aNode == null || aNode instanceof Document)
        {
            return "/";
        }
        if (aNode instanceof Attr)
        {
            Element owner = ((Attr) aNode).getOwnerElement();
            return (owner == null ? "" : path(owner)) + "/@" + aNode.getNodeName();
        }
        Node parent = aNode.getParentNode();
        String prefix = parent == null || parent instanceof Document ? "" : path(parent);
        int index = 0, count = 0;
        for (Node n = parent == null ? aNode : parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == aNode.getNodeType() && n.getNodeName().equals(aNode.getNodeName()))
            {
                count++;
                if (n == aNode)
                {
                    index = count;
                }
            }
            if (parent == null)
            {
                break;
            }
        }
        return prefix + "/" + aNode.getNodeName() + (count > 1 ? "[" + index + "]" : "");
    }
}
