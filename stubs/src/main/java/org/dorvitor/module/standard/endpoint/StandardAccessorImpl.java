/* Stand-in for the kernel's standard endpoint base class (org.dorvitor.module.standard.endpoint), which is not shipped here: dispatches each verb to its handler. */
package org.dorvitor.module.standard.endpoint;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.meta.IEndpointArgumentMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.request.IRequest;

public abstract class StandardAccessorImpl
{
    private final List<IEndpointArgumentMeta> mArguments = new ArrayList<IEndpointArgumentMeta>();
    private boolean mThreadSafe;

    protected void declareThreadSafe()
    {
        mThreadSafe = true;
    }

    protected void declareArgument(IEndpointArgumentMeta aArgument)
    {
        mArguments.add(aArgument);
    }

    protected void declareSourceRepresentation(Class aClass)
    {
    }

    protected void declareUnhandledExceptionsExpired(boolean aExpired)
    {
    }

    protected void declareVerboseUnhandledExceptions(boolean aVerbose)
    {
    }

    public List<IEndpointArgumentMeta> getDeclaredArguments()
    {
        return mArguments;
    }

    protected void postCommission(INKFRequestContext aContext) throws Exception
    {
    }

    protected void preDecommission(INKFRequestContext aContext) throws Exception
    {
    }

    /** Called by the kernel when the endpoint's module is commissioned. */
    public void commission(INKFRequestContext aContext) throws Exception
    {
        postCommission(aContext);
    }

    /** Called by the kernel before the endpoint's module is decommissioned. */
    public void decommission(INKFRequestContext aContext) throws Exception
    {
        preDecommission(aContext);
    }

    /** Called by the kernel for each request resolved to this endpoint. */
    public void onRequest(INKFRequestContext aContext) throws Exception
    {
        if (mThreadSafe)
        {
            dispatch(aContext);
        }
        else
        {
            synchronized (this)
            {
                dispatch(aContext);
            }
        }
    }

    private void dispatch(INKFRequestContext aContext) throws Exception
    {
        switch (aContext.getThisRequest().getVerb())
        {
            case IRequest.VERB_SOURCE: onSource(aContext); break;
            case IRequest.VERB_SINK: onSink(aContext); break;
            case IRequest.VERB_EXISTS: onExists(aContext); break;
            case IRequest.VERB_DELETE: onDelete(aContext); break;
            default: unsupported(aContext);
        }
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        unsupported(aContext);
    }

    public void onSink(INKFRequestContext aContext) throws Exception
    {
        unsupported(aContext);
    }

    public void onExists(INKFRequestContext aContext) throws Exception
    {
        unsupported(aContext);
    }

    public void onDelete(INKFRequestContext aContext) throws Exception
    {
        unsupported(aContext);
    }

    private void unsupported(INKFRequestContext aContext) throws NKFException
    {
        throw new NKFException("EX_UNSUPPORTED_VERB", "Verb " + aContext.getThisRequest().getVerb() + " is not supported by " + getClass().getName(), null);
    }
}
