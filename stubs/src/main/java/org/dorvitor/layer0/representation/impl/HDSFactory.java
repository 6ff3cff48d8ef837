/* Stand-in for the kernel's HDS factory (org.dorvitor.layer0.representation.impl), which is not shipped here. */
package org.dorvitor.layer0.representation.impl;

import java.io.InputStream;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.util.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class HDSFactory
{
    public static IHDSNode parseXML(InputStream aStream) throws Exception
    {
        return fromDOM(XMLUtils.parse(aStream));
    }

    /** Elements become nodes, attributes "@name" children, and an element's own trimmed text, also beside child elements, its value. */
    public static IHDSNode fromDOM(Node aNode)
    {
        HDSBuilder b = new HDSBuilder();
        if (aNode instanceof Document)
        {
            Element e = ((Document) aNode).getDocumentElement();
            if (e != null)
            {
                add(b, e);
            }
        }
        else if (aNode instanceof Element)
        {
            add(b, (Element) aNode);
        }
        else
        {
            for (Element e = XMLUtils.getFirstChildElement(aNode); e != null; e = XMLUtils.getNextSiblingElement(e))
            {
                add(b, e);
            }
        }
        return b.getRoot();
    }

    private static void add(HDSBuilder aBuilder, Element aElement)
    {
        // an element's own text is its value, also beside child elements (as toDOM writes it)
        String text = "";
        for (Node n = aElement.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Text)
            {
                text += n.getNodeValue();
            }
        }
        text = text.trim();
        Object value = text.isEmpty() ? null : text;
        aBuilder.pushNode(aElement.getNodeName(), value);
        NamedNodeMap atts = aElement.getAttributes();
        for (int i = 0; i < atts.getLength(); i++)
        {
            aBuilder.addNode("@" + atts.item(i).getNodeName(), atts.item(i).getNodeValue());
        }
        for (Element child = XMLUtils.getFirstChildElement(aElement); child != null; child = XMLUtils.getNextSiblingElement(child))
        {
            add(aBuilder, child);
        }
        aBuilder.popNode();
    }

    /** The root's first element child (or a named node itself) becomes the document element; values are written with toString. */
    public static Document toDOM(IHDSNode aNode)
    {
        Document d = XMLUtils.newDocument();
        IHDSNode e = aNode;
        if (aNode.getName() == null)
        {
            e = null;
            for (IHDSNode c : aNode.getChildren())
            {
                if (c.getName() != null && !c.getName().startsWith("@"))
                {
                    e = c;
                    break;
                }
            }
        }
        if (e != null && !e.getName().startsWith("@"))
        {
            d.appendChild(toElement(d, e));
        }
        return d;
    }

    private static Element toElement(Document aDoc, IHDSNode aNode)
    {
        Element e = aDoc.createElement(aNode.getName());
        if (aNode.getValue() != null)
        {
            e.appendChild(aDoc.createTextNode(aNode.getValue().toString()));
        }
        for (IHDSNode c : aNode.getChildren())
        {
            String name = c.getName();
            if (name == null)
            {
                continue;
            }
            if (name.startsWith("@"))
            {
                e.setAttribute(name.substring(1), c.getValue() == null ? "" : c.getValue().toString());
            }
            else
            {
                e.appendChild(toElement(aDoc, c));
            }
        }
        return e;
    }

    /** Each top-level node of an unnamed root in turn, so that a tree of several items shows them all. */
    public static String toXML(IHDSNode aNode)
    {
        if (aNode.getName() != null)
        {
            return XMLUtils.toXML(toDOM(aNode));
        }
        StringBuilder b = new StringBuilder();
        for (IHDSNode c : aNode.getChildren())
        {
            b.append(toXML(c));
        }
        return b.toString();
    }
}
