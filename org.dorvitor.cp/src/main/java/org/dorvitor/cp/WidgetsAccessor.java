/*
 * Serves small widget fragments picked by the id argument. Instance identifier, product, version
 * and uptime come back as span markup built from the config item list. The auth display is
 * forwarded to another endpoint, and the info box is built from an XML template. Whether the auth
 * display endpoint exists is probed once with a meta request and cached in a volatile field; since
 * the accessor registers as a space listener on commission, spaceChanged clears that cache and the
 * next Auth request probes again. Exceptions from the dispatched handler are logged, not rethrown.
 */
package org.dorvitor.cp;

import org.dorvitor.container.ISpaceListener;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSPredicateFactory;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.IXDAReadOnly;
import org.w3c.dom.Document;

public class WidgetsAccessor extends StandardAccessorImpl implements ISpaceListener {
    /**
     * Null means not yet probed; TRUE or FALSE records whether the cp:authdisplay probe succeeded.
     */
    private volatile Boolean mAuthDisplayStatus;

    private static String AUTHDISPLAY_SERVICE = "cp:authdisplay";

    public WidgetsAccessor() {
        declareThreadSafe();
    }

    @Override
    protected void postCommission(INKFRequestContext aContext) throws Exception {
        super.postCommission(aContext);
        // Registration lets the kernel call spaceChanged; it is undone in preDecommission before
        // the superclass tears down.
        aContext.getKernelContext().getKernel().addSpaceListener(this);
    }

    @Override
    protected void preDecommission(INKFRequestContext aContext) throws Exception {
        aContext.getKernelContext().getKernel().removeSpaceListener(this);
        super.preDecommission(aContext);
    }

    public void onSource(INKFRequestContext aContext) throws Exception {
        String id = aContext.getThisRequest().getArgumentValue("id");

        // Sourced on every request, including InfoBox requests that do not use it.
        IHDSNodeList config = aContext.source("dorvitor:/config", IHDSNode.class).getNodes("/config/item");

        try
            {
                
            // An id matching none of these names creates no response.
            if (id.equals("Instance")) onInstance(config, aContext);
            else if (id.equals("Auth")) onAuth(config, aContext);
            else if (id.equals("Uptime")) onUptime(config, aContext);
            else if (id.equals("Product")) onProduct(config, aContext);
            else if (id.equals("Version")) onVersion(config, aContext);
            else if (id.equals("InfoBox")) onInfoBox(aContext, false);
            else if (id.equals("InfoBoxOpen")) onInfoBox(aContext, true);
            }
        catch (Exception e)
            {
            aContext.logRaw(1, Utils.throwableToString(e));
            }
        }


    private void onInfoBox(INKFRequestContext aContext, boolean aShow) throws Exception
        {
        IXDAReadOnly content =
            aContext.source("arg:content", IXDAReadOnly.class);

        Document template =
            aContext.source(
                    "res:/org/dorvitor/cp/infobox.xml", Document.class);

        DOMXDA xda = new DOMXDA(template,true); // safe mode

        // The content's root selection is appended into the second cell of the template's table
        // row.
        xda.append(content, "/", "/div/table/tr/td[2]");

        if (aShow)
            {
            // Opening the box means deleting the root div's style attribute; otherwise the
            // template's style is kept as is.
            xda.delete("/div/@style");
            }

        aContext.createResponseFrom(xda);
        }


    private void onInstance(IHDSNodeList aConfig, INKFRequestContext aContext) throws Exception
        {
        String instance = getConfigValue(aConfig, "dorvitor.instance.identifier");
        String result = "<span>"+instance+"</span>";
        INKFResponse resp = aContext.createResponseFrom(result);
        resp.setExpiry(INKFResponse.EXPIRY_NEVER);
        }
    
    
    private void onAuth(IHDSNodeList aConfig, INKFRequestContext aContext) throws Exception
        {
        // Read once, so a concurrent spaceChanged cannot null it between the test and its use.
        Boolean status = mAuthDisplayStatus;
        // Two threads may probe at once; both write the same result, so the race only costs an
        // extra meta request.
        if (status == null)
            {
            try
                {
                // If meta fails with NKFException, the endpoint is recorded as absent.
                aContext.meta(AUTHDISPLAY_SERVICE);
                mAuthDisplayStatus = status = Boolean.TRUE;
                }
            catch (NKFException e)
                {
                mAuthDisplayStatus = status = Boolean.FALSE;
                }
            }

        if (status)
            {
            // create a request to be forwarded
            INKFRequest req = aContext.createRequestToEndpoint(AUTHDISPLAY_SERVICE);

            // specify the desired rep class
            req.setRepresentationClass(String.class);

            // get the rep, including state
            String result = (String)aContext.issueRequest(req);
            // The forwarded result is returned with default expiry, unlike the never-expiring
            // empty span below.
            aContext.createResponseFrom(result);
            }
        else
            {
            String result = "<span/>";
            INKFResponse resp = aContext.createResponseFrom(result);
            resp.setExpiry(INKFResponse.EXPIRY_NEVER);
            }
        }
    
    
    private void onUptime(IHDSNodeList aConfig, INKFRequestContext aContext) throws Exception
        {
        // If dorvitor.boot.time is missing, the fallback [dorvitor.boot.time] fails parseLong, and
        // the NumberFormatException is logged by onSource.
        long bootTime = Long.parseLong(getConfigValue(aConfig, "dorvitor.boot.time"));
        // Milliseconds since boot; for boot time 1000 and now 61000 the period is 60000, which
        // formatPeriod renders as text.
        long uptimePeriod = System.currentTimeMillis() - bootTime;
        String uptime = Utils.formatPeriod(uptimePeriod, false);
        String result = "<span>"+uptime+"</span>";
        INKFResponse resp = aContext.createResponseFrom(result);
        // Expiry is set 60000 ms ahead, so the uptime text is regenerated roughly once a minute
        // rather than on every request.
        resp.setExpiry(INKFResponse.EXPIRY_MIN_CONSTANT_DEPENDENT, System.currentTimeMillis()+60000);
        }



    private void onVersion(IHDSNodeList aConfig, INKFRequestContext aContext) throws Exception
        {
        String major = getConfigValue(aConfig, "dorvitor.instance.version.major");
        String minor = getConfigValue(aConfig, "dorvitor.instance.version.minor");
        // Major and minor are joined with one space, e.g. 5 and 2 give <span>5 2</span>.
        String result = "<span>"+major+" "+minor+"</span>";
        INKFResponse resp = aContext.createResponseFrom(result);
        resp.setExpiry(INKFResponse.EXPIRY_NEVER);
        }



    private void onProduct(IHDSNodeList aConfig, INKFRequestContext aContext) throws Exception
        {
        String product = getConfigValue(aConfig, "dorvitor.instance.product");
        String result = "<span>"+product+"</span>";
        INKFResponse resp = aContext.createResponseFrom(result);
        resp.setExpiry(INKFResponse.EXPIRY_NEVER);
        }
    
    
    /**
     * Finds the first config item whose name child equals aName and returns its value child as
     * text.
     */
    private String getConfigValue(IHDSNodeList aConfig, String aName)
        {
        try
            {
            // If the item or its value is missing, the bracketed key name is returned instead. For
            // example, "[dorvitor.instance.product]" is shown rather than failing.
            return aConfig.filter(HDSPredicateFactory.namedChildStringEquals("name", aName)).getFirstValue("value").toString();
            }
        catch (Exception e)
            {
            return "["+aName+"]";
            }
        }
    
    
    public void spaceChanged()
        {
        // Clears the cached probe so the next Auth request re-checks cp:authdisplay after any
        // change to the spaces.
        mAuthDisplayStatus = null;
        }

    
    }
