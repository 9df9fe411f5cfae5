// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementVersionId;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.vmware.vdi.vlsi.cname.CName;

public class ImageManagementTagCName {
   public static class ImageManagementTagBaseCName extends CName<ImageManagementTag.ImageManagementTagBase> {
      public final CName<String> additionalDetails;
      public final CName<ImageManagementStreamId> imageManagementStream;
      public final CName<ImageManagementVersionId> imageManagementVersion;
      public final CName<String> name;

      public ImageManagementTagBaseCName() {
         this("");
      }

      public ImageManagementTagBaseCName(String prefix) {
         super(prefix);
         this.additionalDetails = new CName<>(child("additionalDetails"));
         this.imageManagementStream = new CName<>(child("imageManagementStream"));
         this.imageManagementVersion = new CName<>(child("imageManagementVersion"));
         this.name = new CName<>(child("name"));
      }
   }

   public static class ImageManagementTagInfoCName extends CName<ImageManagementTag.ImageManagementTagInfo> {
      public final ImageManagementTagBaseCName base;

      public ImageManagementTagInfoCName() {
         this("");
      }

      public ImageManagementTagInfoCName(String prefix) {
         super(prefix);
         this.base = new ImageManagementTagBaseCName(child("base"));
      }
   }
}
