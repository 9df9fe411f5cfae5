// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface CertificateSSOEnrollmentServer extends ManagedObject {
   void get(@name("serverId") CertificateSSOEnrollmentServerId serverId, Future<CertificateSSOEnrollmentServerInfo> f);

   void list(Future<CertificateSSOEnrollmentServerInfo[]> f);

   public static class CertificateSSOEnrollmentServerData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateSSOConnectorId[] connectors;
      public DomainData[] domains;
      public String name;
      public String networkAddress;
      public String status;
      public String version;
   }

   public static class CertificateSSOEnrollmentServerInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateSSOEnrollmentServerData data;
      public CertificateSSOEnrollmentServerId id;
      public String refId;

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class CertificateServerData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String certificateStatus;
      public String connectionStatus;
      public String connectionStatusReason;
      public String name;
      public String networkAddress;
      public String[] templateNames;
   }

   public static class DomainData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateServerData[] certificateServers;
      public String dnsName;
      public EntityId domain;
      public String domainStatus;
      public String domainStatusReason;
      public String enrollmentCertificateStatus;
      public String forestDnsName;
      public String replicationStatus;
      public String replicationStatusReason;
      public TemplateData[] templates;

      public EntityId getDomain() {
         return domain;
      }
   }

   public static class TemplateData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String hashAlgorithm;
      public Integer minimumKeyLength;
      public String name;
      public String status;
      public String statusReason;
      public Long validitySeconds;
   }
}
