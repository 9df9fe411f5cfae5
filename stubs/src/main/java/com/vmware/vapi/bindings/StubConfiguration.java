// Stand-in for the vapi binding type (no registry serves it): written from its callers.
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ExecutionContext;

/**
 * The security context that the stubs built with this configuration send with each call. It can
 * be changed later, and stubs built before the change use the new context.
 */
public class StubConfiguration {
   private volatile ExecutionContext.SecurityContext securityContext;

   public StubConfiguration(ExecutionContext.SecurityContext securityContext) {
      this.securityContext = securityContext;
   }

   public ExecutionContext.SecurityContext getSecurityContext() {
      return securityContext;
   }

   public void setSecurityContext(ExecutionContext.SecurityContext securityContext) {
      this.securityContext = securityContext;
   }
}
