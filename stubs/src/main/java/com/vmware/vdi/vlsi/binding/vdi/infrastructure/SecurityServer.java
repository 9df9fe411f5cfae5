// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface SecurityServer extends ManagedObject {
   void get(SecurityServerId csId, Future<SecurityServerInfo> future);

   void list(Future<SecurityServerInfo[]> future);

   void update(SecurityServerId csId, MapEntry[] updateMap, Future<Void> future);

   public static class MessageSecurity extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String messageSecurityEnhancedModeSupported;
      public String messageSecurityMode;
      public String routerSslThumbprints;

      public String getMessageSecurityEnhancedModeSupported() {
         return messageSecurityEnhancedModeSupported;
      }

      public void setMessageSecurityEnhancedModeSupported(String messageSecurityEnhancedModeSupported) {
         this.messageSecurityEnhancedModeSupported = messageSecurityEnhancedModeSupported;
      }

      public String getMessageSecurityMode() {
         return messageSecurityMode;
      }

      public void setMessageSecurityMode(String messageSecurityMode) {
         this.messageSecurityMode = messageSecurityMode;
      }

      public String getRouterSslThumbprints() {
         return routerSslThumbprints;
      }

      public void setRouterSslThumbprints(String routerSslThumbprints) {
         this.routerSslThumbprints = routerSslThumbprints;
      }
   }

   public static class SecurityServerGeneral extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String version;

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }

   public static class SecurityServerInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SecurityServerGeneral general;
      public MessageSecurity messageSecurity;

      public SecurityServerGeneral getGeneral() {
         return general;
      }

      public void setGeneral(SecurityServerGeneral general) {
         this.general = general;
      }

      public MessageSecurity getMessageSecurity() {
         return messageSecurity;
      }

      public void setMessageSecurity(MessageSecurity messageSecurity) {
         this.messageSecurity = messageSecurity;
      }
   }
}
