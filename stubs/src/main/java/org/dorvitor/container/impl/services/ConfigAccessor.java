/* Stand-in for the kernel's configuration service (org.dorvitor.container.impl.services), which is not shipped here: dorvitor:/config as /config/item with name and value, and dorvitor:/config/NAME as the value. */
package org.dorvitor.container.impl.services;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

class ConfigAccessor extends StandardAccessorImpl
{
    ConfigAccessor()
    {
        declareThreadSafe();
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        IConfiguration config = aContext.getKernelContext().getKernel().getConfiguration();
        String name = aContext.getThisRequest().getArgumentValue("name");
        INKFResponse r;
        if (name != null)
        {
            String value = config.getString(name);
            if (value == null)
            {
                throw new NKFException("EX_NO_CONFIG", "No configuration item [" + name + "]", null);
            }
            r = aContext.createResponseFrom(value);
        }
        else
        {
            HDSBuilder b = new HDSBuilder();
            b.pushNode("config");
            for (String n : config.getNames())
            {
                b.pushNode("item");
                b.addNode("name", n);
                b.addNode("value", config.getString(n));
                b.popNode();
            }
            r = aContext.createResponseFrom(b.getRoot());
        }
        r.setExpiry(INKFResponse.EXPIRY_ALWAYS);
    }
}
