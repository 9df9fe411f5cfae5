// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface SAMLAuthenticator extends ManagedObject {
   void create(SAMLAuthenticatorSpec samlAuthenticatorSpec, Future<SAMLAuthenticatorId> future);

   void delete(SAMLAuthenticatorId samlAuthenId, Future<Void> future);

   void get(SAMLAuthenticatorId samlAuthenId, Future<SAMLAuthenticatorInfo> future);

   void list(Future<SAMLAuthenticatorInfo[]> future);

   void update(SAMLAuthenticatorId authId, MapEntry[] updateMap, Future<Void> future);

   public static class CertificateSSOData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String passwordMode;
      public String triggerMode;

      public String getPasswordMode() {
         return passwordMode;
      }

      public void setPasswordMode(String passwordMode) {
         this.passwordMode = passwordMode;
      }

      public String getTriggerMode() {
         return triggerMode;
      }

      public void setTriggerMode(String triggerMode) {
         this.triggerMode = triggerMode;
      }
   }

   public static class SAMLAuthenticatorGeneral extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateSSOData certificateSSOData;
      public String description;
      public String label;

      public CertificateSSOData getCertificateSSOData() {
         return certificateSSOData;
      }

      public void setCertificateSSOData(CertificateSSOData certificateSSOData) {
         this.certificateSSOData = certificateSSOData;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getLabel() {
         return label;
      }

      public void setLabel(String label) {
         this.label = label;
      }
   }

   public static class SAMLAuthenticatorInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String certificateOverride;
      public SAMLAuthenticatorGeneral general;
      public SAMLAuthenticatorId id;
      public String refId;
      public ServerData server;

      public String getCertificateOverride() {
         return certificateOverride;
      }

      public void setCertificateOverride(String certificateOverride) {
         this.certificateOverride = certificateOverride;
      }

      public SAMLAuthenticatorGeneral getGeneral() {
         return general;
      }

      public void setGeneral(SAMLAuthenticatorGeneral general) {
         this.general = general;
      }

      public SAMLAuthenticatorId getId() {
         return id;
      }

      public void setId(SAMLAuthenticatorId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public ServerData getServer() {
         return server;
      }

      public void setServer(ServerData server) {
         this.server = server;
      }
   }

   public static class SAMLAuthenticatorSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectionServerId[] connectionServers;
      public SAMLAuthenticatorGeneral general;
      public ServerData server;

      public ConnectionServerId[] getConnectionServers() {
         return connectionServers;
      }

      public void setConnectionServers(ConnectionServerId[] connectionServers) {
         this.connectionServers = connectionServers;
      }

      public SAMLAuthenticatorGeneral getGeneral() {
         return general;
      }

      public void setGeneral(SAMLAuthenticatorGeneral general) {
         this.general = general;
      }

      public ServerData getServer() {
         return server;
      }

      public void setServer(ServerData server) {
         this.server = server;
      }
   }

   public static class ServerData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String administratorURL;
      public String authenticatorType;
      public String metadataURL;
      public String staticMetadata;

      public String getAdministratorURL() {
         return administratorURL;
      }

      public void setAdministratorURL(String administratorURL) {
         this.administratorURL = administratorURL;
      }

      public String getAuthenticatorType() {
         return authenticatorType;
      }

      public void setAuthenticatorType(String authenticatorType) {
         this.authenticatorType = authenticatorType;
      }

      public String getMetadataURL() {
         return metadataURL;
      }

      public void setMetadataURL(String metadataURL) {
         this.metadataURL = metadataURL;
      }

      public String getStaticMetadata() {
         return staticMetadata;
      }

      public void setStaticMetadata(String staticMetadata) {
         this.staticMetadata = staticMetadata;
      }
   }
}
