/*
 * Boots a default kernel, reads the RDBMS configuration resource, and checks its driver,
 * connection string and pool size.
 */
package org.dorvitor.packge.endpoint;

import static org.junit.Assert.*;

import java.io.File;

import org.dorvitor.layer0.boot.Booted;
import org.dorvitor.layer0.representation.IHDSNode;
import org.junit.Test;

public class RDBMSConfigTest
{
    @Test
    public void config() throws Exception
    {
        Booted b = new Booted();
        try
        {
            IHDSNode c = (IHDSNode)b.source("<request><identifier>res:/etc/ConfigRDBMS.xml</identifier></request>");
            // The canonical working directory as a file URI ends in a slash, so the relative path
            // joins directly. Turning %20 back into spaces matches a connection string written
            // with plain spaces.
            String install = new File(".").getCanonicalFile().toURI().toString().replace("%20", " ");
            assertEquals("org.h2.Driver", c.getFirstValue("/config/rdbms/jdbcDriver"));
            assertEquals("jdbc:h2:" + install + "etc/apposite/packagesDB;CACHE_SIZE=1024", c.getFirstValue("/config/rdbms/jdbcConnection"));
            assertEquals("2", c.getFirstValue("/config/rdbms/poolSize"));
        }
        finally
        {
            b.stop();
        }
    }
}
