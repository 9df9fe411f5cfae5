// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares get, by connector id, and list, each passing connector health to its Future.
 * ConnectorHealthData nests domain, template, certificate-server and enrollment-server entries.
 * Each entry holds a state string and arrays of reasons.
 */
public interface CertificateSSOConnectorHealth extends ManagedObject {
   void get(CertificateSSOConnectorId id, Future<CertificateSSOConnectorHealthInfo> f);

   void list(Future<CertificateSSOConnectorHealthInfo[]> f);

   public static class CertificateSSOConnectorHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ConnectorHealthData data;
      public String displayName;
      public Boolean enabled;
      public CertificateSSOConnectorId id;
      public String refId;

      public Boolean isEnabled() {
         return enabled;
      }
   }

   public static class CertificateServerHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;
      public String[] primaryEnrollmentServerStateReasons;
      public String[] secondaryEnrollmentServerStateReasons;
      public String state;
   }

   public static class ConnectorHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateServerHealthData[] certificateServerHealths;
      public DomainHealthData domainHealth;
      public String overallState;
      public EnrollmentServerHealthData primaryEnrollmentServerHealth;
      public EnrollmentServerHealthData secondaryEnrollmentServerHealth;
      public TemplateHealthData templateHealth;
   }

   public static class DomainHealth extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String state;
   }

   public static class DomainHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String dnsName;
      public ADDomainId domain;
      public String[] primaryEnrollmentServerStateReasons;
      public String refId;
      public String[] secondaryEnrollmentServerStateReasons;
      public String state;
   }

   public static class EnrollmentServerHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String dnsName;
      public CertificateSSOEnrollmentServerId enrollmentServer;
      public String state;
      public String[] stateReasons;
   }

   public static class PrimaryEnrollmentServerHealth extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String state;
   }

   public static class SecondaryEnrollmentServerHealth extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String state;
   }

   public static class TemplateHealth extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String state;
   }

   public static class TemplateHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;
      public String[] primaryEnrollmentServerStateReasons;
      public String[] secondaryEnrollmentServerStateReasons;
      public String state;
   }
}
