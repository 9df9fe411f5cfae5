// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ViewClient extends ManagedObject {
   void get(SessionId sessionId, Future<ViewClientInfo> f);

   public static class ViewClientInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String brokerDnsName;
      public String domainName;
      public String ipAddress;
      public String loggedOnDomainName;
      public String loggedOnUserName;
      public String macAddress;
      public String machineName;
      public String remoteIpAddress;
      public String type;
      public String version;

      public void setBrokerDnsName(String brokerDnsName) {
         this.brokerDnsName = brokerDnsName;
      }

      public void setDomainName(String domainName) {
         this.domainName = domainName;
      }

      public void setIpAddress(String ipAddress) {
         this.ipAddress = ipAddress;
      }

      public void setLoggedOnDomainName(String loggedOnDomainName) {
         this.loggedOnDomainName = loggedOnDomainName;
      }

      public void setLoggedOnUserName(String loggedOnUserName) {
         this.loggedOnUserName = loggedOnUserName;
      }

      public void setMacAddress(String macAddress) {
         this.macAddress = macAddress;
      }

      public void setMachineName(String machineName) {
         this.machineName = machineName;
      }

      public void setRemoteIpAddress(String remoteIpAddress) {
         this.remoteIpAddress = remoteIpAddress;
      }

      public void setType(String type) {
         this.type = type;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }
}
