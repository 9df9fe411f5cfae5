// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ApplicationIcon extends ManagedObject {
   void createAndAssociate(ApplicationIconSpec spec, Future<ApplicationIconId> f);

   void get(ApplicationIconId applicationIconId, Future<ApplicationIconInfo> f);

   void getByApplications(int height, int width, ApplicationId[] applicationIds, Future<ApplicationIconInfo[]> f);

   void getInfos(ApplicationIconId[] entityIds, Future<ApplicationIconInfo[]> f);

   void getSummaryViewByApplications(int height, int width, ApplicationId[] applicationIds, Future<ApplicationIconSummaryView[]> f);

   void removeAssociations(ApplicationIconId id, ApplicationId[] application, Future<Void> f);

   void updateAssociations(ApplicationIconId id, ApplicationId[] applications, Future<Void> f);

   public static class ApplicationIconBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationId[] applications;
      public Binary data;
      public Integer height;
      public String iconHash;
      public String iconSource;
      public Integer width;

      public ApplicationId[] getApplications() {
         return applications;
      }

      public void setApplications(ApplicationId[] applications) {
         this.applications = applications;
      }

      public Binary getData() {
         return data;
      }

      public void setData(Binary data) {
         this.data = data;
      }

      public Integer getHeight() {
         return height;
      }

      public void setHeight(Integer height) {
         this.height = height;
      }

      public String getIconHash() {
         return iconHash;
      }

      public void setIconHash(String iconHash) {
         this.iconHash = iconHash;
      }

      public String getIconSource() {
         return iconSource;
      }

      public void setIconSource(String iconSource) {
         this.iconSource = iconSource;
      }

      public Integer getWidth() {
         return width;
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

      public ApplicationIconBase getBase() {
         return base;
      }

      public void setBase(ApplicationIconBase base) {
         this.base = base;
      }

      public ApplicationIconId getId() {
         return id;
      }

      public void setId(ApplicationIconId id) {
         this.id = id;
      }
   }

   public static class ApplicationIconSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationIconBase executionData;

      public ApplicationIconBase getExecutionData() {
         return executionData;
      }

      public void setExecutionData(ApplicationIconBase executionData) {
         this.executionData = executionData;
      }
   }

   public static class ApplicationIconSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ApplicationIconBase base;
      public ApplicationIconId id;

      public ApplicationIconBase getBase() {
         return base;
      }

      public void setBase(ApplicationIconBase base) {
         this.base = base;
      }

      public ApplicationIconId getId() {
         return id;
      }

      public void setId(ApplicationIconId id) {
         this.id = id;
      }
   }
}
