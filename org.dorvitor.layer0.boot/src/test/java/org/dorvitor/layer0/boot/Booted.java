package org.dorvitor.layer0.boot;

import java.io.File;

import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.util.XMLUtils;

/**
 * Tests' way into the program: boots it as the start does, from the repository's etc/, adds any
 * test modules (folders relative to the repository) as a hot deploy would, and issues request XML.
 */
public class Booted
{
    public final Main mMain;

    public Booted(String... aTestModules) throws Exception
    {
        mMain = new Main(new File("."));
        for (String m : aTestModules)
        {
            mMain.getModuleManager().addModule(new File(m).getCanonicalFile().toURI(), ModuleManager.DEFAULT_RUN_LEVEL, "test");
        }
        if (aTestModules.length > 0)
        {
            mMain.getModuleManager().sync(false);
        }
    }

    /**
     * @param aRequest a request file's XML, e.g. {@code <request><identifier>active:x</identifier></request>}
     */
    public INKFResponseReadOnly issue(String aRequest) throws Exception
    {
        return mMain.issue(XMLUtils.parse(aRequest).getDocumentElement());
    }

    public Object source(String aRequest) throws Exception
    {
        return issue(aRequest).getRepresentation();
    }

    public String text(String aRequest) throws Exception
    {
        return mMain.getContext().transrept(source(aRequest), String.class);
    }

    public void stop()
    {
        mMain.stop();
    }
}
