// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.resources.ApplicationIcon;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vim.binding.vmodl.Binary;

public class ApplicationIconCName {
   public static class ApplicationIconBaseCName extends CName<ApplicationIcon.ApplicationIconBase> {
      public final CName<ApplicationId[]> applications;
      public final CName<Binary> data;
      public final CName<Integer> height;
      public final CName<String> iconHash;
      public final CName<String> iconSource;
      public final CName<Integer> width;

      public ApplicationIconBaseCName() {
         this("");
      }

      public ApplicationIconBaseCName(String prefix) {
         super(prefix);
         this.applications = new CName<>(child("applications"));
         this.data = new CName<>(child("data"));
         this.height = new CName<>(child("height"));
         this.iconHash = new CName<>(child("iconHash"));
         this.iconSource = new CName<>(child("iconSource"));
         this.width = new CName<>(child("width"));
      }
   }

   public static class ApplicationIconInfoCName extends CName<ApplicationIcon.ApplicationIconInfo> {
      public final ApplicationIconBaseCName base;

      public ApplicationIconInfoCName() {
         this("");
      }

      public ApplicationIconInfoCName(String prefix) {
         super(prefix);
         this.base = new ApplicationIconBaseCName(child("base"));
      }
   }

   public static class ApplicationIconSummaryViewCName extends CName<ApplicationIcon.ApplicationIconSummaryView> {
      public final ApplicationIconBaseCName base;

      public ApplicationIconSummaryViewCName() {
         this("");
      }

      public ApplicationIconSummaryViewCName(String prefix) {
         super(prefix);
         this.base = new ApplicationIconBaseCName(child("base"));
      }
   }
}
