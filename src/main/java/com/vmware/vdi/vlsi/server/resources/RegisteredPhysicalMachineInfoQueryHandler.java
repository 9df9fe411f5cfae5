/*
 * Answers queries for registered physical machines. setup requires the global config view
 * privilege and then replaces the context filter with one that keeps only machines without a farm
 * DN that do not match a server OS filter. buildResult reads each partial object into an info
 * record through the combined LDAP and desktop-tracker entity and gives it an
 * unassigned-physical-machine id. applyServerOSFilter builds, from the OS version enumeration and
 * a server-in-single-user-mode setting, the OR of server OS conditions that the public filter
 * negates.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.resources.RegisteredPhysicalMachine;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.RegisteredPhysicalMachineUtil;

import java.util.ArrayList;
import java.util.List;

public class RegisteredPhysicalMachineInfoQueryHandler
   extends DALQueryHandler<RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo> {

   private final static RegisteredPhysicalMachineUtil.RegisteredPhysicalMachineInfoUtil REGISTERED_PM_UTIL =
         new RegisteredPhysicalMachineUtil.RegisteredPhysicalMachineInfoUtil();

   public RegisteredPhysicalMachineInfoQueryHandler() {
      super(REGISTERED_PM_UTIL,
            RegisteredPhysicalMachineEntityDefinition.REGISTERED_PM_ENTITY);
   }

   @Override
   protected void setup(QueryContext ctx) {
      // The privilege check comes before any filter work, so a caller without the privilege never
      // reaches the query.
      PermissionUtil.enforcePrivilege(
            ctx,
            AdminPrivilege.GLOBAL_CONFIG_VIEW,
            "Insufficient Privileges to query registered physical machines");
      // The returned filter wraps any caller filter, so caller conditions still apply alongside
      // the farm and OS restrictions.
      ctx.setFilter(applyRegisteredPhysicalMachineFilter(ctx));
   }

   @Override
   protected RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo buildResult(
         QueryContext context, DALObjectStore.DALPartialObject po) {
      RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo pm =
            new RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo();
      MachineIdX idX = new MachineIdX(MachineIdX.MachineType.UnassignedPhysicalMachine, po.getObjectId());
      REGISTERED_PM_UTIL.read(pm, RegisteredPhysicalMachineEntityDefinition.REGISTERED_PM_ENTITY, po);
      pm.setId(idX);
      return pm;
   }

   /**
    * Applies a filter that selects machines outside any farm that do not
    * run a server OS.
    */

   public static AttrFilter applyRegisteredPhysicalMachineFilter(
         QueryContext ctx) {
      // Negating the server OS condition keeps a machine only if its OS version matches none of
      // the server versions selected below.
      AttrFilter osFilter = AttrFilter.Not(applyServerOSFilter(ctx, null));
      // Equality with null selects machines that have no farm DN, which excludes farm members.
      AttrFilter noDesktopFilter =
            AttrFilter.Equals(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN, null);
      // The caller's filter is ANDed in only when present, so a query without one gets just the
      // two restrictions.
      return ctx.getFilter() != null ?
            AttrFilter.And(
                  ctx.getFilter(),
                  noDesktopFilter,
                  osFilter) :
            AttrFilter.And(
                  noDesktopFilter,
                  osFilter);
   }

   private static AttrFilter applyServerOSFilter(QueryContext ctx,
         AttrFilter filter) {
      boolean enableServerInDesktopMode = RDSServerManagerUtil.getEnableServerInSingleUserMode();
      List<AttrFilter> osFilters = new ArrayList<AttrFilter>();
      for (MachineUtil.OSVersion version : MachineUtil.OSVersion.values()) {
         switch (version.getOSType()) {
            // When the setting is on, a server-as-desktop version counts as a server only if
            // single-user mode is false. For example, a machine on such a version in single-user
            // mode fails the inner And, escapes the negation, and is listed. When the setting is
            // off, control falls through to the SERVER case and every machine on that version is
            // excluded.
            case SERVER_AS_DESKTOP:
               if (enableServerInDesktopMode) {
                  osFilters.add(AttrFilter.And(
                        AttrFilter.Equals(RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_NUMBER,
                              version.getInternalName()),
                        AttrFilter.Equals(RDSServerInfoEntityDefinition.RDSSERVER_IN_SINGLE_USER_MODE,
                              false)));
                  break;
               }
               // if server-in-single user desktop mode support is not enabled, we fall through
               // to prevent this from being selected.
            case SERVER:
               osFilters.add(AttrFilter.Equals(
                     RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_NUMBER,
                     version.getInternalName()));
               break;
            // Other OS types add no condition, so machines running them stay eligible after the
            // negation.
            default:
               // ignore
               break;
         }
      }
      AttrFilter osFilter = AttrFilter.Or(osFilters);
      // The only caller passes null, so the OR of OS conditions is returned alone.
      if (filter == null) { return osFilter; }
      else { return AttrFilter.And(filter, osFilter); }
   }
}
