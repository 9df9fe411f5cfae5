// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils;

import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface InstantCloneEngineDomainAdministrator extends ManagedObject {
   void create(@name("domainAdministratorSpec") InstantCloneEngineDomainAdministratorSpec domainAdministratorSpec, Future<InstantCloneEngineDomainAdministratorId> domainAdministratorIdResult);

   void delete(@name("domainAdministratorId") InstantCloneEngineDomainAdministratorId domainAdministratorId, Future<Void> voidResult);

   void get(@name("domainAdministratorId") InstantCloneEngineDomainAdministratorId domainAdministratorId, Future<InstantCloneEngineDomainAdministratorInfo> domainAdministratorInfoResult);

   void getADSitesInfo(@name("domainAdministratorId") InstantCloneEngineDomainAdministratorId domainAdministratorId, Future<ADSiteInfo[]> getADSiteInfoResult);

   void list(Future<InstantCloneEngineDomainAdministratorInfo[]> domainAdministratorInfoListResult);

   void update(@name("domainAdministratorId") InstantCloneEngineDomainAdministratorId domainAdministratorId, @name("domainAdministratorInfoMap") MapEntry[] domainAdministratorInfoMap, Future<Void> voidResult);

   public static class ADSiteInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String name;

      public ADSiteInfo() {
      }

      public ADSiteInfo(String name) {
         this.name = name;
      }
   }

   public static class DomainAdministratorBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADDomainId domain;
      public SecureString password;
      public String userName;
   }

   public static class InstantCloneEngineDomainAdministratorInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DomainAdministratorBase base;
      public InstantCloneEngineDomainAdministratorId id;
      public NamesData namesData;
      public String siteName;

      public NamesData getNamesData() {
         return namesData;
      }
   }

   public static class InstantCloneEngineDomainAdministratorSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DomainAdministratorBase base;
   }

   public static class NamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String dnsName;

      public String getDnsName() {
         return dnsName;
      }
   }
}
