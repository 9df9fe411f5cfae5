// Stand-in for the product's session client (no registry serves it): the agents and sessions it reaches are hosts; written from its callers.
package com.vmware.vdi.sessionclientapi;

/** The sessions of the pod, as the agents report them. */
public interface Farm {

   RemoteSession getSessionById(String sessionId, String podId) throws NoSuchSessionException;
}
