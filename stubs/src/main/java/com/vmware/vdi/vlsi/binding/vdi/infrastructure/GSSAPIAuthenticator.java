// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface GSSAPIAuthenticator extends ManagedObject {
   void create(GSSAPIAuthenticatorSpec spec, Future<GSSAPIAuthenticatorId> f);

   void delete(GSSAPIAuthenticatorId id, Future<Void> f);

   void get(GSSAPIAuthenticatorId id, Future<GSSAPIAuthenticatorInfo> f);

   void list(Future<GSSAPIAuthenticatorInfo[]> f);

   void update(GSSAPIAuthenticatorId id, MapEntry[] updates, Future<Void> f);

   public static class GSSAPIAuthenticatorGeneral extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowLegacyClients;
      public Boolean allowNTLMFallback;
      public Boolean enableLoginAsCurrentUser;
      public Boolean enforceChannelBindings;
      public String triggerMode;

      public Boolean getAllowLegacyClients() {
         return allowLegacyClients;
      }

      public void setAllowLegacyClients(Boolean allowLegacyClients) {
         this.allowLegacyClients = allowLegacyClients;
      }

      public Boolean getAllowNTLMFallback() {
         return allowNTLMFallback;
      }

      public void setAllowNTLMFallback(Boolean allowNTLMFallback) {
         this.allowNTLMFallback = allowNTLMFallback;
      }

      public Boolean getEnableLoginAsCurrentUser() {
         return enableLoginAsCurrentUser;
      }

      public void setEnableLoginAsCurrentUser(Boolean enableLoginAsCurrentUser) {
         this.enableLoginAsCurrentUser = enableLoginAsCurrentUser;
      }

      public Boolean getEnforceChannelBindings() {
         return enforceChannelBindings;
      }

      public void setEnforceChannelBindings(Boolean enforceChannelBindings) {
         this.enforceChannelBindings = enforceChannelBindings;
      }

      public String getTriggerMode() {
         return triggerMode;
      }

      public void setTriggerMode(String triggerMode) {
         this.triggerMode = triggerMode;
      }
   }

   public static class GSSAPIAuthenticatorInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectionServerId[] connectionServers;
      public GSSAPIAuthenticatorGeneral general;
      public GSSAPIAuthenticatorId id;
      public String refId;

      public ConnectionServerId[] getConnectionServers() {
         return connectionServers;
      }

      public void setConnectionServers(ConnectionServerId[] connectionServers) {
         this.connectionServers = connectionServers;
      }

      public GSSAPIAuthenticatorGeneral getGeneral() {
         return general;
      }

      public void setGeneral(GSSAPIAuthenticatorGeneral general) {
         this.general = general;
      }

      public GSSAPIAuthenticatorId getId() {
         return id;
      }

      public void setId(GSSAPIAuthenticatorId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class GSSAPIAuthenticatorSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectionServerId[] connectionServers;
      public GSSAPIAuthenticatorGeneral general;

      public ConnectionServerId[] getConnectionServers() {
         return connectionServers;
      }

      public void setConnectionServers(ConnectionServerId[] connectionServers) {
         this.connectionServers = connectionServers;
      }

      public GSSAPIAuthenticatorGeneral getGeneral() {
         return general;
      }

      public void setGeneral(GSSAPIAuthenticatorGeneral general) {
         this.general = general;
      }
   }
}
