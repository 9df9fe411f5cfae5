/*
 * Runs DAL queries over MACHINE_STV_ENTITY that return MachineStateView results. setup keeps the
 * caller's filter for holders of GLOBAL_CONFIG_VIEW and otherwise limits it to machine folders
 * where DESKTOP_VIEW is held. buildResult converts each partial object with
 * MachineManager.populateStateView.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine.MachineStateView;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineStateViewUtil;

public class MachineStateViewQueryHandler extends DALQueryHandler<MachineStateView> {

   private static final MachineStateViewUtil MACHINE_STATE_VIEW_UTIL =
         new MachineStateViewUtil();

   public MachineStateViewQueryHandler() {
      super(MACHINE_STATE_VIEW_UTIL,
            MachineEntityDefinition.MACHINE_STV_ENTITY);
   }

   @Override
   protected void setup(QueryContext ctx)
         throws NoPossibleResults {
      // Global-config viewers keep their filter unchanged. Only other callers have their filter
      // replaced by the folder-restricted one.
      if (!PermissionUtil.checkPrivilege(ctx,
            AdminPrivilege.GLOBAL_CONFIG_VIEW)) {
         // User is not an admin user. They need desktop privilege on
         // specific folders
         AttrFilter filter = ctx.getFilter();
         // add folder privilege to filter
         filter = PermissionUtil.addFolderPrivilegeToFilter(
            ctx, AdminPrivilege.DESKTOP_VIEW,
            MachineEntityDefinition.MACHINE_FOLDERDN, filter,
            "Insufficient privilege to query Machines");
         ctx.setFilter(filter);
      }
   }

   @Override
   protected MachineStateView buildResult(QueryContext context,
         DALObjectStore.DALPartialObject po) {
      // Unlike the summary and names handlers, the query context is not passed when building the
      // view.
      return MachineManager.populateStateView(po);
   }
}
