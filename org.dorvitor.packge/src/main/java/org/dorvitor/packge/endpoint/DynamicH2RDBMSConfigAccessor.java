package org.dorvitor.packge.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Sources an H2 RDBMS config whose database file lives under the install path.
 */
public class DynamicH2RDBMSConfigAccessor extends StandardAccessorImpl
	{
	public DynamicH2RDBMSConfigAccessor()
		{
		//maintain no state, allow concurrent invocations.
		declareThreadSafe();
		}
	
	@Override
	public void onSource(INKFRequestContext context) throws Exception
		{
		//The dynamic part is where the database will be stored
		String base = context.source("dorvitor:/config/dorvitor.install.path", String.class);
		// The install path is appended with no separator, so it must end in one, e.g. "/opt/nk/"
		// gives "/opt/nk/etc/apposite/packagesDB".
		String dbpath = base+"etc/apposite/packagesDB";
		//Turn %20 escapes back into spaces
		dbpath = dbpath.replaceAll("%20", " ");
		
		//Build config model
		HDSBuilder b = new HDSBuilder();
		b.pushNode("config");
			b.pushNode("rdbms");
				b.addNode("jdbcDriver", "org.h2.Driver");
				//enlarge the H2 cache
				b.addNode("jdbcConnection", "jdbc:h2:"+dbpath+";CACHE_SIZE=1024");
				b.addNode("poolSize", "2");
		
		context.createResponseFrom(b.getRoot());
		}

	}
