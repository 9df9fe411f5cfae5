// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.coreadmin.monitor;

public class DomainInfo {

   public enum DomainState {
      ERROR, OK, UNKNOWN, WARN;
   }
   public enum DomainTrust {
      NOTRUST, TWOWAYFOREST;
   }
}
