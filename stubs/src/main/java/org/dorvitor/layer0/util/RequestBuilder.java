/* Stand-in for the kernel's request builder (org.dorvitor.layer0.util), which is not shipped here: a request from XML (identifier, argument elements holding an identifier or a literal, verb, representation, primary) and typed literals. */
package org.dorvitor.layer0.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dorvitor.container.ILogger;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestBuilder
{
    private static final String[] VERBS = { "SOURCE", "SINK", "EXISTS", "DELETE", "NEW", "TRANSREPT", "FRAGMENT", "RESOLVE", "META" };

    private final Element mRequest;

    public RequestBuilder(Element aRequest, ILogger aLogger)
    {
        mRequest = aRequest;
    }

    /** Values given to a request's arguments by name, in place of the argument's text. */
    public static class Arguments
    {
        private final Map<String, Object[]> mArguments = new LinkedHashMap<String, Object[]>();

        public void addArgument(String aName, String aIdentifier)
        {
            mArguments.put(aName, new Object[] { aIdentifier, Boolean.FALSE });
        }

        public void addArgumentByValue(String aName, Object aValue)
        {
            mArguments.put(aName, new Object[] { aValue, Boolean.TRUE });
        }

        Object[] get(String aName)
        {
            return mArguments.get(aName);
        }
    }

    public INKFRequest buildRequest(INKFRequestContext aContext, Arguments aValues, ClassLoader aLoader) throws Exception
    {
        INKFRequest req = null;
        for (Element e = XMLUtils.getFirstChildElement(mRequest); e != null; e = XMLUtils.getNextSiblingElement(e))
        {
            String name = XMLUtils.pleaseDOMGiveMeTheNameOf(e);
            String text = XMLUtils.getText(e).trim();
            if (name.equals("identifier"))
            {
                Object[] given = aValues != null ? aValues.get(text) : null;
                req = aContext.createRequest(given != null ? given[0].toString() : text);
            }
            else if (req == null)
            {
                throw new IllegalArgumentException("A request's identifier must come first");
            }
            else if (name.equals("argument"))
            {
                Element literal = XMLUtils.getFirstChildElement(e);
                Object[] given = aValues != null ? aValues.get(text) : null;
                if (literal != null)
                {
                    req.addArgumentByValue(e.getAttribute("name"), parseLiteral(literal, aLoader, aContext)[0]);
                }
                else if (given != null && (Boolean)given[1])
                {
                    req.addArgumentByValue(e.getAttribute("name"), given[0]);
                }
                else
                {
                    req.addArgument(e.getAttribute("name"), given != null ? (String)given[0] : text);
                }
            }
            else if (name.equals("verb"))
            {
                req.setVerb(parseVerb(text));
            }
            else if (name.equals("representation"))
            {
                req.setRepresentationClass(Class.forName(text, true, aLoader));
            }
            else if (name.equals("primary"))
            {
                Element literal = XMLUtils.getFirstChildElement(e);
                Object[] given = aValues != null ? aValues.get(text) : null;
                ((NKFRequestImpl)req).setPrimary(literal != null ? parseLiteral(literal, aLoader, aContext)[0] : given != null ? given[0] : text);
            }
        }
        if (req == null)
        {
            throw new IllegalArgumentException("A request needs an identifier");
        }
        return req;
    }

    private static int parseVerb(String aVerb)
    {
        for (int i = 0; i < VERBS.length; i++)
        {
            if (VERBS[i].equals(aVerb))
            {
                return 1 << i;
            }
        }
        return Integer.parseInt(aVerb);
    }

    /** A literal element's value: type string, xml (its child element as a Document), boolean, int or long. */
    public static Object[] parseLiteral(Node aLiteral, ClassLoader aLoader, INKFRequestContext aContext) throws Exception
    {
        String type = ((Element)aLiteral).getAttribute("type");
        String text = XMLUtils.getText(aLiteral);
        Object value;
        if (type.equals("xml"))
        {
            Document d = XMLUtils.newDocument();
            d.appendChild(d.importNode(XMLUtils.getFirstChildElement(aLiteral), true));
            value = d;
        }
        else if (type.equals("boolean"))
        {
            value = Boolean.valueOf(text.trim());
        }
        else if (type.equals("int"))
        {
            value = Integer.valueOf(text.trim());
        }
        else if (type.equals("long"))
        {
            value = Long.valueOf(text.trim());
        }
        else if (type.equals("string") || type.length() == 0)
        {
            value = text;
        }
        else
        {
            throw new IllegalArgumentException("Unsupported literal type [" + type + "]");
        }
        return new Object[] { value };
    }
}
