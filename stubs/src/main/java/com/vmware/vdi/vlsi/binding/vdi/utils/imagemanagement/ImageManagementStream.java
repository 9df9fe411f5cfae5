// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ImageManagementStream extends ManagedObject {
   void createStreams(ImageManagementStreamBase[] bases, Future<ImageManagementStreamId[]> f);

   void delete(ImageManagementStreamId id, Future<Void> f);

   void get(ImageManagementStreamId id, Future<ImageManagementStreamInfo> f);

   void listBySpec(ImageManagementStreamQuerySpec spec, Future<ImageManagementStreamInfo[]> f);

   void update(ImageManagementStreamId id, MapEntry[] updates, Future<Void> f);

   public static class ImageManagementStreamBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String additionalDetails;
      public String description;
      public String name;
      public String operatingSystem;
      public String publisher;
      public Integer source;
      public String status;
      public Boolean tagAvailable;

      public String getAdditionalDetails() {
         return additionalDetails;
      }

      public void setAdditionalDetails(String additionalDetails) {
         this.additionalDetails = additionalDetails;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getOperatingSystem() {
         return operatingSystem;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }

      public String getPublisher() {
         return publisher;
      }

      public void setPublisher(String publisher) {
         this.publisher = publisher;
      }

      public Integer getSource() {
         return source;
      }

      public void setSource(Integer source) {
         this.source = source;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public Boolean getTagAvailable() {
         return tagAvailable;
      }

      public void setTagAvailable(Boolean tagAvailable) {
         this.tagAvailable = tagAvailable;
      }
   }

   public static class ImageManagementStreamInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ImageManagementStreamBase base;
      public ImageManagementStreamId id;

      public ImageManagementStreamBase getBase() {
         return base;
      }

      public void setBase(ImageManagementStreamBase base) {
         this.base = base;
      }

      public ImageManagementStreamId getId() {
         return id;
      }

      public void setId(ImageManagementStreamId id) {
         this.id = id;
      }
   }

   public static class ImageManagementStreamQuerySpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String provisioningType;
      public String resourceType;
      public String status;
      public VirtualCenterId virtualCenter;

      public String getProvisioningType() {
         return provisioningType;
      }

      public void setProvisioningType(String provisioningType) {
         this.provisioningType = provisioningType;
      }

      public String getResourceType() {
         return resourceType;
      }

      public void setResourceType(String resourceType) {
         this.resourceType = resourceType;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }
}
