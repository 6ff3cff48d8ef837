package org.dorvitor.request;

/**
 * Whoever issues a request.
 */
public interface IRequestor {

    /** The endpoint that issued the request, or null when the start or the kernel issued it. */
    public Object getEndpoint();
}
