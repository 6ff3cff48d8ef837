/* Stand-in for the kernel's metadata utilities (org.dorvitor.layer0.meta.impl), which is not shipped here. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.container.ILogger;
import org.w3c.dom.Element;

public class MetadataUtils
{
    /** Reads a declared &lt;grammar&gt; element and sets the grammar it describes on the builder. */
    public static void parseGrammar(Element aGrammarElement, EndpointMetaBuilder aBuilder, ILogger aLogger) throws Exception
    {
        aBuilder.setGrammar(IdentifierGrammar.parse(aGrammarElement));
    }
}
