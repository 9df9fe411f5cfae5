// Stand-in for the product's session client (no registry serves it): the agents and sessions it reaches are hosts; written from its callers.
package com.vmware.vdi.sessionclientapi;

/** A session on a desktop machine. */
public abstract class DesktopSession extends RemoteSession {
}
