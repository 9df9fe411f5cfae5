// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.entity.CustomizationSpecId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface CustomizationSpec extends ManagedObject {
   void list(@name("virtualCenterId") VirtualCenterId virtualCenterId, Future<CustomizationSpecInfo[]> f);

   public static class CustomizationSpecData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String guestOS;
      public CustomizationSpecIncompatibleReasons incompatibleReasons;
      public String name;

      public void setDescription(String description) {
         this.description = description;
      }

      public void setGuestOS(String guestOS) {
         this.guestOS = guestOS;
      }

      public void setIncompatibleReasons(CustomizationSpecIncompatibleReasons incompatibleReasons) {
         this.incompatibleReasons = incompatibleReasons;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   public static class CustomizationSpecIncompatibleReasons extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean dhcpNotConfigured;
      public Boolean notWindows;
      public Boolean unSupportedOS;
   }

   public static class CustomizationSpecInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CustomizationSpecData customizationSpecData;
      public CustomizationSpecId id;
      public String refId;

      public void setCustomizationSpecData(CustomizationSpecData customizationSpecData) {
         this.customizationSpecData = customizationSpecData;
      }

      public void setId(CustomizationSpecId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
