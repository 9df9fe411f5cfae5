package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.vlsi.binding.vdi.utils.Validator.ValidationResponse;
import com.vmware.vdi.vlsi.binding.vdi.utils.Validator.ValidationSpec;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.resources.ApplicationEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;

public class ValidatorManager
{
   private final ViewAPIContext ctx;

   public ValidatorManager(final ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   /**
    * The result starts as not unique and turns true only when every check for the type passes. The
    * checks run in order and stop at the first clash, so later stores are not queried.
    */
   public ValidationResponse validateName(final ValidationSpec spec)
   {
      final String type = spec.type;
      // Based on the type, check if the names clash with the existing Desktops/RDS/applications or not.
      final ValidationResponse result = new ValidationResponse();
      result.isUnique = false;
      // For the machine type, just validate against the machine names
      if ("MACHINE".equals(type)) {
         // Machine names are checked only against other machine names, never against pools, farms
         // or applications.
         result.isUnique = checkExistingNames(
                  spec,
                  DesktopEntityDefinition.DESKTOP_NAME_ENTITY,
                  DesktopEntityDefinition.NAME_PREFIX);
      } else {
         // For all other cases, we do validate that the farm and desktop name do not clash
         if (checkDesktopAndFarmNames(spec)) {
            // Reached only when no desktop or farm pool clashes. The name must also not match any
            // RDS entry's pool name.
            if (checkExistingNames(
                     spec,
                     DesktopEntityDefinition.RDS_NAME_ENTITY,
                     DesktopEntityDefinition.POOL_NAME)) {
               // For types Desktop and Application, validate the application name
               if ("DESKTOP".equals(type)
                     || "APPLICATION".equals(type)) {
                  // Desktop and application names must also differ from every existing application
                  // name.
                  result.isUnique = checkExistingNames(
                           spec,
                           ApplicationEntityDefinition.APPLICATION_NAME_ENTITY,
                           ApplicationEntityDefinition.CN_NAME);
               } else {
                  // For other types, the name does not clash anywhere else, hence we simply return true.
                  result.isUnique = true;
               }
            }
         }
      }
      return result;
   }

   private boolean checkExistingNames(
            final ValidationSpec spec,
            final DALEntityDefinition dalEntityDefn,
            final AttrDefn<String> attrDefn)
   {
      final DALObjectStore objectStore = dalEntityDefn.getObjectStore(ctx.getDALContext());
      final AttrFilter filter = AttrFilter.EqualsIgnoreCase(attrDefn, spec.name);
      final int count = objectStore.countWithFilter(filter);
      // Unique only when no entry matches the name, ignoring case.
      return count <= 0;
   }

   private boolean checkDesktopAndFarmNames(final ValidationSpec spec)
   {
      final DesktopTracker tracker = DesktopTracker.getInstance();
      // A null name throws here.
      final String name = spec.name.toLowerCase();
      // Pools are looked up by the lower-cased name, so this is a case-insensitive comparison.
      final PoolInformation poolInfo = tracker.getPoolInformationByCn(name);
      // An existing pool clashes, unless an application name is checked against a farm
      if (poolInfo != null
            && (!"APPLICATION".equals(spec.type)
                  || !poolInfo.isFarm())) {
         // Any existing pool clashes, except a farm when an application name is checked.
         return false;
      }
      return true;
   }
}
