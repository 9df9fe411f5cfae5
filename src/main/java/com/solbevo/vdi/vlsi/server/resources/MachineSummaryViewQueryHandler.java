/*
 * Answers machine summary-view queries against the DAL object store. setup narrows the filter to
 * folders with DESKTOP_VIEW unless the caller holds GLOBAL_CONFIG_VIEW. It then always runs the
 * walker, which rewrites userIds conditions onto the user-or-group-ids attribute, and stores the
 * result back in the context. buildResult maps each partial object through
 * MachineManager.populateSummaryView, passing the context as well.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Machine;
import com.solbevo.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MachineSummaryViewQueryHandler extends DALQueryHandler<Machine.MachineSummaryView> {

   private static final com.solbevo.vdi.vlsi.server.vdi.resources.MachineUtil.MachineSummaryViewUtil MACHINE_SUMMARY_VIEW_UTIL = new com.solbevo.vdi.vlsi.server.vdi.resources.MachineUtil.MachineSummaryViewUtil();

   public MachineSummaryViewQueryHandler() {
      super(MACHINE_SUMMARY_VIEW_UTIL, MachineEntityDefinition.MACHINE_SV_ENTITY);
   }

   private static class MachineSummaryViewAttrFilterWalker extends DALAttrFilterWalker {
      @Override
      protected AttrFilter handleValueFilter(AttrFilter filter){
         // Map 'userIds' filter to 'userOrGroupIds' filter
         AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
         // Matches only the summary-view userIds attribute, so names-view or other user attributes
         // pass through unchanged.
         if (attrDefn.equals(MachineEntityDefinition.MACHINE_SV_USER_IDS)) {
            // Copying into a set drops repeated ids. For example, [a, a] becomes {a} before the
            // new filter is built.
            final Set<UserOrGroupId> userOrGroupIdSet = new HashSet<>((List<UserOrGroupId>)filter.getValueFilter().getValue());
            // EQUALS stays an equality test; any other filter kind becomes Contains on the same
            // set.
            return (filter.getFilterKind() == AttrFilter.AttrFilterKind.EQUALS) ?
                  AttrFilter.checkIsEquals(MachineEntityDefinition.MACHINE_USER_OR_GROUP_IDS, userOrGroupIdSet) :
                  AttrFilter.Contains(MachineEntityDefinition.MACHINE_USER_OR_GROUP_IDS, userOrGroupIdSet);
         }
         return filter;
      }
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      // Read once and threaded through both steps, so the rewrite sees the privilege condition
      // when it was added.
      AttrFilter filter = ctx.getFilter();

      // Check if GLOBAL_CONFIG_VIEW privilege is assigned, then ignore this check.
      if (!PermissionUtil.checkPrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW)) {
         filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.DESKTOP_VIEW, MachineEntityDefinition.MACHINE_FOLDERDN, filter, "Insufficient privilege to query Machines");
      }

      // Runs whether or not the privilege check added a condition, so user filters are always
      // rewritten.
      MachineSummaryViewAttrFilterWalker filterTransform = new MachineSummaryViewAttrFilterWalker();
      filter = filterTransform.transform(filter);
      ctx.setFilter(filter);
   }

   @Override
   protected Machine.MachineSummaryView buildResult(final QueryContext context, final DALObjectStore.DALPartialObject po) {
      return MachineManager.populateSummaryView(po, context);
   }
}
