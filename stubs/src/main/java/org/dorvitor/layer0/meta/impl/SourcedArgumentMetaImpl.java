/* Stand-in for the kernel's sourced argument metadata (org.dorvitor.layer0.meta.impl), which is not shipped here. */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.IEndpointArgumentMeta;

/** An argument passed as a representation the endpoint sources. */
public class SourcedArgumentMetaImpl implements IEndpointArgumentMeta
{
    private final String mName;
    private final String mDescription;
    private final String mDefaultValue;
    private final Class[] mRequiredRepresentations;

    public SourcedArgumentMetaImpl(String aName, String aDescription, String aDefaultValue, Class[] aRequiredRepresentations)
    {
        mName = aName;
        mDescription = aDescription;
        mDefaultValue = aDefaultValue;
        mRequiredRepresentations = aRequiredRepresentations == null ? new Class[] { Object.class } : aRequiredRepresentations.clone();
    }

    public String getName()
    {
        return mName;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public ArgumentType getArgumentType()
    {
        return ArgumentType.REPRESENTATION;
    }

    public Class[] getRequiredRepresentations()
    {
        return mRequiredRepresentations.clone();
    }

    public String getSubstringType()
    {
        return null;
    }

    public String getDefaultValue()
    {
        return mDefaultValue;
    }
}
