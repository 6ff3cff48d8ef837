package org.dorvitor.layer0.boot;

/**
 * A deployed (or broken) module with its run level and the declaration that asked for it.
 */
public class ModuleWithLevel
{
    private final IModule mModule;
    private final int mLevel;
    private final String mDeclaration;

    public ModuleWithLevel(IModule aModule, int aLevel, String aDeclaration)
    {
        mModule = aModule;
        mLevel = aLevel;
        mDeclaration = aDeclaration;
    }

    public IModule getModule()
    {
        return mModule;
    }

    public int getLevel()
    {
        return mLevel;
    }

    public String getDeclaration()
    {
        return mDeclaration;
    }
}
