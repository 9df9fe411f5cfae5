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

      public String getBrokerDnsName() {
         return brokerDnsName;
      }

      public void setBrokerDnsName(String brokerDnsName) {
         this.brokerDnsName = brokerDnsName;
      }

      public String getDomainName() {
         return domainName;
      }

      public void setDomainName(String domainName) {
         this.domainName = domainName;
      }

      public String getIpAddress() {
         return ipAddress;
      }

      public void setIpAddress(String ipAddress) {
         this.ipAddress = ipAddress;
      }

      public String getLoggedOnDomainName() {
         return loggedOnDomainName;
      }

      public void setLoggedOnDomainName(String loggedOnDomainName) {
         this.loggedOnDomainName = loggedOnDomainName;
      }

      public String getLoggedOnUserName() {
         return loggedOnUserName;
      }

      public void setLoggedOnUserName(String loggedOnUserName) {
         this.loggedOnUserName = loggedOnUserName;
      }

      public String getMacAddress() {
         return macAddress;
      }

      public void setMacAddress(String macAddress) {
         this.macAddress = macAddress;
      }

      public String getMachineName() {
         return machineName;
      }

      public void setMachineName(String machineName) {
         this.machineName = machineName;
      }

      public String getRemoteIpAddress() {
         return remoteIpAddress;
      }

      public void setRemoteIpAddress(String remoteIpAddress) {
         this.remoteIpAddress = remoteIpAddress;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }
}
