// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.utils;

import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.util.SecureStringCName;

public class InstantCloneEngineDomainAdministratorCName {
   public static class DomainAdministratorBaseCName extends CName<InstantCloneEngineDomainAdministrator.DomainAdministratorBase> {
      public final CName<ADDomainId> domain;
      public final SecureStringCName password;
      public final CName<String> userName;

      public DomainAdministratorBaseCName() {
         this("");
      }

      public DomainAdministratorBaseCName(String prefix) {
         super(prefix);
         this.domain = new CName<>(child("domain"));
         this.password = new SecureStringCName(child("password"));
         this.userName = new CName<>(child("userName"));
      }
   }

   public static class InstantCloneEngineDomainAdministratorInfoCName extends CName<InstantCloneEngineDomainAdministrator.InstantCloneEngineDomainAdministratorInfo> {
      public final DomainAdministratorBaseCName base;
      public final NamesDataCName namesData;
      public final CName<String> siteName;

      public InstantCloneEngineDomainAdministratorInfoCName() {
         this("");
      }

      public InstantCloneEngineDomainAdministratorInfoCName(String prefix) {
         super(prefix);
         this.base = new DomainAdministratorBaseCName(child("base"));
         this.namesData = new NamesDataCName(child("namesData"));
         this.siteName = new CName<>(child("siteName"));
      }
   }

   public static class NamesDataCName extends CName<InstantCloneEngineDomainAdministrator.NamesData> {
      public final CName<String> dnsName;

      public NamesDataCName() {
         this("");
      }

      public NamesDataCName(String prefix) {
         super(prefix);
         this.dnsName = new CName<>(child("dnsName"));
      }
   }
}
