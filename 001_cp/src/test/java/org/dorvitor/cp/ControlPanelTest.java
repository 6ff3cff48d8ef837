package org.dorvitor.cp;

import static org.junit.Assert.*;

import org.dorvitor.layer0.boot.Booted;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.util.PropertyConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ControlPanelTest {
    static final String M = "001_cp/src/test/resources/";
    static Booted sB;

    @BeforeClass
    public static void boot() throws Exception {
        sB = new Booted(M + "cptest/", M + "cpwrap/");
    }

    @AfterClass
    public static void stop() {
        sB.stop();
    }

    static String r(String aId) {
        return "<request><identifier>" + aId + "</identifier></request>";
    }

    static String widget(String aId, String aContent) throws Exception {
        String c = aContent == null ? "" : "<argument name=\"content\"><literal type=\"xml\">" + aContent + "</literal></argument>";
        return sB.text("<request><identifier>active:cpWidget+id@" + aId + "</identifier>" + c + "</request>");
    }

    @Test
    public void widgets() throws Exception {
        PropertyConfiguration config = (PropertyConfiguration) sB.mMain.getKernel().getConfiguration();
        config.set("dorvitor.instance.product", null);
        assertEquals("<span>[dorvitor.instance.product]</span>", widget("Product", null));
        assertEquals("<span>DorviTor Local</span>", widget("Instance", null));
        assertEquals("<span>1 0</span>", widget("Version", null));
        assertTrue(widget("Uptime", null), widget("Uptime", null).matches("<span>.*\\d.*</span>"));
        assertEquals("<span/>", widget("Auth", null));
        assertNull(sB.source(r("active:cpWidget+id@Nothing")));
        String box = widget("InfoBox", "<p>hi</p>");
        assertTrue(box, box.matches("(?s)<div style=.*<td><p>hi</p></td></tr></table></div>\\s*"));
        assertTrue(widget("InfoBoxOpen", "<p>hi</p>").startsWith("<div><table>"));
    }

    @Test
    public void searchIndexerAndResolver() throws Exception {
        String s = sB.text(r("active:cpSearchIndexer"));
        System.err.println(s);
        assertEquals("/tool", sB.text(r("active:cpSearchResolver+documentID@%2Ftool")));
    }

    @Test
    public void wrapper() throws Exception {
        INKFResponseReadOnly t = sB.issue(r("cp:/tool"));
        System.err.println(sB.mMain.getContext().transrept(t.getRepresentation(), String.class) + t.getMimeType());
        t = sB.issue(r("cp:/titled"));
        System.err.println(sB.mMain.getContext().transrept(t.getRepresentation(), String.class) + t.getMimeType());
        System.err.println(sB.text(r("cp:/none")));
        System.err.println(sB.text(r("cp:/plain")));
    }
}
