/* Stand-in for the kernel's identifier grammar implementation (org.dorvitor.layer0.meta.impl), which is not shipped here. */
package org.dorvitor.layer0.meta.impl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;
import org.dorvitor.layer0.util.XMLUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A grammar read from its declared &lt;grammar&gt; form: either active (active:NAME with declared
 * arguments and maybe varargs) or regular (literal text with group, optional, choice, interleave and
 * regex elements, matched through one compiled regular expression).
 */
public class IdentifierGrammar implements IIdentifierGrammar
{
    private static final int UNBOUNDED = Integer.MAX_VALUE;
    private static final String ACTIVE = "active:";
    private static final String SCHEME = "scheme";
    private static final String ACTIVE_TYPE = "activeType";
    private static final String ARG_NAME = "argName";
    private static final String ARG_VALUE = "argValue";
    private static final String ESCAPED = "%+@\"<>";

    private enum Kind { TEXT, GROUP, OPTIONAL, CHOICE, INTERLEAVE, REGEX }

    private final String mXML;
    private final String mActiveType;
    private final List<Term> mArguments;
    private final boolean mVarargs;
    private final Term mRoot;
    private final Pattern mPattern;
    private final List<String> mCaptureNames;

    private IdentifierGrammar(String aXML, String aActiveType, List<Term> aArguments, boolean aVarargs, Term aRoot)
    {
        mXML = aXML;
        mActiveType = aActiveType;
        mArguments = aArguments;
        mVarargs = aVarargs;
        mRoot = aRoot;
        mCaptureNames = new ArrayList<>();
        mPattern = aRoot == null ? null : Pattern.compile(regex(aRoot, mCaptureNames), Pattern.DOTALL);
    }

    /** Reads a declared grammar: a &lt;grammar&gt; element holding &lt;active&gt; or regular content (or an &lt;active&gt; element itself). */
    public static IdentifierGrammar parse(Element aGrammar) throws Exception
    {
        Element active = "active".equals(localName(aGrammar)) ? aGrammar : null;
        for (Element e = XMLUtils.getFirstChildElement(aGrammar); e != null && active == null; e = XMLUtils.getNextSiblingElement(e))
        {
            active = "active".equals(localName(e)) ? e : null;
        }
        if (active != null)
        {
            return parseActive(active);
        }
        Term root = new Term(Kind.GROUP, null, null, 1, 1);
        readChildren(aGrammar, root);
        StringBuilder xml = new StringBuilder("<group>");
        for (Node n = aGrammar.getFirstChild(); n != null; n = n.getNextSibling())
        {
            serialize(n, xml);
        }
        return new IdentifierGrammar(xml.append("</group>").toString(), null, null, false, root);
    }

    private static IdentifierGrammar parseActive(Element aActive) throws Exception
    {
        String identifier = null;
        List<Term> args = new ArrayList<>();
        boolean varargs = false;
        for (Element e = XMLUtils.getFirstChildElement(aActive); e != null; e = XMLUtils.getNextSiblingElement(e))
        {
            switch (localName(e))
            {
                case "identifier": identifier = XMLUtils.getText(e).trim(); break;
                case "varargs": varargs = true; break;
                case "argument":
                    String name = e.getAttribute("name").trim();
                    if (name.isEmpty())
                    {
                        throw new Exception("Active grammar <argument> without a name");
                    }
                    args.add(new Term(Kind.GROUP, null, name, bound(e, "min", 1), bound(e, "max", 1)));
                    break;
                default: throw new Exception("Unknown element <" + localName(e) + "> in active grammar");
            }
        }
        if (identifier == null || !identifier.startsWith(ACTIVE) || identifier.length() == ACTIVE.length())
        {
            throw new Exception("Active grammar needs <identifier>active:NAME</identifier>, found " + identifier);
        }
        String type = identifier.substring(ACTIVE.length());
        varargs |= args.isEmpty();
        StringBuilder xml = new StringBuilder("<group><group name=\"scheme\">active</group><group name=\"activeType\">");
        xml.append(XMLUtils.escape(type)).append("</group><interleave>");
        for (Term a : args)
        {
            xml.append("<group min=\"").append(a.mMin).append("\" max=\"").append(a.mMax == UNBOUNDED ? "*" : String.valueOf(a.mMax));
            xml.append("\"><group name=\"").append(XMLUtils.escape(a.mName)).append("\"/></group>");
        }
        if (varargs)
        {
            xml.append("<group min=\"0\" max=\"*\"><group name=\"argName\"/><group name=\"argValue\"/></group>");
        }
        return new IdentifierGrammar(xml.append("</interleave></group>").toString(), type, args, varargs, null);
    }

    public String toXMLString()
    {
        return mXML;
    }

    public OrderedCheapMultiStringMap parse(String aIdentifier)
    {
        if (aIdentifier == null)
        {
            return null;
        }
        return mRoot == null ? parseActive(aIdentifier) : parseRegular(aIdentifier);
    }

    public String construct(OrderedCheapMultiStringMap aParts, IMessages aMessages) throws Exception
    {
        return mRoot == null ? constructActive(aParts) : constructRegular(aParts);
    }

    // ---------------------------------------------------------------- active

    private OrderedCheapMultiStringMap parseActive(String aIdentifier)
    {
        if (!aIdentifier.startsWith(ACTIVE))
        {
            return null;
        }
        String[] tokens = aIdentifier.split("\\+", -1);
        if (!tokens[0].substring(ACTIVE.length()).equals(mActiveType))
        {
            return null;
        }
        OrderedCheapMultiStringMap result = new OrderedCheapMultiStringMap(tokens.length + 1);
        result.put(SCHEME, "active");
        result.put(ACTIVE_TYPE, mActiveType);
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 1; i < tokens.length; i++)
        {
            int at = tokens[i].indexOf('@');
            if (at <= 0)
            {
                return null;
            }
            String name = tokens[i].substring(0, at);
            result.put(name, unescape(tokens[i].substring(at + 1)));
            counts.merge(name, 1, Integer::sum);
        }
        for (Term a : mArguments)
        {
            Integer c = counts.remove(a.mName);
            int n = c == null ? 0 : c;
            if (n < a.mMin || n > a.mMax)
            {
                return null;
            }
        }
        return counts.isEmpty() || mVarargs ? result : null;
    }

    private String constructActive(OrderedCheapMultiStringMap aParts) throws Exception
    {
        StringBuilder sb = new StringBuilder(ACTIVE).append(mActiveType);
        Set<String> declared = new HashSet<>();
        for (Term a : mArguments)
        {
            declared.add(a.mName);
            List<String> values = aParts.getAll(a.mName);
            if (values.size() < a.mMin)
            {
                throw new Exception((values.isEmpty() ? "Missing argument '" : "Too few values for argument '") + a.mName + "' of active:" + mActiveType);
            }
            if (values.size() > a.mMax)
            {
                throw new Exception("Too many values for argument '" + a.mName + "' of active:" + mActiveType);
            }
            for (String v : values)
            {
                appendArgument(sb, a.mName, v);
            }
        }
        Deque<String> names = new ArrayDeque<>();
        Deque<String> values = new ArrayDeque<>();
        for (int i = 0; i < aParts.size(); i++)
        {
            String key = aParts.getKey(i);
            if (declared.contains(key) || key.equals(SCHEME) || key.equals(ACTIVE_TYPE))
            {
                continue;
            }
            if (!mVarargs)
            {
                throw new Exception("Unexpected argument '" + key + "' for active:" + mActiveType);
            }
            if (key.equals(ARG_NAME) || key.equals(ARG_VALUE))
            {
                (key.equals(ARG_NAME) ? names : values).add(aParts.getValue(i));
                while (!names.isEmpty() && !values.isEmpty())
                {
                    appendArgument(sb, names.poll(), values.poll());
                }
            }
            else
            {
                appendArgument(sb, key, aParts.getValue(i));
            }
        }
        if (!names.isEmpty() || !values.isEmpty())
        {
            throw new Exception("Unpaired '" + (names.isEmpty() ? ARG_VALUE : ARG_NAME) + "' part for active:" + mActiveType);
        }
        return sb.toString();
    }

    private static void appendArgument(StringBuilder aSb, String aName, String aValue)
    {
        aSb.append('+').append(aName).append('@').append(escape(aValue == null ? "" : aValue));
    }

    // ---------------------------------------------------------------- regular

    private OrderedCheapMultiStringMap parseRegular(String aIdentifier)
    {
        Matcher m = mPattern.matcher(aIdentifier);
        if (!m.matches())
        {
            return null;
        }
        OrderedCheapMultiStringMap result = new OrderedCheapMultiStringMap(mCaptureNames.size());
        for (int i = 0; i < mCaptureNames.size(); i++)
        {
            String value = m.group("g" + i);
            if (value != null)
            {
                result.put(mCaptureNames.get(i), value);
            }
        }
        return result;
    }

    private String constructRegular(OrderedCheapMultiStringMap aParts) throws Exception
    {
        Ctx c = new Ctx(aParts);
        if (!build(mRoot, c))
        {
            throw new Exception("Identifier grammar not satisfied: " + (c.mFailure == null ? "no match" : c.mFailure));
        }
        for (Map.Entry<String, List<String>> e : c.mValues.entrySet())
        {
            if (c.mUsed.getOrDefault(e.getKey(), 0) < e.getValue().size())
            {
                throw new Exception("Identifier grammar not satisfied: unexpected part '" + e.getKey() + "'");
            }
        }
        return c.mOut.toString();
    }

    /** Builds a term with its repetition: at least min times, further times while values for it remain. */
    private static boolean build(Term aTerm, Ctx aCtx)
    {
        int n = 0;
        while (n < aTerm.mMax)
        {
            if (n >= aTerm.mMin && !(aCtx.remains(aTerm.mNames) || (n == 0 && aTerm.mKind == Kind.OPTIONAL)))
            {
                break;
            }
            Mark m = aCtx.mark();
            if (!buildOnce(aTerm, aCtx))
            {
                aCtx.reset(m);
                break;
            }
            n++;
            if (aCtx.mConsumed == m.mConsumed && n >= aTerm.mMin)
            {
                break;
            }
        }
        return n >= aTerm.mMin;
    }

    private static boolean buildOnce(Term aTerm, Ctx aCtx)
    {
        if (aTerm.mKind == Kind.TEXT)
        {
            aCtx.mOut.append(aTerm.mText);
            return true;
        }
        if (aTerm.mName != null)
        {
            String v = aCtx.next(aTerm.mName);
            if (v == null)
            {
                aCtx.mFailure = "missing part '" + aTerm.mName + "'";
                return false;
            }
            aCtx.mOut.append(v);
            return true;
        }
        if (aTerm.mKind == Kind.REGEX)
        {
            aCtx.mFailure = "an unnamed <regex> cannot be constructed";
            return false;
        }
        if (aTerm.mKind == Kind.CHOICE)
        {
            // The first branch that takes some part wins; else the first branch that builds at all.
            Mark start = aCtx.mark();
            Mark firstBuilt = null;
            for (Term child : aTerm.mChildren)
            {
                if (build(child, aCtx))
                {
                    if (aCtx.mConsumed > start.mConsumed)
                    {
                        return true;
                    }
                    firstBuilt = firstBuilt == null ? aCtx.mark() : firstBuilt;
                }
                aCtx.reset(start);
            }
            if (firstBuilt != null)
            {
                aCtx.reset(firstBuilt);
            }
            return firstBuilt != null;
        }
        for (Term child : aTerm.mChildren)
        {
            if (!build(child, aCtx))
            {
                return false;
            }
        }
        return true;
    }

    private static String regex(Term aTerm, List<String> aNames)
    {
        if (aTerm.mKind == Kind.TEXT)
        {
            return Pattern.quote(aTerm.mText);
        }
        int capture = -1;
        if (aTerm.mName != null)
        {
            capture = aNames.size();
            aNames.add(aTerm.mName);
        }
        StringBuilder sb = new StringBuilder();
        if (aTerm.mKind == Kind.REGEX)
        {
            sb.append(aTerm.mText);
        }
        for (int i = 0; i < aTerm.mChildren.size(); i++)
        {
            sb.append(i > 0 && aTerm.mKind == Kind.CHOICE ? "|" : "").append(regex(aTerm.mChildren.get(i), aNames));
        }
        if (capture >= 0 && aTerm.mKind != Kind.REGEX && aTerm.mChildren.isEmpty())
        {
            sb.append(".*?");
        }
        String body = (capture >= 0 ? "(?<g" + capture + ">" : "(?:") + sb + ")";
        int min = aTerm.mMin;
        int max = aTerm.mMax;
        if (min == 1 && max == 1)
        {
            return body;
        }
        if (max == UNBOUNDED)
        {
            return body + (min == 0 ? "*" : min == 1 ? "+" : "{" + min + ",}");
        }
        return body + (min == 0 && max == 1 ? "?" : "{" + min + "," + max + "}");
    }

    // ---------------------------------------------------------------- reading the declared form

    private static void readChildren(Node aParent, Term aTerm) throws Exception
    {
        for (Node n = aParent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                String text = layout(n.getNodeValue());
                if (!text.isEmpty())
                {
                    aTerm.add(new Term(Kind.TEXT, text, null, 1, 1));
                }
            }
            else if (n instanceof Element)
            {
                aTerm.add(read((Element) n));
            }
        }
    }

    private static Term read(Element aElement) throws Exception
    {
        String tag = localName(aElement);
        Kind kind;
        switch (tag)
        {
            case "group": kind = Kind.GROUP; break;
            case "optional": kind = Kind.OPTIONAL; break;
            case "choice": kind = Kind.CHOICE; break;
            case "interleave": kind = Kind.INTERLEAVE; break;
            case "regex": kind = Kind.REGEX; break;
            default: throw new Exception("Unknown element <" + tag + "> in grammar");
        }
        String name = aElement.getAttribute("name").trim();
        Term t = new Term(kind, kind == Kind.REGEX ? layout(XMLUtils.getText(aElement)) : null, name.isEmpty() ? null : name,
            bound(aElement, "min", kind == Kind.OPTIONAL ? 0 : 1), bound(aElement, "max", 1));
        if (kind != Kind.REGEX)
        {
            readChildren(aElement, t);
        }
        return t;
    }

    /** Drops leading and trailing whitespace that holds a line break: it lays out the XML, it is not part of the identifier. */
    private static String layout(String aText)
    {
        return aText.replaceFirst("^\\s*\\n\\s*", "").replaceFirst("\\s*\\n\\s*$", "");
    }

    private static int bound(Element aElement, String aAttribute, int aDefault) throws Exception
    {
        String s = aElement.getAttribute(aAttribute).trim();
        try
        {
            return s.isEmpty() ? aDefault : s.equals("*") ? UNBOUNDED : Integer.parseInt(s);
        }
        catch (NumberFormatException e)
        {
            throw new Exception("Invalid " + aAttribute + "=\"" + s + "\" on grammar element <" + localName(aElement) + ">");
        }
    }

    private static String localName(Node aNode)
    {
        return XMLUtils.pleaseDOMGiveMeTheNameOf(aNode);
    }

    private static void serialize(Node aNode, StringBuilder aSb)
    {
        if (aNode.getNodeType() == Node.TEXT_NODE || aNode.getNodeType() == Node.CDATA_SECTION_NODE)
        {
            aSb.append(XMLUtils.escape(aNode.getNodeValue()));
        }
        else if (aNode instanceof Element)
        {
            String tag = localName(aNode);
            aSb.append('<').append(tag);
            NamedNodeMap attributes = aNode.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                Node a = attributes.item(i);
                if (!a.getNodeName().startsWith("xmlns"))
                {
                    aSb.append(' ').append(localName(a)).append("=\"").append(XMLUtils.escape(a.getNodeValue())).append('"');
                }
            }
            if (aNode.getFirstChild() == null)
            {
                aSb.append("/>");
                return;
            }
            aSb.append('>');
            for (Node n = aNode.getFirstChild(); n != null; n = n.getNextSibling())
            {
                serialize(n, aSb);
            }
            aSb.append("</").append(tag).append('>');
        }
    }

    // ---------------------------------------------------------------- escaping

    /** Percent-escapes an argument value: '%', '+', '@', '"', '<', '>', whitespace, controls and non-ASCII (as UTF-8). */
    public static String escape(String aValue)
    {
        StringBuilder sb = new StringBuilder(aValue.length() + 8);
        for (byte b : aValue.getBytes(StandardCharsets.UTF_8))
        {
            int c = b & 0xFF;
            if (c <= 0x20 || c >= 0x7F || ESCAPED.indexOf(c) >= 0)
            {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
            else
            {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** Reverses escape: each %XX is a UTF-8 byte; a '%' not followed by two hex digits stays as it is. */
    public static String unescape(String aValue)
    {
        if (aValue.indexOf('%') < 0)
        {
            return aValue;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(aValue.length());
        int start = 0;
        for (int i = aValue.indexOf('%'); i >= 0; i = aValue.indexOf('%', i + 1))
        {
            int hi = i + 2 < aValue.length() ? Character.digit(aValue.charAt(i + 1), 16) : -1;
            int lo = hi >= 0 ? Character.digit(aValue.charAt(i + 2), 16) : -1;
            if (lo >= 0)
            {
                out.writeBytes(aValue.substring(start, i).getBytes(StandardCharsets.UTF_8));
                out.write(hi << 4 | lo);
                start = i + 3;
                i += 2;
            }
        }
        out.writeBytes(aValue.substring(start).getBytes(StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- model

    private static final class Term
    {
        final Kind mKind;
        final String mText;
        final String mName;
        final int mMin;
        final int mMax;
        final List<Term> mChildren = new ArrayList<>();
        /** The part names construct takes within this term. */
        final Set<String> mNames = new HashSet<>();

        Term(Kind aKind, String aText, String aName, int aMin, int aMax)
        {
            mKind = aKind;
            mText = aText;
            mName = aName;
            mMin = aMin;
            mMax = aMax;
            if (aName != null)
            {
                mNames.add(aName);
            }
        }

        void add(Term aChild)
        {
            mChildren.add(aChild);
            if (mName == null)
            {
                mNames.addAll(aChild.mNames);
            }
        }
    }

    /** Construction state: the parts by name, how many of each are used, and the text so far. */
    private static final class Ctx
    {
        final Map<String, List<String>> mValues = new LinkedHashMap<>();
        final StringBuilder mOut = new StringBuilder();
        Map<String, Integer> mUsed = new HashMap<>();
        int mConsumed;
        String mFailure;

        Ctx(OrderedCheapMultiStringMap aParts)
        {
            for (int i = 0; i < aParts.size(); i++)
            {
                mValues.computeIfAbsent(aParts.getKey(i), k -> new ArrayList<>()).add(aParts.getValue(i));
            }
        }

        boolean remains(Set<String> aNames)
        {
            for (String name : aNames)
            {
                List<String> v = mValues.get(name);
                if (v != null && mUsed.getOrDefault(name, 0) < v.size())
                {
                    return true;
                }
            }
            return false;
        }

        String next(String aName)
        {
            List<String> v = mValues.get(aName);
            int used = mUsed.getOrDefault(aName, 0);
            if (v == null || used >= v.size())
            {
                return null;
            }
            mUsed.put(aName, used + 1);
            mConsumed++;
            return v.get(used);
        }

        Mark mark()
        {
            return new Mark(mOut.toString(), new HashMap<>(mUsed), mConsumed);
        }

        void reset(Mark aMark)
        {
            mOut.setLength(0);
            mOut.append(aMark.mText);
            mUsed = new HashMap<>(aMark.mUsed);
            mConsumed = aMark.mConsumed;
        }
    }

    private static final class Mark
    {
        final String mText;
        final Map<String, Integer> mUsed;
        final int mConsumed;

        Mark(String aText, Map<String, Integer> aUsed, int aConsumed)
        {
            mText = aText;
            mUsed = aUsed;
            mConsumed = aConsumed;
        }
    }
}
