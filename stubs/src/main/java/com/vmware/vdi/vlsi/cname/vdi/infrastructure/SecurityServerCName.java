// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SecurityServer;
import com.vmware.vdi.vlsi.cname.CName;

public class SecurityServerCName {
   public static class MessageSecurityCName extends CName<SecurityServer.MessageSecurity> {
      public final CName<String> messageSecurityEnhancedModeSupported;
      public final CName<String> messageSecurityMode;
      public final CName<String> routerSslThumbprints;

      public MessageSecurityCName() {
         this("");
      }

      public MessageSecurityCName(String prefix) {
         super(prefix);
         this.messageSecurityEnhancedModeSupported = new CName<>(child("messageSecurityEnhancedModeSupported"));
         this.messageSecurityMode = new CName<>(child("messageSecurityMode"));
         this.routerSslThumbprints = new CName<>(child("routerSslThumbprints"));
      }
   }

   public static class SecurityServerGeneralCName extends CName<SecurityServer.SecurityServerGeneral> {
      public final CName<String> version;

      public SecurityServerGeneralCName() {
         this("");
      }

      public SecurityServerGeneralCName(String prefix) {
         super(prefix);
         this.version = new CName<>(child("version"));
      }
   }

   public static class SecurityServerInfoCName extends CName<SecurityServer.SecurityServerInfo> {
      public final SecurityServerGeneralCName general;
      public final MessageSecurityCName messageSecurity;

      public SecurityServerInfoCName() {
         this("");
      }

      public SecurityServerInfoCName(String prefix) {
         super(prefix);
         this.general = new SecurityServerGeneralCName(child("general"));
         this.messageSecurity = new MessageSecurityCName(child("messageSecurity"));
      }
   }
}
