// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface RADIUSAuthenticator extends ManagedObject {
   void create(@name("spec") RADIUSAuthenticatorSpec spec, Future<RADIUSAuthenticatorId> f);

   void delete(@name("id") RADIUSAuthenticatorId id, Future<Void> f);

   void get(@name("id") RADIUSAuthenticatorId id, Future<RADIUSAuthenticatorInfo> f);

   void list(Future<RADIUSAuthenticatorInfo[]> f);

   void update(@name("id") RADIUSAuthenticatorId id, @name("updates") MapEntry[] updates, Future<Void> f);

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
      public int authenticationPort;
      public String authenticationType;
      public String authenticatorType;
      public String hostname;
      public Integer maxAttempts;
      public String realmPrefix;
      public String realmSuffix;
      public Integer serverTimeoutSeconds;
      public SecureString sharedSecret;
      public String staticMetadata;

      public void setStaticMetadata(String staticMetadata) {
         this.staticMetadata = staticMetadata;
      }
   }
}
