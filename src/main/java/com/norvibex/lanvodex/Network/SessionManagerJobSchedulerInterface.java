/*
 * Two per-request checks: one returns a request, the other decides enqueueing.
 */
package com.norvibex.lanvodex.Network;

public interface SessionManagerJobSchedulerInterface
{
    public SessionManagerRequest canPassNegativeCacheCheck(SessionManagerRequest request);

    public boolean shouldEnqueueRequest(SessionManagerRequest request);
}
