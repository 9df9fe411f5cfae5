// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.cname.CName;

public class ADUserOrGroupCName {
   public static class ADUserOrGroupBaseCName extends CName<ADUserOrGroup.ADUserOrGroupBase> {
      public final CName<String> adDistinguishedName;
      public final CName<String> description;
      public final CName<String> displayName;
      public final CName<String> domain;
      public final CName<String> domainNetbiosName;
      public final CName<String> email;
      public final CName<String> firstName;
      public final CName<String> formattedGuid;
      public final CName<Boolean> group;
      public final CName<String> guid;
      public final CName<String> inFolder;
      public final CName<Boolean> kioskUser;
      public final CName<String> lastName;
      public final CName<String> loginName;
      public final CName<String> longDisplayName;
      public final CName<String> name;
      public final CName<String> phone;
      public final CName<String> sid;
      public final CName<String> userPrincipalName;

      public ADUserOrGroupBaseCName() {
         this("");
      }

      public ADUserOrGroupBaseCName(String prefix) {
         super(prefix);
         this.adDistinguishedName = new CName<>(child("adDistinguishedName"));
         this.description = new CName<>(child("description"));
         this.displayName = new CName<>(child("displayName"));
         this.domain = new CName<>(child("domain"));
         this.domainNetbiosName = new CName<>(child("domainNetbiosName"));
         this.email = new CName<>(child("email"));
         this.firstName = new CName<>(child("firstName"));
         this.formattedGuid = new CName<>(child("formattedGuid"));
         this.group = new CName<>(child("group"));
         this.guid = new CName<>(child("guid"));
         this.inFolder = new CName<>(child("inFolder"));
         this.kioskUser = new CName<>(child("kioskUser"));
         this.lastName = new CName<>(child("lastName"));
         this.loginName = new CName<>(child("loginName"));
         this.longDisplayName = new CName<>(child("longDisplayName"));
         this.name = new CName<>(child("name"));
         this.phone = new CName<>(child("phone"));
         this.sid = new CName<>(child("sid"));
         this.userPrincipalName = new CName<>(child("userPrincipalName"));
      }
   }

   public static class ADUserOrGroupSummaryViewCName extends CName<ADUserOrGroup.ADUserOrGroupSummaryView> {
      public final ADUserOrGroupBaseCName base;
      public final CName<UserOrGroupId> id;

      public ADUserOrGroupSummaryViewCName() {
         this("");
      }

      public ADUserOrGroupSummaryViewCName(String prefix) {
         super(prefix);
         this.base = new ADUserOrGroupBaseCName(child("base"));
         this.id = new CName<>(child("id"));
      }
   }
}
