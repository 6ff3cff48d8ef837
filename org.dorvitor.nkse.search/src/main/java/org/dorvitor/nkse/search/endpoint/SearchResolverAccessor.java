/*
 * Turns a search hit's resolver and document ids into an identifier produced inside the space that
 * registered that resolver. It sources the aggregated search engine config as an inversion, finds
 * the node keyed by resolverID, reads the resolver identifier from that node's parent, and climbs
 * to the ancestor that holds the space id and version. A wormhole request into that space then
 * asks the resolver for the document. Depending on mode, the returned string is sunk as an HTTP
 * redirect or returned as the response.
 */
package org.dorvitor.nkse.search.endpoint;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSInversion;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class SearchResolverAccessor extends StandardAccessorImpl
    {
    public SearchResolverAccessor()
        {
        this.declareThreadSafe();        
        }
    
    public void onSource(INKFRequestContext context) throws Exception
        {
        String resolverID = context.source("arg:resolverID", String.class);
        String documentID = context.source("arg:documentID", String.class);
        String mode = context.getThisRequest().getArgumentValue("mode");
        
        //request aggregate config
        INKFRequest req = context.createRequest("active:spaceAggregateHDS");
        req.addArgument("uri", "res:/etc/system/SearchIndexEngine.xml");
        req.setRepresentationClass(IHDSInversion.class);
        IHDSInversion inversion = (IHDSInversion)context.issueRequest(req);
        
        //find the resolverID
        IHDSNodeList nl = inversion.getNodes(resolverID);
        // An unknown resolverID fails here; if several nodes match, only the first is used.
        if (nl.size() == 0)
            {
            throw new NKFException("unknown resolverID " + resolverID);
            }
        //TODO: what about properly handling duplicate resolverID's ?
        IHDSNode n = nl.get(0);
        
        //get the resolver to use is the value of the path parent
        String resolver = (String)n.getParent().getValue();
        
        //go up to the node above
        n = n.getParent().getParent().getParent();
        
        // The node three levels above the matched one carries the space id and version needed to
        // target the wormhole.
        String space = (String)n.getFirstValue("id");
        String version = (String)n.getFirstValue("version");        
        
        req = context.createRequest("active:wormhole");
        req.addArgument("space", space);
        req.addArgument("version", version);
        // The document id is appended as an argument, so resolver "active:x" and document "42"
        // give "active:x+documentID@42".
        req.addArgument("uri", resolver + "+documentID@" + documentID);
        req.setRepresentationClass(String.class);
        
        String redirect = (String)context.issueRequest(req);
        
        // The mode is only checked after the wormhole request has run, so an unsupported mode
        // still costs that request before throwing.
        if(mode.equals("redirect"))
            {
            //put in a response to httpEndpoint
            context.sink("httpResponse:/redirect", redirect);
            }
        else if(mode.equals("identifier"))
            {
            context.createResponseFrom(redirect);
            }
        else
            {
            throw new NKFException("unsupported mode");
            }
        }    
    }
