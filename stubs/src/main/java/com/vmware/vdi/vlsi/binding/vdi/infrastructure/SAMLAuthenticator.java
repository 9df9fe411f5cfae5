// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface SAMLAuthenticator extends ManagedObject {
   void create(@name("samlAuthenticatorSpec") SAMLAuthenticatorSpec samlAuthenticatorSpec,
         Future<SAMLAuthenticatorId> future);

   void delete(@name("samlAuthenId") SAMLAuthenticatorId samlAuthenId, Future<Void> future);

   void get(@name("samlAuthenId") SAMLAuthenticatorId samlAuthenId, Future<SAMLAuthenticatorInfo> future);

   void list(Future<SAMLAuthenticatorInfo[]> future);

   void update(@name("authId") SAMLAuthenticatorId authId, @name("updateMap") MapEntry[] updateMap,
         Future<Void> future);

   public static class CertificateSSOData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String passwordMode;
      public String triggerMode;
   }

   public static class SAMLAuthenticatorGeneral extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateSSOData certificateSSOData;
      public String description;
      public String label;
   }

   public static class SAMLAuthenticatorInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String certificateOverride;
      public SAMLAuthenticatorGeneral general;
      public SAMLAuthenticatorId id;
      public String refId;
      public ServerData server;

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class SAMLAuthenticatorSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectionServerId[] connectionServers;
      public SAMLAuthenticatorGeneral general;
      public ServerData server;

      public ServerData getServer() {
         return server;
      }
   }

   public static class ServerData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String administratorURL;
      public String authenticatorType;
      public String metadataURL;
      public String staticMetadata;

      public void setStaticMetadata(String staticMetadata) {
         this.staticMetadata = staticMetadata;
      }
   }
}
