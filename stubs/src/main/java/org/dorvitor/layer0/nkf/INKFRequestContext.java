/* Stand-in for the kernel's request context (org.dorvitor.layer0.nkf), which is not shipped here. */
package org.dorvitor.layer0.nkf;

import org.dorvitor.layer0.meta.IEndpointMeta;

public interface INKFRequestContext
{
    INKFRequestReadOnly getThisRequest();
    INKFKernelContext getKernelContext();

    Object source(String aIdentifier) throws NKFException;
    <T> T source(String aIdentifier, Class<T> aClass) throws NKFException;
    INKFResponseReadOnly sourceForResponse(String aIdentifier) throws NKFException;
    /** The representation a SINK request carries. */
    <T> T sourcePrimary(Class<T> aClass) throws NKFException;
    void sink(String aIdentifier, Object aValue) throws NKFException;
    IEndpointMeta meta(String aIdentifier) throws NKFException;
    <T> T transrept(Object aValue, Class<T> aClass) throws NKFException;

    INKFRequest createRequest(String aIdentifier) throws NKFException;
    INKFRequest createRequestToEndpoint(String aEndpointId) throws NKFException;
    Object issueRequest(INKFRequest aRequest) throws NKFException;
    INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException;

    INKFResponse createResponseFrom(Object aRepresentation);
    INKFResponse createResponseFrom(INKFResponseReadOnly aResponse);

    void setCWU(String aCWU);
    boolean shouldLog(int aLevel);
    void logRaw(int aLevel, String aMessage);
    void logFormatted(int aLevel, String aId, Object... aArgs);
    String formatRaw(String aMessage, Object[] aArgs);
    NKFException createFormattedException(String aId, String aMessageId, String aLocation, Throwable aCause, Object[] aArgs);
}
