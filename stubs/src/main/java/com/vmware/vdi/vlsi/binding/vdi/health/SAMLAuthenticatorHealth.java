// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface SAMLAuthenticatorHealth extends ManagedObject {
   void get(SAMLAuthenticatorId id, Future<SAMLAuthenticatorHealthInfo> f);

   void list(Future<SAMLAuthenticatorHealthInfo[]> f);

   public static class CertificateHealth extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

   }

   public static class ConnectionServerConnectionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String administratorURL;
      public CertificateHealthData certificateHealth;
      public String certificateSsoTriggerMode;
      public String description;
      public String errorMessage;
      public ConnectionServerId id;
      public String label;
      public String lastUpdatedTimestamp;
      public String metadataURL;
      public String name;
      public String refId;
      public String status;
      public Boolean thumbprintAccepted;

      public String getAdministratorURL() {
         return administratorURL;
      }

      public void setAdministratorURL(String administratorURL) {
         this.administratorURL = administratorURL;
      }

      public CertificateHealthData getCertificateHealth() {
         return certificateHealth;
      }

      public void setCertificateHealth(CertificateHealthData certificateHealth) {
         this.certificateHealth = certificateHealth;
      }

      public String getCertificateSsoTriggerMode() {
         return certificateSsoTriggerMode;
      }

      public void setCertificateSsoTriggerMode(String certificateSsoTriggerMode) {
         this.certificateSsoTriggerMode = certificateSsoTriggerMode;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getErrorMessage() {
         return errorMessage;
      }

      public void setErrorMessage(String errorMessage) {
         this.errorMessage = errorMessage;
      }

      public ConnectionServerId getId() {
         return id;
      }

      public void setId(ConnectionServerId id) {
         this.id = id;
      }

      public String getLabel() {
         return label;
      }

      public void setLabel(String label) {
         this.label = label;
      }

      public String getLastUpdatedTimestamp() {
         return lastUpdatedTimestamp;
      }

      public void setLastUpdatedTimestamp(String lastUpdatedTimestamp) {
         this.lastUpdatedTimestamp = lastUpdatedTimestamp;
      }

      public String getMetadataURL() {
         return metadataURL;
      }

      public void setMetadataURL(String metadataURL) {
         this.metadataURL = metadataURL;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public Boolean getThumbprintAccepted() {
         return thumbprintAccepted;
      }

      public void setThumbprintAccepted(Boolean thumbprintAccepted) {
         this.thumbprintAccepted = thumbprintAccepted;
      }
   }

   public static class SAMLAuthenticatorHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectionServerConnectionData data;
      public SAMLAuthenticatorId id;
      public String refId;

      public ConnectionServerConnectionData getData() {
         return data;
      }

      public void setData(ConnectionServerConnectionData data) {
         this.data = data;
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
   }
}
