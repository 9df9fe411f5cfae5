// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface RADIUSAuthenticator extends ManagedObject {
   public static class GeneralData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String clientIdleSessionTimeoutMinutes;
      public String clientSessionTimeoutMinutes;
      public String description;
      public String disconnectWarningTime;
      public String label;
      public String passcodeLabel;
      public String storeCALOnBroker;
      public String userNameLabel;
   }

   public static class RADIUSAuthenticatorInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GeneralData general;
      public RADIUSAuthenticatorId id;
      public ServerData primaryServer;
      public String refId;
      public ServerData secondaryServer;

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class RADIUSAuthenticatorSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GeneralData general;
      public ServerData primaryServer;
      public ServerData secondaryServer;
   }

   public static class ServerData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer accountingPort;
      public Integer authenticationPort;
      public String authenticationType;
      public String authenticatorType;
      public String hostname;
      public Integer maxAttempts;
      public String realmPrefix;
      public String realmSuffix;
      public Integer serverTimeoutSeconds;
      public String sharedSecret;
      public String staticMetadata;

      public void setStaticMetadata(String staticMetadata) {
         this.staticMetadata = staticMetadata;
      }
   }
}
