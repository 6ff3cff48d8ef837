/* Stand-in for the kernel's identifier grammar (org.dorvitor.layer0.meta), which is not shipped here. */
package org.dorvitor.layer0.meta;

import org.dorvitor.container.IMessages;
import org.dorvitor.layer0.util.OrderedCheapMultiStringMap;

public interface IIdentifierGrammar
{
    /** The expanded grammar as XML text. */
    String toXMLString();
    /** Builds an identifier from named parts; throws when the grammar is not satisfied. */
    String construct(OrderedCheapMultiStringMap aParts, IMessages aMessages) throws Exception;
    /** The named parts of an identifier this grammar matches, or null when it does not match. */
    OrderedCheapMultiStringMap parse(String aIdentifier);
}
