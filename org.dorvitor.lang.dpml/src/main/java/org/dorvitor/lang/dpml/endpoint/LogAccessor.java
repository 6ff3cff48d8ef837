package org.dorvitor.lang.dpml.endpoint;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Logs a message, optionally formatted with parameters, at a given level
 * and returns the message.
 */
public class LogAccessor extends StandardAccessorImpl
	{
	public LogAccessor()
		{
		declareThreadSafe();
		declareUnhandledExceptionsExpired(false);
		}


	/**
	 * Get - a basic printf responder with levelled logging
	 *
	 * @param aContext - the op Context
	 * @exception Exception - when things go wrong
	 */
	public void onSource(INKFRequestContext aContext) throws Exception
		{
		//get the message
		String message = aContext.source("arg:message", Object.class).toString();

		// get the level of the log message
		INKFRequestReadOnly req = aContext.getThisRequest();
		// Level 2 is kept when no level argument is given or when its value ends in neither SEVERE
		// nor WARNING.
		int level = 2;
	
		if(req.argumentExists("level"))
			{
			String levelString = req.getArgumentValue("level");
			// The check uses endsWith and is case-sensitive, so any value whose suffix is exactly
			// SEVERE or WARNING selects that level.
			if(levelString.endsWith("SEVERE"))
				{
				level = 0;
				}
			else if(levelString.endsWith("WARNING"))
				{
				level = 1;
				}
			}


		//see if any parameterised arguments were passed in
		if(req.argumentExists("param"))
			{
			// Params are gathered in argument order, so they reach formatRaw in the order they
			// were passed.
			List<Object> params = new ArrayList<Object>();
			for(int i=0; i<req.getArgumentCount(); i++)
				{
				String argName = req.getArgumentName(i);
				//get each parameter and add the NK obj to the param array
				if(argName.equals("param"))
					{
					String argValue = req.getArgumentValue(i);
					// Each param value is treated as an identifier and sourced, not used as the
					// literal parameter.
					Object param = aContext.source(argValue);
					params.add(param);
					}
				}
			Object[] paramArray = params.toArray();
			//format the string
			message = aContext.formatRaw(message, paramArray);
			}
				
		// Log message to the runtime using raw logging.
		aContext.logRaw(level, message);

		// Returns message as a response
		INKFResponse response = aContext.createResponseFrom(message);
		response.setNoCache(); 
		}
	}
