/* Stand-in for the kernel's endpoint argument metadata (org.dorvitor.layer0.meta), which is not shipped here. */
package org.dorvitor.layer0.meta;

public interface IEndpointArgumentMeta
{
    enum ArgumentType { REPRESENTATION, IDENTIFIER, SUBSTRING }

    String getName();
    String getDescription();
    ArgumentType getArgumentType();
    Class[] getRequiredRepresentations();
    String getSubstringType();
    String getDefaultValue();
}
