// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator;
import com.vmware.vdi.vlsi.cname.CName;

public class GSSAPIAuthenticatorCName {
   public static class GSSAPIAuthenticatorGeneralCName extends CName<GSSAPIAuthenticator.GSSAPIAuthenticatorGeneral> {
      public final CName<Boolean> allowLegacyClients;
      public final CName<Boolean> allowNTLMFallback;
      public final CName<Boolean> enableLoginAsCurrentUser;
      public final CName<Boolean> enforceChannelBindings;
      public final CName<String> triggerMode;

      public GSSAPIAuthenticatorGeneralCName() {
         this("");
      }

      public GSSAPIAuthenticatorGeneralCName(String prefix) {
         super(prefix);
         this.allowLegacyClients = new CName<>(child("allowLegacyClients"));
         this.allowNTLMFallback = new CName<>(child("allowNTLMFallback"));
         this.enableLoginAsCurrentUser = new CName<>(child("enableLoginAsCurrentUser"));
         this.enforceChannelBindings = new CName<>(child("enforceChannelBindings"));
         this.triggerMode = new CName<>(child("triggerMode"));
      }
   }

   public static class GSSAPIAuthenticatorInfoCName extends CName<GSSAPIAuthenticator.GSSAPIAuthenticatorInfo> {
      public final CName<ConnectionServerId[]> connectionServers;
      public final GSSAPIAuthenticatorGeneralCName general;

      public GSSAPIAuthenticatorInfoCName() {
         this("");
      }

      public GSSAPIAuthenticatorInfoCName(String prefix) {
         super(prefix);
         this.connectionServers = new CName<>(child("connectionServers"));
         this.general = new GSSAPIAuthenticatorGeneralCName(child("general"));
      }
   }
}
