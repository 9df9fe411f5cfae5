// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.SecondaryCredentialsId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface SecondaryCredentials extends ManagedObject {
   void create(@name("spec") SecondaryCredentialsSpec spec, Future<SecondaryCredentialsId> f);

   void delete(@name("id") SecondaryCredentialsId id, @name("deleteSpec") DeleteSpec deleteSpec, Future<Void> f);

   void get(@name("id") SecondaryCredentialsId id, Future<SecondaryCredentialsInfo> f);

   void list(@name("ownerId") UserOrGroupId ownerId, Future<SecondaryCredentialsInfo[]> f);

   void update(@name("id") SecondaryCredentialsId id, @name("updates") MapEntry[] updates, Future<Void> f);

   public static class DeleteSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String domain;
      public UserOrGroupId ownerId;
      public String username;

      public String getDomain() {
         return domain;
      }

      public UserOrGroupId getOwnerId() {
         return ownerId;
      }

      public String getUsername() {
         return username;
      }
   }

   public static class SecondaryCredentialsData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String adDistinguishedName;
      public String domain;
      public UserOrGroupId ownerId;
      public SecureString password;
      public String username;

      public void setAdDistinguishedName(String adDistinguishedName) {
         this.adDistinguishedName = adDistinguishedName;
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

   public static class SecondaryCredentialsInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SecondaryCredentialsData data;
      public SecondaryCredentialsId id;
      public String refId;

      public SecondaryCredentialsData getData() {
         return data;
      }

      public SecondaryCredentialsId getId() {
         return id;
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

      public UserOrGroupId getOwnerId() {
         return ownerId;
      }

      public SecureString getPassword() {
         return password;
      }

      public String getUsername() {
         return username;
      }
   }
}
