// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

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

      public ConnectorHealthData getData() {
         return data;
      }

      public void setData(ConnectorHealthData data) {
         this.data = data;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public Boolean isEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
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

   public static class CertificateServerHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;
      public String[] primaryEnrollmentServerStateReasons;
      public String[] secondaryEnrollmentServerStateReasons;
      public String state;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String[] getPrimaryEnrollmentServerStateReasons() {
         return primaryEnrollmentServerStateReasons;
      }

      public void setPrimaryEnrollmentServerStateReasons(String[] primaryEnrollmentServerStateReasons) {
         this.primaryEnrollmentServerStateReasons = primaryEnrollmentServerStateReasons;
      }

      public String[] getSecondaryEnrollmentServerStateReasons() {
         return secondaryEnrollmentServerStateReasons;
      }

      public void setSecondaryEnrollmentServerStateReasons(String[] secondaryEnrollmentServerStateReasons) {
         this.secondaryEnrollmentServerStateReasons = secondaryEnrollmentServerStateReasons;
      }

      public String getState() {
         return state;
      }

      public void setState(String state) {
         this.state = state;
      }
   }

   public static class ConnectorHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateServerHealthData[] certificateServerHealths;
      public DomainHealthData domainHealth;
      public String overallState;
      public EnrollmentServerHealthData primaryEnrollmentServerHealth;
      public EnrollmentServerHealthData secondaryEnrollmentServerHealth;
      public TemplateHealthData templateHealth;

      public CertificateServerHealthData[] getCertificateServerHealths() {
         return certificateServerHealths;
      }

      public void setCertificateServerHealths(CertificateServerHealthData[] certificateServerHealths) {
         this.certificateServerHealths = certificateServerHealths;
      }

      public DomainHealthData getDomainHealth() {
         return domainHealth;
      }

      public void setDomainHealth(DomainHealthData domainHealth) {
         this.domainHealth = domainHealth;
      }

      public String getOverallState() {
         return overallState;
      }

      public void setOverallState(String overallState) {
         this.overallState = overallState;
      }

      public EnrollmentServerHealthData getPrimaryEnrollmentServerHealth() {
         return primaryEnrollmentServerHealth;
      }

      public void setPrimaryEnrollmentServerHealth(EnrollmentServerHealthData primaryEnrollmentServerHealth) {
         this.primaryEnrollmentServerHealth = primaryEnrollmentServerHealth;
      }

      public EnrollmentServerHealthData getSecondaryEnrollmentServerHealth() {
         return secondaryEnrollmentServerHealth;
      }

      public void setSecondaryEnrollmentServerHealth(EnrollmentServerHealthData secondaryEnrollmentServerHealth) {
         this.secondaryEnrollmentServerHealth = secondaryEnrollmentServerHealth;
      }

      public TemplateHealthData getTemplateHealth() {
         return templateHealth;
      }

      public void setTemplateHealth(TemplateHealthData templateHealth) {
         this.templateHealth = templateHealth;
      }
   }

   public static class DomainHealth extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String state;

      public String getState() {
         return state;
      }

      public void setState(String state) {
         this.state = state;
      }
   }

   public static class DomainHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String dnsName;
      public ADDomainId domain;
      public String[] primaryEnrollmentServerStateReasons;
      public String refId;
      public String[] secondaryEnrollmentServerStateReasons;
      public String state;

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public ADDomainId getDomain() {
         return domain;
      }

      public void setDomain(ADDomainId domain) {
         this.domain = domain;
      }

      public String[] getPrimaryEnrollmentServerStateReasons() {
         return primaryEnrollmentServerStateReasons;
      }

      public void setPrimaryEnrollmentServerStateReasons(String[] primaryEnrollmentServerStateReasons) {
         this.primaryEnrollmentServerStateReasons = primaryEnrollmentServerStateReasons;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public String[] getSecondaryEnrollmentServerStateReasons() {
         return secondaryEnrollmentServerStateReasons;
      }

      public void setSecondaryEnrollmentServerStateReasons(String[] secondaryEnrollmentServerStateReasons) {
         this.secondaryEnrollmentServerStateReasons = secondaryEnrollmentServerStateReasons;
      }

      public String getState() {
         return state;
      }

      public void setState(String state) {
         this.state = state;
      }
   }

   public static class EnrollmentServerHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String dnsName;
      public CertificateSSOEnrollmentServerId enrollmentServer;
      public String state;
      public String[] stateReasons;

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public CertificateSSOEnrollmentServerId getEnrollmentServer() {
         return enrollmentServer;
      }

      public void setEnrollmentServer(CertificateSSOEnrollmentServerId enrollmentServer) {
         this.enrollmentServer = enrollmentServer;
      }

      public String getState() {
         return state;
      }

      public void setState(String state) {
         this.state = state;
      }

      public String[] getStateReasons() {
         return stateReasons;
      }

      public void setStateReasons(String[] stateReasons) {
         this.stateReasons = stateReasons;
      }
   }

   public static class PrimaryEnrollmentServerHealth extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String state;

      public String getState() {
         return state;
      }

      public void setState(String state) {
         this.state = state;
      }
   }

   public static class SecondaryEnrollmentServerHealth extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String state;

      public String getState() {
         return state;
      }

      public void setState(String state) {
         this.state = state;
      }
   }

   public static class TemplateHealth extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String state;

      public String getState() {
         return state;
      }

      public void setState(String state) {
         this.state = state;
      }
   }

   public static class TemplateHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;
      public String[] primaryEnrollmentServerStateReasons;
      public String[] secondaryEnrollmentServerStateReasons;
      public String state;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String[] getPrimaryEnrollmentServerStateReasons() {
         return primaryEnrollmentServerStateReasons;
      }

      public void setPrimaryEnrollmentServerStateReasons(String[] primaryEnrollmentServerStateReasons) {
         this.primaryEnrollmentServerStateReasons = primaryEnrollmentServerStateReasons;
      }

      public String[] getSecondaryEnrollmentServerStateReasons() {
         return secondaryEnrollmentServerStateReasons;
      }

      public void setSecondaryEnrollmentServerStateReasons(String[] secondaryEnrollmentServerStateReasons) {
         this.secondaryEnrollmentServerStateReasons = secondaryEnrollmentServerStateReasons;
      }

      public String getState() {
         return state;
      }

      public void setState(String state) {
         this.state = state;
      }
   }
}
