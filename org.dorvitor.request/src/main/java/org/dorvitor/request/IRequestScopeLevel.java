package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

/**
 * One level of a request's scope: a space, and the level outside it. A request resolves along its
 * scope, innermost level first.
 */
public interface IRequestScopeLevel {

    public ISpace getSpace();

    public IRequestScopeLevel getParent();

    /**
     * The number of levels in this scope, this one included.
     */
    public int getDepth();
}
