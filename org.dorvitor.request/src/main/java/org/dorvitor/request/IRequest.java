package org.dorvitor.request;

import org.dorvitor.urii.IIdentifier;

public interface IRequest {

    //verb flags
    public static final int VERB_SOURCE       =  1; // S:       Transrept endpoint to representation.
    public static final int VERB_SINK         =  2; // S:       Transrept representation to endpoint.
    public static final int VERB_EXISTS       =  4; // E:       Whether there is an active endpoint (can it shiver me "sources"?)
	public static final int VERB_DELETE       =  8; // D:       Delete an endpoint.
	public static final int VERB_NEW          =  16; // N:       Create a new instance of an endpoint.
	public static final int VERB_TRANSREPT    =  32; // T:       Transrept representation to representation.
    public static final int VERB_FRAGMENT     = 64; // F:       Fragment of endpoint representation.
	public static final int VERB_RESOLVE      = 128; // R:       Resolve URI to IDs
    /**
     * Each verb is a distinct bit, so verbs can be OR-ed into one mask; VERB_ALL below is
     * 1|2|4|8|16|32|256 = 319 and so never matches 64 or 128.
     */
    public static final int VERB_META         = 256; // M:      Return meta-information about an IIdentifier.
	// Combination of the verbs; fragment and resolve are not included
	public static final int VERB_ALL          = (VERB_SOURCE | VERB_SINK | VERB_EXISTS | VERB_DELETE 
                                                | VERB_NEW | VERB_TRANSREPT | VERB_META);
	
	//priority
    public static final int PRIORITY_MIN = 0;
    /**
     * Priorities are ordered, running from PRIORITY_MIN at 0 to PRIORITY_MAX at 2.
     */
    public static final int PRIORITY_STD = 1;
    public static final int PRIORITY_MAX = 2;
	
    //headers
	public static final String HEADER_FORGET_DEPENDENCIES = "forget-dependencies"; //Boolean
	public static final String HEADER_PRIORITY = "priority";
	
	//Predefined parameter types
    public static final int TYPE_RESOLVE_REQUEST = 0;	// Argument is IReadOnlyIdentifier source of URI to expand
	public static final int TYPE_RESOLVE_EXCLUDED_SPACES = 1; // Argument is IReadOnlyList to exclude accessor spaces from resolution
	public static final int TYPE_RESOLVE_DEBUG   = 2;	// Boolean for verbose output

    /**
     * Type numbers repeat: 0 is also the resolve and qualifying request type, so a type number has
     * meaning only together with the kind of request or response that carries it.
     */
    public static final int TYPE_SOURCED_RESPONSE = 0;	// Return value is IIdentifier
    
	public static final int TYPE_QUALIFYING_REQUEST = 0;  // Source is IIdentifier or Transreptor identifier from ITransroptorQualifyingService 
	
	public static final int TYPE_RESOLVED_ENDPOINT_IDENTIFIER = 1; // matching src id in source registry in TYPE_QUALIFYING_REQUEST
	public IIdentifier getIdentifier();
	
    public int getVerb();
	
    public IRequestScopeLevel getRequestScope();
    
    public Class getRepresentationClass();
    
    public int getPriority();
    
    public IRequest getParent();

    public IRequestor getRequestor();

    public IRequestResponseFields getHeaders();

    /**
     * The meaning of type depends on which kind of request this is.
     */
    public Object getValue(int type);
    
    public Object[] getValues();
}
