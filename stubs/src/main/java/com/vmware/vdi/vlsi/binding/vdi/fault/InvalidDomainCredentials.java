// Stand-in for the VLSI bindings' fault (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.fault;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;

public class InvalidDomainCredentials extends ViewRuntimeFault {
   private static final long serialVersionUID = 1L;

   private String dnsDomainName;
   private ADDomainId domain;
   private String errorMessage;
   private EntityId id;
   private String netbiosDomainName;

   public void setDnsDomainName(String dnsDomainName) {
      this.dnsDomainName = dnsDomainName;
   }

   public void setDomain(ADDomainId domain) {
      this.domain = domain;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public void setId(EntityId id) {
      this.id = id;
   }

   public void setNetbiosDomainName(String netbiosDomainName) {
      this.netbiosDomainName = netbiosDomainName;
   }
}
