// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils;

import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ServiceAccountCredentialsId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface ADDomain extends ManagedObject {
   void addAuxiliaryAccounts(@name("spec") ADDomainAuxiliaryAccountSpec spec, Future<Void> f);

   void bind(@name("adDomainSpec") ADDomainSpec adDomainSpec, Future<ADDomainId> f);

   void deleteAuxiliaryAccounts(@name("adDomainId") ADDomainId adDomainId, @name("ids") ServiceAccountCredentialsId[] ids, Future<Void> f);

   void list(Future<ADDomainInfo[]> f);

   void unbind(@name("adDomainId") ADDomainId adDomainId, Future<Void> f);

   void update(@name("adDomainId") ADDomainId adDomainId, @name("updateAttributes") MapEntry[] updateAttributes, Future<Void> f);

   void updateAuxiliaryAccounts(@name("updateSpec") ADDomainAuxiliaryAccountUpdateSpec updateSpec, Future<Void> f);

   public static class ADDomainAdvancedSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean adDomainAutoDiscovery;
      public String adDomainContext;
      public String adDomainControllers;
      public String adDomainPreferredSite;
      public Integer port;

      public Boolean isAdDomainAutoDiscovery() {
         return adDomainAutoDiscovery;
      }

      public String getAdDomainContext() {
         return adDomainContext;
      }

      public String getAdDomainControllers() {
         return adDomainControllers;
      }

      public String getAdDomainPreferredSite() {
         return adDomainPreferredSite;
      }

      public Integer getPort() {
         return port;
      }
   }

   public static class ADDomainAuxiliaryAccountSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ServiceAccountCredentials[] auxiliaryAccounts;
      public ADDomainId id;

      public ServiceAccountCredentials[] getAuxiliaryAccounts() {
         return auxiliaryAccounts;
      }

      public ADDomainId getId() {
         return id;
      }
   }

   public static class ADDomainAuxiliaryAccountUpdateSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AuxiliaryAccountUpdateData[] auxiliaryAccounts;

      public AuxiliaryAccountUpdateData[] getAuxiliaryAccounts() {
         return auxiliaryAccounts;
      }
   }

   public static class ADDomainInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADDomainAdvancedSettings adDomainAdvancedSettings;
      public ServiceAccountCredentialsInfo[] auxiliaryAccounts;
      public String dnsName;
      public String domainType;
      public ADDomainId id;
      public String netBiosName;
      public PrimaryAccount primaryAccount;

      public ADDomainInfo() {
      }

      public ADDomainInfo(ADDomainId id, String dnsName, String netBiosName, String domainType, PrimaryAccount primaryAccount, ServiceAccountCredentialsInfo[] auxiliaryAccounts, ADDomainAdvancedSettings adDomainAdvancedSettings) {
         this.id = id;
         this.dnsName = dnsName;
         this.netBiosName = netBiosName;
         this.domainType = domainType;
         this.primaryAccount = primaryAccount;
         this.auxiliaryAccounts = auxiliaryAccounts;
         this.adDomainAdvancedSettings = adDomainAdvancedSettings;
      }

      public void setAuxiliaryAccounts(ServiceAccountCredentialsInfo[] auxiliaryAccounts) {
         this.auxiliaryAccounts = auxiliaryAccounts;
      }

      public String getDnsName() {
         return dnsName;
      }

      public String getDomainType() {
         return domainType;
      }

      public void setDomainType(String domainType) {
         this.domainType = domainType;
      }

      public ADDomainId getId() {
         return id;
      }

      public String getNetBiosName() {
         return netBiosName;
      }
   }

   public static class ADDomainSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADDomainAdvancedSettings adDomainAdvancedSettings;
      public String dnsName;
      public String netBiosName;
      public PrimaryAccount primaryAccount;

      public ADDomainAdvancedSettings getAdDomainAdvancedSettings() {
         return adDomainAdvancedSettings;
      }

      public String getDnsName() {
         return dnsName;
      }

      public PrimaryAccount getPrimaryAccount() {
         return primaryAccount;
      }
   }

   public static class AuxiliaryAccountUpdateData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ServiceAccountCredentialsId id;
      public SecureString password;

      public ServiceAccountCredentialsId getId() {
         return id;
      }

      public SecureString getPassword() {
         return password;
      }
   }

   public static class PrimaryAccount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SecureString password;
      public String username;
   }

   public static class ServiceAccountCredentials extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SecureString password;
      public String username;

      public void setPassword(SecureString password) {
         this.password = password;
      }

      public String getUsername() {
         return username;
      }
   }

   public static class ServiceAccountCredentialsInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ServiceAccountCredentialsId id;
      public ServiceAccountCredentials serviceAccountCredentials;

      public ServiceAccountCredentials getServiceAccountCredentials() {
         return serviceAccountCredentials;
      }

      public void setServiceAccountCredentials(ServiceAccountCredentials serviceAccountCredentials) {
         this.serviceAccountCredentials = serviceAccountCredentials;
      }
   }
}
