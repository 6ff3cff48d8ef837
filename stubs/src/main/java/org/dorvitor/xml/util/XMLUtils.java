/* Stand-in for the kernel's XML helper class (org.dorvitor.xml.util), which is not shipped here. */
package org.dorvitor.xml.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtils
{
    public static Element getFirstChildElement(Node aNode)
    {
        return org.dorvitor.layer0.util.XMLUtils.getFirstChildElement(aNode);
    }

    public static Element getNextSiblingElement(Node aNode)
    {
        return org.dorvitor.layer0.util.XMLUtils.getNextSiblingElement(aNode);
    }

    public static String getText(Node aNode)
    {
        return org.dorvitor.layer0.util.XMLUtils.getText(aNode);
    }
}
