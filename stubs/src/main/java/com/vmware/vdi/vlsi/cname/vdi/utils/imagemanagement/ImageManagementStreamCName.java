// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.utils.imagemanagement;

import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.vmware.vdi.vlsi.cname.CName;

public class ImageManagementStreamCName {
   public static class ImageManagementStreamBaseCName extends CName<ImageManagementStream.ImageManagementStreamBase> {
      public final CName<String> additionalDetails;
      public final CName<String> description;
      public final CName<String> name;
      public final CName<String> operatingSystem;
      public final CName<String> publisher;
      public final CName<Integer> source;
      public final CName<String> status;

      public ImageManagementStreamBaseCName() {
         this("");
      }

      public ImageManagementStreamBaseCName(String prefix) {
         super(prefix);
         this.additionalDetails = new CName<>(child("additionalDetails"));
         this.description = new CName<>(child("description"));
         this.name = new CName<>(child("name"));
         this.operatingSystem = new CName<>(child("operatingSystem"));
         this.publisher = new CName<>(child("publisher"));
         this.source = new CName<>(child("source"));
         this.status = new CName<>(child("status"));
      }
   }

   public static class ImageManagementStreamInfoCName extends CName<ImageManagementStream.ImageManagementStreamInfo> {
      public final ImageManagementStreamBaseCName base;

      public ImageManagementStreamInfoCName() {
         this("");
      }

      public ImageManagementStreamInfoCName(String prefix) {
         super(prefix);
         this.base = new ImageManagementStreamBaseCName(child("base"));
      }
   }
}
