package org.dorvitor.request;

/**
 * Whoever issues a request: the endpoint that made it, or null for the kernel's own requests.
 */
public interface IRequestor {

    public Object getEndpoint();
}
