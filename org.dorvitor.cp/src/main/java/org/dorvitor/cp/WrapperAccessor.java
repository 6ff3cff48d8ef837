package org.dorvitor.cp;

import java.util.HashSet;
import java.util.Set;

import org.dorvitor.container.ISpaceListener;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Acts as the pre- and post-processor for control panel requests. The pre step applies an optional
 * gatekeeper check. The post step wraps responses flagged with HEADER_CP in the control panel page
 * template.
 */
public class WrapperAccessor extends StandardAccessorImpl implements ISpaceListener {
    /**
     * Response headers. The presence of HEADER_CP triggers wrapping. The other three override
     * subtitle, icon and MIME type when their values are Strings.
     */
    public static final String HEADER_CP = "WrappedControlPanel";
    public static final String HEADER_CP_SUBTITLE = "WrappedControlPanelSubtitle";
    public static final String HEADER_CP_ICON = "WrappedControlPanelIcon";
    public static final String HEADER_CP_MIME = "WrappedControlPanelMime";
    public static final String HEADER_CP_NARROW = "WrappedControlPanelNarrow";

    static private final String GATEKEEPER_SERVICE = "cp:gatekeeper";

    /**
     * Null means the gatekeeper has not been probed yet. spaceChanged resets it.
     */
    private volatile Boolean mGateKeeperStatus;

    /**
     * Requests resolved to these endpoint ids are never sent to the gatekeeper.
     */
    private static final Set sGKExclusions = new HashSet();

    static
        {
        sGKExclusions.add("cp:authdisplay");
        sGKExclusions.add("cp:gatekeeper");
        sGKExclusions.add("ControlPanelDiscovery");
        }


    public WrapperAccessor() {
        declareThreadSafe();
    }

    @Override
    protected void postCommission(INKFRequestContext aContext) throws Exception {
        super.postCommission(aContext);
        aContext.getKernelContext().getKernel().addSpaceListener(this);
    }

    @Override
    protected void preDecommission(INKFRequestContext aContext) throws Exception {
        aContext.getKernelContext().getKernel().removeSpaceListener(this);
        super.preDecommission(aContext);
    }



    /**
     * Check with the gatekeeper module (if present) to check to see if
     * the initial request is authorised.
     * @return the redirect identifier supplied by the gatekeeper, or null if the request may proceed
     */
    private String securityCheck(INKFRequestContext aContext, INKFRequestReadOnly aInitialRequest) throws Exception
        {
        // test for the presence of the control panel gatekeeper, read once so a concurrent
        // spaceChanged cannot null it between the test and its use
        Boolean status = mGateKeeperStatus;
        if (status == null)
            {
            try
                {
                aContext.meta(GATEKEEPER_SERVICE);
                mGateKeeperStatus = status = Boolean.TRUE;
                }
            catch (NKFException e)
                {
                mGateKeeperStatus = status = Boolean.FALSE;
                }
            }

        String result = null;
        if (status)
            {
            // Exclusion is decided by the resolved endpoint id of the initial request, not by its
            // identifier.
            String id = aInitialRequest.getResolvedElementId();
            if (!sGKExclusions.contains(id))
                {
                // create a request to be redirected to the GateKeeper
                INKFRequest req = aContext.createRequestToEndpoint(GATEKEEPER_SERVICE);

                req.addArgument("endpointId", id);

                req.setRepresentationClass(String.class);
                
                // get the rep, including state
                result = (String)aContext.issueRequest(req);
                }
            }
        
        // Null means the request may proceed: there is no gatekeeper, the endpoint is excluded, or
        // the gatekeeper returned null.
        return result;
        }

    
    
    public void onSource(INKFRequestContext aContext) throws Exception {
        String type = aContext.getThisRequest().getArgumentValue("activeType");

        // Any activeType other than controlPanelWrapperPre runs the post-processor.
        if (type.equals("controlPanelWrapperPre")) pre(aContext);
        else post(aContext);
    }
    

    /* Pre-processor - reflects the intial request by way of an inner actual request.
     * In certain situations it redirects the request for other purposes
     */

    public void pre(INKFRequestContext aContext) throws Exception {
        INKFRequestReadOnly initialRequest =
            aContext.source("arg:request", INKFRequestReadOnly.class);

        // Check authorisation status
        String redirect = securityCheck(aContext, initialRequest);

        if (redirect == null)
            {
            // The response is the request itself, not its result. With Object as the
            // representation class, the inner endpoint's representation is not converted.
            INKFRequest innerRequest = initialRequest.getIssuableClone();
            innerRequest.setRepresentationClass(Object.class);
            aContext.createResponseFrom(innerRequest);
            }
        else
            {
            INKFRequest redirectReq = aContext.createRequest(redirect);
            // The redirect target receives the original request by value as its "request"
            // argument.
            redirectReq.addArgumentByValue("request", initialRequest);
            aContext.createResponseFrom(redirectReq);
            }
    }
    
    
    /* Post-processor - wraps output into a CP page if it's flagged
     *
     */
    public void post(INKFRequestContext aContext) throws Exception
        {
        INKFResponseReadOnly respIn = aContext.sourceForResponse("arg:response");

        if (respIn.hasHeader(HEADER_CP))
            {
            // if header value set then use it otherwise look up CPConfig
            String headerTitle = null;
            // A header that is not a String only flags the response for wrapping. In that case the
            // title comes from the config or the path.
            if (respIn.getHeader(HEADER_CP) instanceof String)
                {
                headerTitle = (String)respIn.getHeader(HEADER_CP);
                }
            
            // get the path of the request identifier
            INKFRequestReadOnly reqIn = aContext.source("arg:request", INKFRequestReadOnly.class);
            String path = reqIn.getIdentifier();
            // Strips the scheme: "res:/tools/cache" becomes "/tools/cache". Without a colon,
            // indexOf returns -1 and the whole identifier is kept.
            int i = path.indexOf(":");
            path = path.substring(i+1);

            // request the config from four levels up in the request scope
            IRequestScopeLevel configScope = aContext.getKernelContext().getRequestScope();
            configScope = configScope.getParent().getParent().getParent().getParent();
            INKFRequest configReq = aContext.createRequest("active:controlPanelConfig");
            configReq.setRepresentationClass(ControlPanelConfig.class);
            configReq.setRequestScope(configScope);
            ControlPanelConfig config = (ControlPanelConfig)aContext.issueRequest(configReq);
            
            String title;
            String subtitle;
            String icon;
            // Null when no configured icon matches the path. The title then falls back to the
            // path, the subtitle to empty, and the icon to the default image.
            IHDSNode iconNode = config.getIconForPath(path);
            if (iconNode != null)
                {
                // A matched icon must have a title. Its subtitle and icon are optional.
                title = iconNode.getFirstValue("title").toString();

                Object subtitleValue = iconNode.getFirstValue("subtitle");
                if (subtitleValue != null)
                    {
                    subtitle = subtitleValue.toString();
                    }
                else
                    {
                    subtitle = "";
                    }

                Object iconValue = iconNode.getFirstValue("icon");
                if (iconValue != null)
                    {
                    icon = iconValue.toString();
                    }
                else
                    {
                    icon = "/nkse/style/img/noicon.png";
                    }
                }
            else
                {
                title = path;
                subtitle = "";
                icon = "/nkse/style/img/noicon.png";
                }

            // Set the title to the parameter if provided.
            if (headerTitle != null) title = headerTitle;

            // subtitle and icon may be overridden by response headers
            if (respIn.hasHeader(HEADER_CP_SUBTITLE) && respIn.getHeader(HEADER_CP_SUBTITLE) instanceof String)
                {
                subtitle = (String)respIn.getHeader(HEADER_CP_SUBTITLE);
                }
            if (respIn.hasHeader(HEADER_CP_ICON) && respIn.getHeader(HEADER_CP_ICON) instanceof String)
                {
                icon = (String)respIn.getHeader(HEADER_CP_ICON);
                }

            String mime;
            if (respIn.hasHeader(HEADER_CP_MIME) && respIn.getHeader(HEADER_CP_MIME) instanceof String)
                {
                mime = (String)respIn.getHeader(HEADER_CP_MIME);
                }
            else
                {
                mime = "text/html";
                }

            // Buttons are converted before templating. The result is always a DOM Document.
            Object contentRep = convertButtons(respIn, aContext);
            
            INKFRequest req1 = aContext.createRequest("active:xslt");
            req1.addArgument("operator", "res:/nkse/style/xsl/styleCPTabs.xsl");
            req1.addArgumentByValue("operand", config.getPanels());

            if (iconNode != null)
                {
                // The panel id is passed to the tabs stylesheet only when the path matched an
                // icon.
                String panelId = (String)iconNode.getFirstValue("panel");
                req1.addArgumentByValue("panelId", panelId);
                }

            req1.setRepresentationClass(Document.class);
            
            INKFResponseReadOnly tabs = aContext.issueRequestForResponse(req1);

            // transform the output to the current skin
            INKFRequest req = aContext.createRequest("active:xrl2");
            // Only a Boolean TRUE header selects the narrow template; a string "true" does not.
            if (respIn.hasHeader(HEADER_CP_NARROW) && Boolean.TRUE.equals(respIn.getHeader(HEADER_CP_NARROW)))
                {
                req.addArgument("template", "res:/nkse/style/template/cp-template-narrow.xml");
                }
            else
                {
                req.addArgument("template", "res:/nkse/style/template/cp-template.xml");
                }
            req.addArgumentByValue("pagetitle", "DorviTor - "+title);
            req.addArgumentByValue("tooltitle", title);
            req.addArgumentByValue("subtitle", subtitle);
            req.addArgumentByValue("icon", icon);

            req.addArgumentFromResponse("tabs", tabs);
            req.addArgumentByValue("content", contentRep);

            // set the return type required by the requester (possibly a module-internal request)
            req.setRepresentationClass(aContext.getThisRequest().getRepresentationClass());
            INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);

            INKFResponse respOut = aContext.createResponseFrom(resp);
            // The MIME type set here replaces the one on the template's response.
            respOut.setMimeType(mime);
            }
        else
            {
            // pass through the unflagged response
            aContext.createResponseFrom(respIn);
            }
        }



    /**
     * Transforms non-js  buttons into full buttons
     * @return the content as a DOM document
     */
    static Object convertButtons(INKFResponseReadOnly aRespIn, INKFRequestContext aContext) throws Exception
        {
        // obtain the content as a DOM document
        Object contentRep = aRespIn.getRepresentation();
        // The Document is modified in place. A non-Document representation is first transrepted,
        // and that new Document is returned in place of the original.
        Document content;
        if (contentRep instanceof Document)
            {
            content = (Document)contentRep;
            }
        else
            {
            content = aContext.transrept(contentRep, Document.class);
            contentRep = content;
            }

        Node root = content.getDocumentElement();
        Element e = content.getDocumentElement();
        // Walks the elements in document order below the root. The root element itself is never
        // checked.
        while ((e = XMLUtils.inOrderTraversalNext(e, root)) != null)
            {
            //check for the class attribute
            String classAtt = e.getAttribute("class");

            // is it one of the buttons (class btn)?
            if (classAtt.equals("btn"))
                {
                // element name
                String name = e.getNodeName().toLowerCase();
                Node label = null;
                boolean submit = false;
                String onclick = null;
                if (name.equals("input"))
                    {
                    // Need to replace the input element with an anchor but preserve the id
                    if (e.getAttribute("type").equals("submit")) submit=true;
                    if (e.getAttribute("onclick").length()>0) onclick=e.getAttribute("onclick");
                    
                    label = content.createTextNode(e.getAttribute("value"));

                    Element a1 = content.createElement("a");
                    // The "2" suffix ("btn" becomes "btn2") stops an already converted button from
                    // matching again when its new children are visited.
                    a1.setAttribute("class", classAtt+"2"); // class
                    String id = e.getAttribute("id");
                    if (id.length()>0) a1.setAttribute("id", id);
                    e.getParentNode().replaceChild(a1, e);

                    // The input is now detached from the document, so the traversal continues from
                    // the anchor that replaced it.
                    e=a1; // make e point at the anchor
                    }
                else if (name.equals("a"))
                    {
                    // The anchor's first child becomes the label and is moved into the span below.
                    // An element with class btn that is neither input nor a leaves label null and
                    // stays unchanged.
                    label = e.getFirstChild();
                    // change the class of the button
                    e.setAttribute("class", classAtt+"2"); // class
                    }

                // For an input with value "Save", the result is <a class="btn2"><i> </i><span><i>
                // </i><span> </span>Save</span></a>. An anchor's remaining children stay ahead of
                // this structure.
                if (label != null)
                    {
                    //surround with spans....
                    // render button
                    Element i1 = content.createElement("i");
                    i1.appendChild(content.createTextNode(" "));
                    Element i2 = content.createElement("i");
                    i2.appendChild(content.createTextNode(" "));
                    Element s1 = content.createElement("span");
                    Element s2 = content.createElement("span");
                    s2.appendChild(content.createTextNode(" "));
                    e.appendChild(s1);
                    s1.appendChild(i1);
                    s1.appendChild(s2);
                    s1.appendChild(label);
                    e.insertBefore(i2, s1);

                    if (submit) e.setAttribute("onclick", "submitForm(this)");
                    // An explicit onclick from the input replaces the submitForm(this) handler set
                    // for submit buttons.
                    if (onclick!=null) e.setAttribute("onclick", onclick);
                    }
                }
            }

        return contentRep;
        }



    public void spaceChanged() {
        // The next pre request probes for the gatekeeper again.
        mGateKeeperStatus = null;
    }
    
}
