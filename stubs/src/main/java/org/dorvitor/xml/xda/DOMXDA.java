/* Stand-in for the kernel's XPath access to a DOM document (org.dorvitor.xml.xda), which is not shipped here. */
package org.dorvitor.xml.xda;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.dorvitor.layer0.util.XMLUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A document (context node: the document) or, from iterator(), an iterator whose context node is the current node. */
public class DOMXDA implements IXDAIterator
{
    private static final ThreadLocal<XPath> sXPath = ThreadLocal.withInitial(() -> XPathFactory.newInstance().newXPath());

    private final Document mDocument;
    private final Node mContext;
    private final List<Node> mNodes;
    private int mIndex = -1;

    /** In safe mode the XDA works on a deep copy of the document. */
    public DOMXDA(Document aDocument, boolean aSafeMode)
    {
        mDocument = aSafeMode ? (Document) aDocument.cloneNode(true) : aDocument;
        mContext = mDocument;
        mNodes = null;
    }

    private DOMXDA(Document aDocument, Node aContext, List<Node> aNodes)
    {
        mDocument = aDocument;
        mContext = aContext;
        mNodes = aNodes;
    }

    public Document getDocument()
    {
        return mDocument;
    }

    public Node getRoot()
    {
        return mNodes == null || mIndex < 0 ? mContext : mNodes.get(mIndex);
    }

    public boolean hasNext()
    {
        return mNodes != null && mIndex + 1 < mNodes.size();
    }

    public void next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        mIndex++;
    }

    public boolean isTrue(String aXPath) throws XPathExpressionException
    {
        return (Boolean) evaluate(aXPath, getRoot(), XPathConstants.BOOLEAN);
    }

    public String getText(String aXPath, boolean aTrim) throws XPathExpressionException
    {
        String s = eval(aXPath);
        return aTrim ? s.trim() : s;
    }

    public String eval(String aXPath) throws XPathExpressionException
    {
        return (String) evaluate(aXPath, getRoot(), XPathConstants.STRING);
    }

    public IXDAReadOnlyIterator readOnlyIterator(String aXPath) throws XPathExpressionException
    {
        return iterator(aXPath);
    }

    public IXDAIterator iterator(String aXPath) throws XPathExpressionException
    {
        return new DOMXDA(mDocument, getRoot(), select(aXPath, getRoot()));
    }

    /** Sets the text of the node at a simple path, creating missing elements (and a last "@name" attribute) on the way. */
    public void setText(String aXPath, String aText) throws XPathExpressionException
    {
        Node n = first(aXPath);
        if (n == null)
        {
            if (aXPath.contains("//"))
            {
                throw new XPathExpressionException("cannot create " + aXPath);
            }
            n = aXPath.startsWith("/") ? mDocument : getRoot();
            for (String step : aXPath.split("/"))
            {
                if (!step.isEmpty())
                {
                    n = child(n, step, aXPath);
                }
            }
        }
        if (n instanceof Attr)
        {
            ((Attr) n).setValue(aText);
        }
        else
        {
            n.setTextContent(aText);
        }
    }

    private Node child(Node aParent, String aStep, String aXPath) throws XPathExpressionException
    {
        Node n = (Node) evaluate(aStep, aParent, XPathConstants.NODE);
        if (n != null)
        {
            return n;
        }
        boolean simple = aStep.matches("@?[\\p{L}_][\\w.\\-:]*");
        if (!simple || !(aParent instanceof Element || (aParent instanceof Document && ((Document) aParent).getDocumentElement() == null && !aStep.startsWith("@"))))
        {
            throw new XPathExpressionException("cannot create " + aStep + " of " + aXPath);
        }
        if (aStep.startsWith("@"))
        {
            ((Element) aParent).setAttributeNS(null, aStep.substring(1), "");
            return ((Element) aParent).getAttributeNodeNS(null, aStep.substring(1));
        }
        return aParent.appendChild(mDocument.createElementNS(null, aStep));
    }

    /** Deep-imports the nodes aSourceXPath selects in aSource (a document gives its document element) as children of the target element. */
    public void append(IXDAReadOnly aSource, String aSourceXPath, String aTargetXPath) throws XPathExpressionException
    {
        Element target = element(aTargetXPath);
        for (Node n : select(aSourceXPath, aSource.getRoot()))
        {
            if (n instanceof Document)
            {
                n = ((Document) n).getDocumentElement();
            }
            if (n instanceof Attr)
            {
                target.setAttributeNodeNS((Attr) mDocument.importNode(n, true));
            }
            else if (n != null)
            {
                target.appendChild(mDocument.importNode(n, true));
            }
        }
    }

    public void delete(String aXPath) throws XPathExpressionException
    {
        for (Node n : select(aXPath, getRoot()))
        {
            if (n instanceof Attr)
            {
                Element owner = ((Attr) n).getOwnerElement();
                if (owner != null)
                {
                    owner.removeAttributeNode((Attr) n);
                }
            }
            else if (n.getParentNode() != null)
            {
                n.getParentNode().removeChild(n);
            }
        }
    }

    /** Under the target element adds aNewPath: "@name" sets an attribute; "a/b" appends new elements, the last with aValue as text. */
    public void appendPath(String aTargetXPath, String aNewPath, String aValue) throws XPathExpressionException
    {
        Node n = element(aTargetXPath);
        boolean created = false;
        for (String step : aNewPath.split("/"))
        {
            if (step.isEmpty() || step.equals("."))
            {
                continue;
            }
            if (step.startsWith("@"))
            {
                ((Element) n).setAttributeNS(null, step.substring(1), aValue == null ? "" : aValue);
                return;
            }
            n = n.appendChild(mDocument.createElementNS(null, step));
            created = true;
        }
        if (created && aValue != null && !aValue.isEmpty())
        {
            n.appendChild(mDocument.createTextNode(aValue));
        }
    }

    public String toString()
    {
        return XMLUtils.toXML(getRoot());
    }

    private Element element(String aXPath) throws XPathExpressionException
    {
        Node n = first(aXPath);
        if (n instanceof Document)
        {
            n = ((Document) n).getDocumentElement();
        }
        if (!(n instanceof Element))
        {
            throw new XPathExpressionException("no element at " + aXPath);
        }
        return (Element) n;
    }

    private Node first(String aXPath) throws XPathExpressionException
    {
        return (Node) evaluate(aXPath, getRoot(), XPathConstants.NODE);
    }

    private static List<Node> select(String aXPath, Node aContext) throws XPathExpressionException
    {
        NodeList nl = (NodeList) evaluate(aXPath, aContext, XPathConstants.NODESET);
        List<Node> out = new ArrayList<>(nl.getLength());
        for (int i = 0; i < nl.getLength(); i++)
        {
            out.add(nl.item(i));
        }
        return out;
    }

    private static Object evaluate(String aXPath, Node aContext, QName aType) throws XPathExpressionException
    {
        XPath x = sXPath.get();
        x.reset();
        return x.evaluate(aXPath, aContext, aType);
    }
}
