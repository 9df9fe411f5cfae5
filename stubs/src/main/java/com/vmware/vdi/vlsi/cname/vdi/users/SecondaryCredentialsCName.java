// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.SecondaryCredentialsId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.SecondaryCredentials;
import com.vmware.vdi.vlsi.cname.CName;

public class SecondaryCredentialsCName {
   public static class SecondaryCredentialsDataCName extends CName<SecondaryCredentials.SecondaryCredentialsData> {
      public final CName<String> domain;
      public final CName<UserOrGroupId> ownerId;
      public final CName<String> username;

      public SecondaryCredentialsDataCName() {
         this("");
      }

      public SecondaryCredentialsDataCName(String prefix) {
         super(prefix);
         this.domain = new CName<>(child("domain"));
         this.ownerId = new CName<>(child("ownerId"));
         this.username = new CName<>(child("username"));
      }
   }

   public static class SecondaryCredentialsInfoCName extends CName<SecondaryCredentials.SecondaryCredentialsInfo> {
      public final SecondaryCredentialsDataCName data;
      public final CName<SecondaryCredentialsId> id;

      public SecondaryCredentialsInfoCName() {
         this("");
      }

      public SecondaryCredentialsInfoCName(String prefix) {
         super(prefix);
         this.data = new SecondaryCredentialsDataCName(child("data"));
         this.id = new CName<>(child("id"));
      }
   }

   public static class SecondaryCredentialsSpecCName extends CName<SecondaryCredentials.SecondaryCredentialsSpec> {
      public SecondaryCredentialsSpecCName() {
         this("");
      }

      public SecondaryCredentialsSpecCName(String prefix) {
         super(prefix);
      }
   }
}
