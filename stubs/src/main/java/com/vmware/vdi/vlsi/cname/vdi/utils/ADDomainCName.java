// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.utils;

import com.vmware.vdi.vlsi.binding.vdi.utils.ADDomain;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.util.SecureStringCName;

public class ADDomainCName {
   public static class ADDomainAdvancedSettingsCName extends CName<ADDomain.ADDomainAdvancedSettings> {
      public final CName<Boolean> adDomainAutoDiscovery;
      public final CName<String> adDomainContext;
      public final CName<String> adDomainControllers;
      public final CName<String> adDomainPreferredSite;
      public final CName<Integer> port;

      public ADDomainAdvancedSettingsCName() {
         this("");
      }

      public ADDomainAdvancedSettingsCName(String prefix) {
         super(prefix);
         this.adDomainAutoDiscovery = new CName<>(child("adDomainAutoDiscovery"));
         this.adDomainContext = new CName<>(child("adDomainContext"));
         this.adDomainControllers = new CName<>(child("adDomainControllers"));
         this.adDomainPreferredSite = new CName<>(child("adDomainPreferredSite"));
         this.port = new CName<>(child("port"));
      }
   }

   public static class ADDomainInfoCName extends CName<ADDomain.ADDomainInfo> {
      public final ADDomainAdvancedSettingsCName adDomainAdvancedSettings;
      public final CName<String> dnsName;
      public final CName<String> netBiosName;
      public final PrimaryAccountCName primaryAccount;

      public ADDomainInfoCName() {
         this("");
      }

      public ADDomainInfoCName(String prefix) {
         super(prefix);
         this.adDomainAdvancedSettings = new ADDomainAdvancedSettingsCName(child("adDomainAdvancedSettings"));
         this.dnsName = new CName<>(child("dnsName"));
         this.netBiosName = new CName<>(child("netBiosName"));
         this.primaryAccount = new PrimaryAccountCName(child("primaryAccount"));
      }
   }

   public static class PrimaryAccountCName extends CName<ADDomain.PrimaryAccount> {
      public final SecureStringCName password;
      public final CName<String> username;

      public PrimaryAccountCName() {
         this("");
      }

      public PrimaryAccountCName(String prefix) {
         super(prefix);
         this.password = new SecureStringCName(child("password"));
         this.username = new CName<>(child("username"));
      }
   }

   public static class ServiceAccountCredentialsCName extends CName<ADDomain.ServiceAccountCredentials> {
      public final SecureStringCName password;
      public final CName<String> username;

      public ServiceAccountCredentialsCName() {
         this("");
      }

      public ServiceAccountCredentialsCName(String prefix) {
         super(prefix);
         this.password = new SecureStringCName(child("password"));
         this.username = new CName<>(child("username"));
      }
   }

   public static class ServiceAccountCredentialsInfoCName extends CName<ADDomain.ServiceAccountCredentialsInfo> {
      public final ServiceAccountCredentialsCName serviceAccountCredentials;

      public ServiceAccountCredentialsInfoCName() {
         this("");
      }

      public ServiceAccountCredentialsInfoCName(String prefix) {
         super(prefix);
         this.serviceAccountCredentials = new ServiceAccountCredentialsCName(child("serviceAccountCredentials"));
      }
   }
}
