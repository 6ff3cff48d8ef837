/* Stand-in for the kernel's endpoint metadata (org.dorvitor.layer0.meta), which is not shipped here. */
package org.dorvitor.layer0.meta;

public interface IEndpointMeta
{
    String getName();
    String getDescription();
    int getVerbs();
    IIdentifierGrammar getIdentifierGrammar();
    IEndpointArgumentMeta[] getArguments();
    Object getField(String aName);
}
