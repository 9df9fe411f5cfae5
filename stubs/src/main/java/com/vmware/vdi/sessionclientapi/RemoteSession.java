// Stand-in for the product's session client (no registry serves it): the agents and sessions it reaches are hosts; written from its callers.
package com.vmware.vdi.sessionclientapi;

import java.util.HashMap;
import java.util.Map;

/** A user session on a machine, reached through the machine's agent. */
public abstract class RemoteSession {

   public enum SessionDisconnectReason {
      DISCONNECT_ADMIN_MANUAL;
   }

   public abstract String getServerDn();

   public abstract String getServerPoolDn();

   public abstract SessionType getSessionType();

   public abstract void disconnectSession(SessionDisconnectReason reason) throws OperationFailedException;

   public abstract void killSession() throws OperationFailedException;

   public abstract void logoutSession() throws OperationFailedException;

   public abstract void sendMessage(String message, String messageType) throws OperationFailedException;

   public abstract Map<String, Object> helpdeskOperation(HelpdeskOperationCode code, HashMap<String, Object> params,
         int timeout) throws OperationFailedException;
}
