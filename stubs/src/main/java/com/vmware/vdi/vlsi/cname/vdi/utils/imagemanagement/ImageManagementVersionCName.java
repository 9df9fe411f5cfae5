// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementVersion;
import com.vmware.vdi.vlsi.cname.CName;

public class ImageManagementVersionCName {
   public static class ImageManagementVersionBaseCName extends CName<ImageManagementVersion.ImageManagementVersionBase> {
      public final CName<String> additionalDetails;
      public final CName<String> description;
      public final CName<ImageManagementStreamId> imageManagementStream;
      public final CName<String> name;
      public final CName<String> status;

      public ImageManagementVersionBaseCName() {
         this("");
      }

      public ImageManagementVersionBaseCName(String prefix) {
         super(prefix);
         this.additionalDetails = new CName<>(child("additionalDetails"));
         this.description = new CName<>(child("description"));
         this.imageManagementStream = new CName<>(child("imageManagementStream"));
         this.name = new CName<>(child("name"));
         this.status = new CName<>(child("status"));
      }
   }

   public static class ImageManagementVersionInfoCName extends CName<ImageManagementVersion.ImageManagementVersionInfo> {
      public final ImageManagementVersionBaseCName base;

      public ImageManagementVersionInfoCName() {
         this("");
      }

      public ImageManagementVersionInfoCName(String prefix) {
         super(prefix);
         this.base = new ImageManagementVersionBaseCName(child("base"));
      }
   }
}
