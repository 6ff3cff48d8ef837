package org.dorvitor.nkse.search.endpoint;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Serves three activeType values: nkseIndex builds and runs an index batch, nkseIndexDelete clears
 * the index, and nkseSearch runs a query and drops duplicate hits.
 */
public class SearchIndexAccessor extends StandardAccessorImpl
    {
    public SearchIndexAccessor()
        {
        // onSource keeps all its state in local variables, so concurrent requests share nothing.
        this.declareThreadSafe();        
        }
    
    public void onSource(INKFRequestContext context) throws Exception
        {
        String type = context.getThisRequest().getArgumentValue("activeType");  
        
        if(type.equals("nkseIndex"))
            {
            context.logFormatted(2, "MSG_SEARCH_INDEX", new Object[]{null});
            
            //request aggregate config
            INKFRequest req = context.createRequest("active:spaceAggregateHDS");
            req.addArgument("uri", "res:/etc/system/SearchIndexEngine.xml");
            req.setRepresentationClass(IHDSNode.class);
            IHDSNode engines = (IHDSNode)context.issueRequest(req);
            
            //for each indexer we will make a separate request
            //and import the result
            HDSBuilder builder = new HDSBuilder();
            
            //we will push a node called batch as we traverse the results
            builder.pushNode("batch");
            
            //each config resolves to an indexer
            IHDSNodeList nodeList = engines.getNodes("//config");
            // One wormhole request is made per config node, and the children of each reply are
            // added under the single batch node.
            for(IHDSNode node : nodeList)
                {
                //we will build a batch of indexer requests
                //extract the indexer identifier
                String identifier = (String)node.getFirstValue("indexer");
                
                //get the space and version from the parent
                node = node.getParent();
                // The id and version belong to the parent of the config node, not to the config
                // node itself.
                String space = (String)node.getFirstValue("id");
                String version = (String)node.getFirstValue("version");        

                try
                    {
                    //make a wormhole request
                    req = context.createRequest("active:wormhole");
                    req.addArgument("space", space);
                    req.addArgument("version", version);                
                    req.addArgument("uri", identifier);
                    req.setRepresentationClass(IHDSNode.class);
                    
                    //get the HDS response
                    IHDSNode rep = (IHDSNode)context.issueRequest(req);
                    
                    //import results
                    builder.importChildren(rep);               
                    }
                catch (NKFException e)
                    {
                    // A failing indexer is logged and skipped, so the remaining indexers still
                    // make it into the batch.
                    context.logRaw(1, "Failure requesting indexer " + space + " " + version + " " + identifier + " " + e.getDeepestId() + " " + e.getDeepestMessage());
                    }
                }
            
            //pop the batch node
            builder.popNode();
            
            //use the batchIndexer to run the generated batch operation
            req = context.createRequest("active:textIndexBatch");
            // The root holds the one batch node with every imported indexer result; popNode has
            // already closed it.
            req.addArgumentByValue("operand", builder.getRoot());
            context.createResponseFrom(context.issueRequestForResponse(req));            
            }
        else if(type.equals("nkseIndexDelete"))
            {
            INKFRequest req = context.createRequest("active:textIndexDelete");
            context.createResponseFrom(context.issueRequestForResponse(req));            
            }
        else  if(type.equals("nkseSearch"))
            {            
            //extract our string argument
            String search = context.source("arg:operand",String.class);
            
            //if no field is given in the query
            //search the default set of fields
            if(search.indexOf(":") <= 0)
                {
                // A colon that is absent or at index 0 means no field was named. Example: "kernel"
                // becomes "default:(kernel)  title:(kernel^2)  desc:(kernel) keywords:(kernel)
                // category:(doc)^0.01", while "title:kernel" passes through unchanged.
                search = "default:(" + search + ")" +
                " " +
                " title:(" + search + "^2)" +
                " " +
                " desc:(" + search + ")" +
                " keywords:(" + search + ")" +
                " category:(doc)^0.01";
                }
            
            //create search request
            INKFRequest req = context.createRequest("active:textSearch");
            req.addArgumentByValue("operand", search);
            req.addArgument("limit", "1000000");
            req.setRepresentationClass(IHDSNode.class);            
            
            // A config argument is sent only when an analyzer is given.
            if(context.getThisRequest().argumentExists("analyzer"))
                {
                //get the custom analyzer
                String analyzer = context.source("arg:analyzer",String.class);
                
                //get the default search analyzer config
                IHDSNode config = context.source("res:/etc/SearchConfig.xml", IHDSNode.class);
                
                //we need to override the analyzerClass config
                HDSBuilder builder = new HDSBuilder();
                // Build a copy of the default config and overwrite only its analyzerClass value;
                // the sourced config node is never written to.
                builder.importChildren(config);
                builder.setCursor(builder.getRoot().getFirstNode("/config/analyzerClass"));
                builder.setValue(analyzer);
                
                //attach to the config argument
                req.addArgumentByValue("config", builder.getRoot());                
                }
            
            //issue and get HDS response
            IHDSNode rep = (IHDSNode)context.issueRequest(req);
            
            //produce a normalized set of hits:
            //remove duplicates by doc and resolver id
            
            //make memory for normalized checks
            Map seen = new HashMap();
            
            //new hit structure
            HDSBuilder builder = new HDSBuilder();
            builder.pushNode("hits");
            
            //import time and total
            builder.importNode( rep.getFirstNode("/hits/time"));
            // The total is copied from the raw result, so it counts hits before duplicates are
            // dropped.
            builder.importNode( rep.getFirstNode("/hits/total"));
            
            //process each hit
            for(IHDSNode hit:rep.getNodes("/hits/hit"))
                {
                //get id's
                String documentID = null;
                String resolverID = null;
                
                // A hit that lacks either field keeps null for it, and string concatenation then
                // puts "null" into the key.
                for(IHDSNode field:hit.getNodes("field"))
                    {
                    String name = (String)field.getFirstValue("name");
                    if(name.equals("documentID"))
                        {
                        documentID = (String)field.getFirstValue("value");
                        }
                    else if(name.equals("resolverID"))
                        {
                        resolverID = (String)field.getFirstValue("value");
                        }
                    }
                              
                //create a combined key and dedupe
                //NB. documentID is guaranteed unique
                //by resolverID so no need for
                //multi-key; a separator keeps the two ids apart
                String key = resolverID + '\0' + documentID;
                
                //dedupe
                if(seen.get(key) == null)
                    {
                    // Only the first hit for each key is kept, so the order of the search result
                    // decides which duplicate survives.
                    seen.put(key, Boolean.TRUE);
                    
                    //not seen before - add it in
                    builder.importNode(hit);
                    }
                }
            builder.popNode();
            context.createResponseFrom(builder.getRoot());                        
            }
        }
    
    private class NormalizedIdentifier 
        {
        public String mID;
        public String mName;
        public String mDesc;
               
        public NormalizedIdentifier(String aID, String aName, String aDesc)
            {
            mID = aID;
            mName = aName;
            mDesc = aDesc;
            }
        
        public boolean equals(Object obj)
            {
            return obj.hashCode() == hashCode();
            }
        
        public int hashCode()
            {
            int code = 100000;
            if(mID != null)
                {
                code = code | mID.hashCode();
                }
            if(mName!= null)
                {
                code = code | mName.hashCode();
                }
            if(mDesc!= null)
                {
                code = code | mDesc.hashCode();
                }
            return code;
            }
        }
    }
