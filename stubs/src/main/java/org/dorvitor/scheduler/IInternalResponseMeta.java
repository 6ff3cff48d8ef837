/* Stand-in for the kernel's response meta (org.dorvitor.scheduler), which is not shipped here. */
package org.dorvitor.scheduler;

public interface IInternalResponseMeta
{
    /** Requests this response's endpoint really ran: 1. */
    int getLocalCost();
    /** This response's own cost and that of every sub-request it issued. */
    int getTotalCost();
    /** Scope levels passed over before the request resolved. */
    int getUnresolvedScope();
}
