/* Stand-in for the kernel's DOM utilities (org.dorvitor.layer0.util), which is not shipped here. */
package org.dorvitor.layer0.util;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtils
{
    private static final DocumentBuilderFactory sFactory = DocumentBuilderFactory.newInstance();
    private static final TransformerFactory sTransformerFactory = TransformerFactory.newInstance();
    private static final ThreadLocal<XPath> sXPath = ThreadLocal.withInitial(() -> XPathFactory.newInstance().newXPath());

    static
    {
        sFactory.setNamespaceAware(true);
        for (String f : new String[] { "http://apache.org/xml/features/dom/defer-node-expansion", "http://apache.org/xml/features/nonvalidating/load-external-dtd" })
        {
            try
            {
                sFactory.setFeature(f, false);
            }
            catch (Exception e)
            {
                // the parser in use lacks the feature
            }
        }
    }

    static XPath xpath()
    {
        XPath x = sXPath.get();
        x.reset();
        return x;
    }

    private static DocumentBuilder builder() throws Exception
    {
        synchronized (sFactory)
        {
            return sFactory.newDocumentBuilder();
        }
    }

    public static Document parse(InputStream aStream) throws Exception
    {
        return builder().parse(aStream);
    }

    public static Document parse(String aXML) throws Exception
    {
        return builder().parse(new InputSource(new StringReader(aXML)));
    }

    public static Document newDocument()
    {
        try
        {
            return builder().newDocument();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Serializes a node without an XML declaration; an empty document gives "". */
    public static String toXML(Node aNode)
    {
        if (aNode instanceof Document && ((Document) aNode).getDocumentElement() == null)
        {
            return "";
        }
        try
        {
            Transformer t;
            synchronized (sTransformerFactory)
            {
                t = sTransformerFactory.newTransformer();
            }
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(aNode), new StreamResult(w));
            return w.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static String escape(String aText)
    {
        StringBuilder sb = new StringBuilder(aText.length() + 16);
        for (int i = 0; i < aText.length(); i++)
        {
            char c = aText.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static Element getFirstChildElement(Node aNode)
    {
        Node n = aNode.getFirstChild();
        while (n != null && !(n instanceof Element))
        {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    public static Element getNextSiblingElement(Node aNode)
    {
        Node n = aNode.getNextSibling();
        while (n != null && !(n instanceof Element))
        {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    /** The element after aCurrent in document order within aRoot's subtree, or null. */
    public static Element inOrderTraversalNext(Element aCurrent, Node aRoot)
    {
        Element e = getFirstChildElement(aCurrent);
        if (e != null)
        {
            return e;
        }
        for (Node n = aCurrent; n != null && n != aRoot; n = n.getParentNode())
        {
            e = getNextSiblingElement(n);
            if (e != null)
            {
                return e;
            }
        }
        return null;
    }

    public static String pleaseDOMGiveMeTheNameOf(Node aNode)
    {
        String name = aNode.getLocalName();
        return name != null ? name : aNode.getNodeName();
    }

    /** All text below the node, concatenated. */
    public static String getText(Node aNode)
    {
        if (aNode instanceof Document)
        {
            aNode = ((Document) aNode).getDocumentElement();
        }
        String text = aNode == null ? null : aNode.getTextContent();
        return text == null ? "" : text;
    }
}
