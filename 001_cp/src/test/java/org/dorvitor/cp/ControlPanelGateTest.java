package org.dorvitor.cp;

import static org.junit.Assert.*;

import java.io.File;

import org.dorvitor.layer0.boot.Booted;
import org.dorvitor.layer0.boot.ModuleManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Auth and the wrapper's pre before and after a module brings cp:authdisplay and cp:gatekeeper. */
public class ControlPanelGateTest {
    static Booted sB;

    @BeforeClass
    public static void boot() throws Exception {
        sB = new Booted(ControlPanelTest.M + "cptest/", ControlPanelTest.M + "cpwrap/");
    }

    @AfterClass
    public static void stop() {
        sB.stop();
    }

    static String text(String aId) throws Exception {
        return sB.text(ControlPanelTest.r(aId));
    }

    @Test
    public void authAndGatekeeper() throws Exception {
        assertEquals("<span/>", text("active:cpWidget+id@Auth"));
        assertTrue(text("cp:/tool").contains("<h1>Tool</h1>"));

        ModuleManager m = sB.mMain.getModuleManager();
        m.addModule(new File(ControlPanelTest.M + "cpgate/").getCanonicalFile().toURI(), ModuleManager.DEFAULT_RUN_LEVEL, "test");
        m.sync(false);

        assertEquals("<span>admin</span>", text("active:cpWidget+id@Auth"));
        assertEquals("login cp:/tool", text("cp:/tool"));
        assertTrue(text("cp:open").contains("<h1>open</h1>"));
        assertTrue(text("cp:discovery").contains("<h1>discovery</h1>"));
    }
}
