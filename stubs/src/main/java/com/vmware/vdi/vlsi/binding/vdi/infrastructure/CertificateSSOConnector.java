// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface CertificateSSOConnector extends ManagedObject {
   void create(CertificateSSOConnectorSpec connectorSpec, Future<CertificateSSOConnectorId> f);

   void delete(CertificateSSOConnectorId connectorId, Future<Void> f);

   void get(CertificateSSOConnectorId connectorId, Future<CertificateSSOConnectorInfo> f);

   void list(Future<CertificateSSOConnectorInfo[]> f);

   void update(CertificateSSOConnectorId connectorId, MapEntry[] updateMap, Future<Void> f);

   public static class CertificateSSOConnectorData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] certificateServerNames;
      public String description;
      public String displayName;
      public EntityId domain;
      public Boolean enabled;
      public CertificateSSOEnrollmentServerId primaryEnrollmentServer;
      public CertificateSSOEnrollmentServerId secondaryEnrollmentServer;
      public String templateName;

      public String[] getCertificateServerNames() {
         return certificateServerNames;
      }

      public void setCertificateServerNames(String[] certificateServerNames) {
         this.certificateServerNames = certificateServerNames;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public EntityId getDomain() {
         return domain;
      }

      public void setDomain(EntityId domain) {
         this.domain = domain;
      }

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public CertificateSSOEnrollmentServerId getPrimaryEnrollmentServer() {
         return primaryEnrollmentServer;
      }

      public void setPrimaryEnrollmentServer(CertificateSSOEnrollmentServerId primaryEnrollmentServer) {
         this.primaryEnrollmentServer = primaryEnrollmentServer;
      }

      public CertificateSSOEnrollmentServerId getSecondaryEnrollmentServer() {
         return secondaryEnrollmentServer;
      }

      public void setSecondaryEnrollmentServer(CertificateSSOEnrollmentServerId secondaryEnrollmentServer) {
         this.secondaryEnrollmentServer = secondaryEnrollmentServer;
      }

      public String getTemplateName() {
         return templateName;
      }

      public void setTemplateName(String templateName) {
         this.templateName = templateName;
      }
   }

   public static class CertificateSSOConnectorInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateSSOConnectorData data;
      public CertificateSSOConnectorId id;
      public String refId;

      public CertificateSSOConnectorData getData() {
         return data;
      }

      public void setData(CertificateSSOConnectorData data) {
         this.data = data;
      }

      public CertificateSSOConnectorId getId() {
         return id;
      }

      public void setId(CertificateSSOConnectorId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class CertificateSSOConnectorSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateSSOConnectorData data;

      public CertificateSSOConnectorData getData() {
         return data;
      }

      public void setData(CertificateSSOConnectorData data) {
         this.data = data;
      }
   }
}
