/*
 * Answers machine state-view queries against the DAL object store. setup adds the DESKTOP_VIEW
 * folder restriction only when the caller lacks GLOBAL_CONFIG_VIEW, so global viewers see all
 * machines. The filter is not otherwise rewritten, and there is no post-processing. buildResult
 * maps each partial object through MachineManager.populateStateView without using the query
 * context.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Machine;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;

public class MachineStateViewQueryHandler extends DALQueryHandler<Machine.MachineStateView> {
   
   /**
    * One static instance is shared by all handlers and passed to the superclass with the
    * state-view entity.
    */
   private static final com.solbevo.vdi.vlsi.server.vdi.resources.MachineUtil.MachineStateViewUtil MACHINE_STATE_VIEW_UTIL = new com.solbevo.vdi.vlsi.server.vdi.resources.MachineUtil.MachineStateViewUtil();
   
   public MachineStateViewQueryHandler() {
      super(MACHINE_STATE_VIEW_UTIL, MachineEntityDefinition.MACHINE_STV_ENTITY);
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      // Check if GLOBAL_CONFIG_VIEW privilege is assigned, then ignore this check.
      if (!PermissionUtil.checkPrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW)) {
         AttrFilter filter = ctx.getFilter();
         filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.DESKTOP_VIEW, MachineEntityDefinition.MACHINE_FOLDERDN, filter, "Insufficient privilege to query Machines");
         ctx.setFilter(filter);
      }
   }

   @Override
   protected Machine.MachineStateView buildResult(QueryContext context, DALObjectStore.DALPartialObject po) {
      // Only the partial object is passed, so the state view depends on nothing in the query
      // context.
      return MachineManager.populateStateView(po);
   }
}
