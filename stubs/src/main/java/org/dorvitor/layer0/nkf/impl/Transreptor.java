/* Stand-in for the kernel's transreptors (org.dorvitor.layer0.nkf.impl), which are not shipped here: String, Document, IHDSNode and DOMXDA into one another, IHDSNode to IHDSInversion and to binary streams, any class with a String constructor or valueOf(String), toString last. */
package org.dorvitor.layer0.nkf.impl;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSInversion;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.layer0.representation.impl.HDSInversion;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.IXDAReadOnly;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Transreptor
{
    public static Object transrept(Object aValue, Class aClass) throws NKFException
    {
        if (aValue == null || aClass == null || aClass.isInstance(aValue))
        {
            return aValue;
        }
        try
        {
            if (aClass == Document.class)
            {
                return toDocument(aValue);
            }
            if (aClass == IHDSNode.class)
            {
                return HDSFactory.fromDOM(toDocument(aValue));
            }
            if (aClass == IHDSInversion.class)
            {
                return new HDSInversion((IHDSNode)transrept(aValue, IHDSNode.class));
            }
            if (aClass.isAssignableFrom(DOMXDA.class))
            {
                return new DOMXDA(toDocument(aValue), false);
            }
            if (aClass.isAssignableFrom(ByteArrayRepresentation.class))
            {
                return new ByteArrayRepresentation(toText(aValue).getBytes(StandardCharsets.UTF_8));
            }
            if (aClass == String.class)
            {
                return toText(aValue);
            }
            String text = toText(aValue);
            for (Constructor c : aClass.getConstructors())
            {
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == String.class)
                {
                    return c.newInstance(text);
                }
            }
            Method m = aClass.getMethod("valueOf", String.class);
            if (Modifier.isStatic(m.getModifiers()))
            {
                return m.invoke(null, text);
            }
        }
        catch (NKFException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new NKFException("EX_TRANSREPT", "Cannot transrept " + aValue.getClass().getName() + " to " + aClass.getName(), e);
        }
        throw new NKFException("EX_TRANSREPT", "No transreptor from " + aValue.getClass().getName() + " to " + aClass.getName(), null);
    }

    private static Document toDocument(Object aValue) throws Exception
    {
        if (aValue instanceof Document)
        {
            return (Document)aValue;
        }
        if (aValue instanceof IXDAReadOnly)
        {
            Node root = ((IXDAReadOnly)aValue).getRoot();
            return root instanceof Document ? (Document)root : copy(root);
        }
        if (aValue instanceof IHDSNode)
        {
            return HDSFactory.toDOM((IHDSNode)aValue);
        }
        if (aValue instanceof Node)
        {
            return copy((Node)aValue);
        }
        return XMLUtils.parse(toText(aValue));
    }

    private static Document copy(Node aNode)
    {
        Document d = XMLUtils.newDocument();
        d.appendChild(d.importNode(aNode, true));
        return d;
    }

    private static String toText(Object aValue) throws Exception
    {
        if (aValue instanceof String)
        {
            return (String)aValue;
        }
        if (aValue instanceof IBinaryStreamRepresentation)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((IBinaryStreamRepresentation)aValue).write(out);
            return out.toString(StandardCharsets.UTF_8);
        }
        if (aValue instanceof IXDAReadOnly)
        {
            return XMLUtils.toXML(((IXDAReadOnly)aValue).getRoot());
        }
        if (aValue instanceof Node)
        {
            return XMLUtils.toXML((Node)aValue);
        }
        if (aValue instanceof IHDSNode)
        {
            return HDSFactory.toXML((IHDSNode)aValue);
        }
        return aValue.toString();
    }
}
