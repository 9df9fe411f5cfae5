// Stand-in for the vapi runtime type (no registry serves it): written from its callers.
package com.vmware.vapi.security;

import com.vmware.vapi.core.ExecutionContext;

/**
 * Authenticates calls with the id of a session made by the session service.
 */
public class SessionSecurityContext implements ExecutionContext.SecurityContext {
   private final char[] sessionId;

   public SessionSecurityContext(char[] sessionId) {
      this.sessionId = sessionId.clone();
   }

   public char[] getSessionId() {
      return sessionId.clone();
   }
}
