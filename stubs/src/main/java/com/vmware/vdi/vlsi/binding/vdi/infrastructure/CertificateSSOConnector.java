// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface CertificateSSOConnector extends ManagedObject {
   void create(@name("connectorSpec") CertificateSSOConnectorSpec connectorSpec, Future<CertificateSSOConnectorId> f);

   void delete(@name("connectorId") CertificateSSOConnectorId connectorId, Future<Void> f);

   void get(@name("connectorId") CertificateSSOConnectorId connectorId, Future<CertificateSSOConnectorInfo> f);

   void list(Future<CertificateSSOConnectorInfo[]> f);

   void update(@name("connectorId") CertificateSSOConnectorId connectorId, @name("updateMap") MapEntry[] updateMap,
         Future<Void> f);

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
   }

   public static class CertificateSSOConnectorInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateSSOConnectorData data;
      public CertificateSSOConnectorId id;
      public String refId;
   }

   public static class CertificateSSOConnectorSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateSSOConnectorData data;
   }
}
