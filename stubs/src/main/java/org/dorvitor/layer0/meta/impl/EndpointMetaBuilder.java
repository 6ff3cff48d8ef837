/* Stand-in for the kernel's endpoint metadata builder (org.dorvitor.layer0.meta.impl), which is not shipped here. */
package org.dorvitor.layer0.meta.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.container.ILogger;
import org.dorvitor.layer0.meta.IEndpointArgumentMeta;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IIdentifierGrammar;

/** Collects an endpoint's metadata; getMeta gives an immutable snapshot. */
public class EndpointMetaBuilder
{
    private String mName;
    private String mDescription;
    private int mVerbs;
    private IIdentifierGrammar mGrammar;
    private final Map<String, Object> mFields = new LinkedHashMap<>();
    private final List<IEndpointArgumentMeta> mArguments = new ArrayList<>();

    public void setName(String aName)
    {
        mName = aName;
    }

    public void setDescription(String aDescription)
    {
        mDescription = aDescription;
    }

    public void setVerbs(int aVerbs)
    {
        mVerbs = aVerbs;
    }

    public void addField(String aName, Object aValue)
    {
        mFields.put(aName, aValue);
    }

    public void setGrammar(IIdentifierGrammar aGrammar)
    {
        mGrammar = aGrammar;
    }

    public void addArgument(IEndpointArgumentMeta aArgument)
    {
        mArguments.add(aArgument);
    }

    public IEndpointMeta getMeta(ILogger aLogger)
    {
        return new Meta(mName, mDescription, mVerbs, mGrammar, new LinkedHashMap<>(mFields), mArguments.toArray(new IEndpointArgumentMeta[0]));
    }

    private static final class Meta implements IEndpointMeta
    {
        private final String mName;
        private final String mDescription;
        private final int mVerbs;
        private final IIdentifierGrammar mGrammar;
        private final Map<String, Object> mFields;
        private final IEndpointArgumentMeta[] mArguments;

        Meta(String aName, String aDescription, int aVerbs, IIdentifierGrammar aGrammar, Map<String, Object> aFields, IEndpointArgumentMeta[] aArguments)
        {
            mName = aName;
            mDescription = aDescription;
            mVerbs = aVerbs;
            mGrammar = aGrammar;
            mFields = aFields;
            mArguments = aArguments;
        }

        public String getName()
        {
            return mName;
        }

        public String getDescription()
        {
            return mDescription;
        }

        public int getVerbs()
        {
            return mVerbs;
        }

        public IIdentifierGrammar getIdentifierGrammar()
        {
            return mGrammar;
        }

        public IEndpointArgumentMeta[] getArguments()
        {
            return mArguments.clone();
        }

        public Object getField(String aName)
        {
            return mFields.get(aName);
        }
    }
}
