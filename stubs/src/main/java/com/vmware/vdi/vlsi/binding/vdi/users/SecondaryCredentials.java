// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.SecondaryCredentialsId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface SecondaryCredentials extends ManagedObject {
   void create(SecondaryCredentialsSpec spec, Future<SecondaryCredentialsId> f);

   void delete(SecondaryCredentialsId id, DeleteSpec deleteSpec, Future<Void> f);

   void get(SecondaryCredentialsId id, Future<SecondaryCredentialsInfo> f);

   void list(UserOrGroupId ownerId, Future<SecondaryCredentialsInfo[]> f);

   void update(SecondaryCredentialsId id, MapEntry[] updates, Future<Void> f);

   public static class DeleteSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String domain;
      public UserOrGroupId ownerId;
      public String username;

      public String getDomain() {
         return domain;
      }

      public void setDomain(String domain) {
         this.domain = domain;
      }

      public UserOrGroupId getOwnerId() {
         return ownerId;
      }

      public void setOwnerId(UserOrGroupId ownerId) {
         this.ownerId = ownerId;
      }

      public String getUsername() {
         return username;
      }

      public void setUsername(String username) {
         this.username = username;
      }
   }

   public static class SecondaryCredentialsData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String adDistinguishedName;
      public String domain;
      public UserOrGroupId ownerId;
      public SecureString password;
      public String username;

      public String getAdDistinguishedName() {
         return adDistinguishedName;
      }

      public void setAdDistinguishedName(String adDistinguishedName) {
         this.adDistinguishedName = adDistinguishedName;
      }

      public String getDomain() {
         return domain;
      }

      public void setDomain(String domain) {
         this.domain = domain;
      }

      public UserOrGroupId getOwnerId() {
         return ownerId;
      }

      public void setOwnerId(UserOrGroupId ownerId) {
         this.ownerId = ownerId;
      }

      public SecureString getPassword() {
         return password;
      }

      public void setPassword(SecureString password) {
         this.password = password;
      }

      public String getUsername() {
         return username;
      }

      public void setUsername(String username) {
         this.username = username;
      }
   }

   public static class SecondaryCredentialsInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SecondaryCredentialsData data;
      public SecondaryCredentialsId id;
      public String refId;

      public SecondaryCredentialsData getData() {
         return data;
      }

      public void setData(SecondaryCredentialsData data) {
         this.data = data;
      }

      public SecondaryCredentialsId getId() {
         return id;
      }

      public void setId(SecondaryCredentialsId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class SecondaryCredentialsSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String domain;
      public UserOrGroupId ownerId;
      public SecureString password;
      public String username;

      public String getDomain() {
         return domain;
      }

      public void setDomain(String domain) {
         this.domain = domain;
      }

      public UserOrGroupId getOwnerId() {
         return ownerId;
      }

      public void setOwnerId(UserOrGroupId ownerId) {
         this.ownerId = ownerId;
      }

      public SecureString getPassword() {
         return password;
      }

      public void setPassword(SecureString password) {
         this.password = password;
      }

      public String getUsername() {
         return username;
      }

      public void setUsername(String username) {
         this.username = username;
      }
   }
}
