// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface ApplicationIcon extends ManagedObject {
   void createAndAssociate(ApplicationIconSpec spec, Future<ApplicationIconId> f);

   void get(ApplicationIconId applicationIconId, Future<ApplicationIconInfo> f);

   void getByApplications(@name("height") int height, @name("width") int width, @name("applicationIds") ApplicationId[] applicationIds, Future<ApplicationIconInfo[]> f);

   void getInfos(ApplicationIconId[] entityIds, Future<ApplicationIconInfo[]> f);

   void getSummaryViewByApplications(@name("height") int height, @name("width") int width, @name("applicationIds") ApplicationId[] applicationIds, Future<ApplicationIconSummaryView[]> f);

   void removeAssociations(@name("id") ApplicationIconId id, @name("application") ApplicationId[] application, Future<Void> f);

   void updateAssociations(@name("id") ApplicationIconId id, @name("applications") ApplicationId[] applications, Future<Void> f);

   public static class ApplicationIconBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationId[] applications;
      public Binary data;
      public Integer height;
      public String iconHash;
      public String iconSource;
      public Integer width;

      public void setData(Binary data) {
         this.data = data;
      }

      public void setHeight(Integer height) {
         this.height = height;
      }

      public void setIconHash(String iconHash) {
         this.iconHash = iconHash;
      }

      public void setIconSource(String iconSource) {
         this.iconSource = iconSource;
      }

      public void setWidth(Integer width) {
         this.width = width;
      }
   }

   public static class ApplicationIconBaseData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }

   public static class ApplicationIconInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationIconBase base;
      public ApplicationIconId id;

      public void setBase(ApplicationIconBase base) {
         this.base = base;
      }

      public void setId(ApplicationIconId id) {
         this.id = id;
      }
   }

   public static class ApplicationIconSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationIconBase executionData;
   }

   public static class ApplicationIconSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationIconBase base;
      public ApplicationIconId id;
   }
}
