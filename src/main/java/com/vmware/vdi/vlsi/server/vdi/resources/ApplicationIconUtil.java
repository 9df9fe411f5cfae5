/*
 * Holds ServerUtil subclasses for the four ApplicationIcon types: base, info, spec and summary
 * view. Only the base util adds a method, which sets the applications member of a base object from
 * any collection of ApplicationId values, a list or a set alike.
 */
package com.vmware.vdi.vlsi.server.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.resources.ApplicationIcon;
import com.vmware.vdi.vlsi.server.ServerUtil;

import java.util.Collection;

/**
 * Maps the ApplicationIcon data objects onto the directory through their entity definitions.
 */
public class ApplicationIconUtil {
   public static class ApplicationIconBaseUtil extends ServerUtil<ApplicationIcon.ApplicationIconBase> {
      public ApplicationIconBaseUtil() {
         super(ApplicationIcon.ApplicationIconBase.class);
      }

      /**
       * Sets the applications that use the icon.
       */
      public void setApplications(ApplicationIcon.ApplicationIconBase base, Collection<ApplicationId> applications) {
         // The member is named by a string literal that the compiler does not check. It must match
         // the base type's member name, so renaming that member means changing this literal as
         // well.
         setMember(base, "applications", applications);
      }
   }

   public static class ApplicationIconInfoUtil extends ServerUtil<ApplicationIcon.ApplicationIconInfo> {
      public ApplicationIconInfoUtil() {
         super(ApplicationIcon.ApplicationIconInfo.class);
      }
   }

   public static class ApplicationIconSpecUtil extends ServerUtil<ApplicationIcon.ApplicationIconSpec> {
      public ApplicationIconSpecUtil() {
         super(ApplicationIcon.ApplicationIconSpec.class);
      }
   }

   public static class ApplicationIconSummaryViewUtil extends ServerUtil<ApplicationIcon.ApplicationIconSummaryView> {
      public ApplicationIconSummaryViewUtil() {
         super(ApplicationIcon.ApplicationIconSummaryView.class);
      }
   }
}
