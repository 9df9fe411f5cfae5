// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface ADUserOrGroup extends ManagedObject {
   void authenticate(@name("spec") ADUserCredentialSpec spec, Future<ADUserInfo> f);

   void changePassword(@name("spec") ADUserChangePasswordSpec spec, Future<ADUserInfo> f);

   void get(@name("entityId") UserOrGroupId entityId, Future<ADUserOrGroupInfo> f);

   void getEntitlementGroups(@name("entityId") UserOrGroupId entityId, Future<ADGroupInfo[]> f);

   void getInfos(@name("entityIds") UserOrGroupId[] entityIds, Future<ADUserOrGroupInfo[]> f);

   void getSummaryView(@name("entityId") UserOrGroupId entityId, Future<ADUserOrGroupSummaryView> f);

   void getSummaryViews(@name("entityIds") UserOrGroupId[] entityIds, Future<ADUserOrGroupSummaryView[]> f);

   void getView(@name("entityId") UserOrGroupId entityId, Future<ADUserOrGroupView> f);

   void getViews(@name("entityIds") UserOrGroupId[] entityIds, Future<ADUserOrGroupView[]> f);

   void refresh(@name("entityId") UserOrGroupId entityId, Future<ADUserOrGroupSummaryView> f);

   void refreshUsersOrGroups(@name("ids") UserOrGroupId[] ids, Future<ADUserOrGroupSummaryView[]> f);

   void validateCredentials(@name("userCredential") ADUserCredentialSpec userCredential, Future<Void> f);

   public static class ADGroupInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String guid;

      public ADGroupInfo() {
      }

      public ADGroupInfo(String guid) {
         this.guid = guid;
      }
   }

   public static class ADUserChangePasswordSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String domain;
      public String keyId;
      public SecureString newPassword;
      public SecureString oldPassword;
      public String protectedPasswordKey;
      public String username;

      public String getDomain() {
         return domain;
      }

      public SecureString getNewPassword() {
         return newPassword;
      }

      public SecureString getOldPassword() {
         return oldPassword;
      }

      public String getUsername() {
         return username;
      }
   }

   public static class ADUserCredentialSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String domain;
      public String keyId;
      public SecureString password;
      public String protectedPasswordKey;
      public String username;

      public ADUserCredentialSpec() {
      }

      public ADUserCredentialSpec(String domain, String username, SecureString password, String keyId, String protectedPasswordKey) {
         this.domain = domain;
         this.username = username;
         this.password = password;
         this.keyId = keyId;
         this.protectedPasswordKey = protectedPasswordKey;
      }

      public String getDomain() {
         return domain;
      }

      public SecureString getPassword() {
         return password;
      }

      public String getUsername() {
         return username;
      }
   }

   public static class ADUserInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String domain;
      public String[] groupSids;
      public ADGroupInfo[] groups;
      public String guid;
      public String loginName;
      public String sid;
      public String userPrincipalName;

      public ADUserInfo() {
      }

      public ADUserInfo(String sid, String guid, ADGroupInfo[] groups, String loginName, String userPrincipalName, String domain, String[] groupSids) {
         this.sid = sid;
         this.guid = guid;
         this.groups = groups;
         this.loginName = loginName;
         this.userPrincipalName = userPrincipalName;
         this.domain = domain;
         this.groupSids = groupSids;
      }
   }

   public static class ADUserOrGroupBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String adDistinguishedName;
      public String description;
      public String displayName;
      public String domain;
      public String domainNetbiosName;
      public String email;
      public String firstName;
      public String formattedGuid;
      public Boolean group;
      public String guid;
      public String inFolder;
      public Boolean kioskUser;
      public String lastName;
      public String loginName;
      public String longDisplayName;
      public String name;
      public String phone;
      public String sid;
      public Boolean unauthenticatedAccessUser;
      public String userDisplayName;
      public String userPrincipalName;

      public void setAdDistinguishedName(String adDistinguishedName) {
         this.adDistinguishedName = adDistinguishedName;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public String getDomain() {
         return domain;
      }

      public void setDomain(String domain) {
         this.domain = domain;
      }

      public void setDomainNetbiosName(String domainNetbiosName) {
         this.domainNetbiosName = domainNetbiosName;
      }

      public String getEmail() {
         return email;
      }

      public void setEmail(String email) {
         this.email = email;
      }

      public String getFirstName() {
         return firstName;
      }

      public void setFirstName(String firstName) {
         this.firstName = firstName;
      }

      public String getFormattedGuid() {
         return formattedGuid;
      }

      public void setFormattedGuid(String formattedGuid) {
         this.formattedGuid = formattedGuid;
      }

      public Boolean isGroup() {
         return group;
      }

      public void setGroup(Boolean group) {
         this.group = group;
      }

      public String getGuid() {
         return guid;
      }

      public void setGuid(String guid) {
         this.guid = guid;
      }

      public String getInFolder() {
         return inFolder;
      }

      public void setInFolder(String inFolder) {
         this.inFolder = inFolder;
      }

      public void setKioskUser(Boolean kioskUser) {
         this.kioskUser = kioskUser;
      }

      public String getLastName() {
         return lastName;
      }

      public void setLastName(String lastName) {
         this.lastName = lastName;
      }

      public String getLoginName() {
         return loginName;
      }

      public void setLoginName(String loginName) {
         this.loginName = loginName;
      }

      public String getLongDisplayName() {
         return longDisplayName;
      }

      public void setLongDisplayName(String longDisplayName) {
         this.longDisplayName = longDisplayName;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getPhone() {
         return phone;
      }

      public void setPhone(String phone) {
         this.phone = phone;
      }

      public String getSid() {
         return sid;
      }

      public void setSid(String sid) {
         this.sid = sid;
      }

      public void setUnauthenticatedAccessUser(Boolean unauthenticatedAccessUser) {
         this.unauthenticatedAccessUser = unauthenticatedAccessUser;
      }

      public void setUserDisplayName(String userDisplayName) {
         this.userDisplayName = userDisplayName;
      }

      public String getUserPrincipalName() {
         return userPrincipalName;
      }

      public void setUserPrincipalName(String userPrincipalName) {
         this.userPrincipalName = userPrincipalName;
      }
   }

   public static class ADUserOrGroupExtendedData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public UserOrGroupId[] groupMemberships;
      public Integer subgroupCount;
      public int userCount;

      public void setGroupMemberships(UserOrGroupId[] groupMemberships) {
         this.groupMemberships = groupMemberships;
      }

      public void setSubgroupCount(Integer subgroupCount) {
         this.subgroupCount = subgroupCount;
      }

      public void setUserCount(int userCount) {
         this.userCount = userCount;
      }
   }

   public static class ADUserOrGroupInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADUserOrGroupBase base;
      public ADUserOrGroupExtendedData extendedData;
      public UserOrGroupId id;

      public void setBase(ADUserOrGroupBase base) {
         this.base = base;
      }

      public ADUserOrGroupExtendedData getExtendedData() {
         return extendedData;
      }

      public void setExtendedData(ADUserOrGroupExtendedData extendedData) {
         this.extendedData = extendedData;
      }

      public void setId(UserOrGroupId id) {
         this.id = id;
      }
   }

   public static class ADUserOrGroupSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADUserOrGroupBase base;
      public UserOrGroupId id;

      public ADUserOrGroupBase getBase() {
         return base;
      }

      public void setBase(ADUserOrGroupBase base) {
         this.base = base;
      }

      public UserOrGroupId getId() {
         return id;
      }

      public void setId(UserOrGroupId id) {
         this.id = id;
      }
   }

   public static class ADUserOrGroupView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADUserOrGroupBase base;
      public ADUserOrGroupExtendedData extendedData;
      public ADUserOrGroupSummaryView[] groupSVs;
      public UserOrGroupId id;

      public void setBase(ADUserOrGroupBase base) {
         this.base = base;
      }

      public void setExtendedData(ADUserOrGroupExtendedData extendedData) {
         this.extendedData = extendedData;
      }

      public void setGroupSVs(ADUserOrGroupSummaryView[] groupSVs) {
         this.groupSVs = groupSVs;
      }

      public void setId(UserOrGroupId id) {
         this.id = id;
      }
   }
}
