// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface GSSAPIAuthenticator extends ManagedObject {
   void create(@name("spec") GSSAPIAuthenticatorSpec spec, Future<GSSAPIAuthenticatorId> f);

   void delete(@name("id") GSSAPIAuthenticatorId id, Future<Void> f);

   void get(@name("id") GSSAPIAuthenticatorId id, Future<GSSAPIAuthenticatorInfo> f);

   void list(Future<GSSAPIAuthenticatorInfo[]> f);

   void update(@name("id") GSSAPIAuthenticatorId id, @name("updates") MapEntry[] updates, Future<Void> f);

   public static class GSSAPIAuthenticatorGeneral extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowLegacyClients;
      public Boolean allowNTLMFallback;
      public Boolean enableLoginAsCurrentUser;
      public Boolean enforceChannelBindings;
      public String triggerMode;
   }

   public static class GSSAPIAuthenticatorInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectionServerId[] connectionServers;
      public GSSAPIAuthenticatorGeneral general;
      public GSSAPIAuthenticatorId id;
      public String refId;

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class GSSAPIAuthenticatorSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectionServerId[] connectionServers;
      public GSSAPIAuthenticatorGeneral general;
   }
}
