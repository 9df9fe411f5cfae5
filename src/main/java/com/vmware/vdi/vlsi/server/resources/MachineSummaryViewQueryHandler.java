/*
 * Runs DAL queries that return MachineSummaryView results. setup first limits the filter to
 * DESKTOP_VIEW folders for callers without GLOBAL_CONFIG_VIEW. Then, for every caller, it rewrites
 * filters on MACHINE_SV_USER_IDS into filters on MACHINE_USER_OR_GROUP_IDS before storing the
 * filter back on the context. buildResult converts each partial object with
 * MachineManager.populateSummaryView and the query context.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine.MachineSummaryView;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineSummaryViewUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MachineSummaryViewQueryHandler extends DALQueryHandler<MachineSummaryView> {

   private static final MachineSummaryViewUtil MACHINE_SUMMARY_VIEW_UTIL =
         new MachineSummaryViewUtil();

   public MachineSummaryViewQueryHandler() {
      super(MACHINE_SUMMARY_VIEW_UTIL,
            MachineEntityDefinition.MACHINE_SV_ENTITY);
   }

   /**
    * Rewrites only value filters on the summary view's user-id attribute; filters on any other
    * attribute are returned as they are.
    */
   private static class MachineSummaryViewAttrFilterWalker
   extends DALAttrFilterWalker {

      @Override
      protected AttrFilter handleValueFilter(AttrFilter filter) {
         // Map a filter on the view's user ids onto the machine's
         // user or group ids attribute
         AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
         if (attrDefn.equals(MachineEntityDefinition.MACHINE_SV_USER_IDS)) {
            // The list value is copied into a set, so duplicate ids collapse, and a non-List value
            // throws ClassCastException.
            Set<UserOrGroupId> userOrGroupIdSet =
                  new HashSet<UserOrGroupId>((List<UserOrGroupId>)
                        filter.getValueFilter().getValue());
            // EQUALS becomes Equals on the ids set, and any other kind becomes Contains.
            return (filter.getFilterKind() == AttrFilter.AttrFilterKind.EQUALS) ?
                  AttrFilter.Equals(MachineEntityDefinition.MACHINE_USER_OR_GROUP_IDS,
                        userOrGroupIdSet) : AttrFilter.
                  Contains(MachineEntityDefinition.MACHINE_USER_OR_GROUP_IDS,
                        userOrGroupIdSet);
         } else {
            return filter;
         }
      }

   }

   @Override
   protected void setup(QueryContext ctx)
   throws NoPossibleResults {
      AttrFilter filter = ctx.getFilter();
      // Global-config viewers skip the folder clause, but their filter still goes through the
      // user-id rewrite below.
      if (!PermissionUtil.checkPrivilege(ctx,
            AdminPrivilege.GLOBAL_CONFIG_VIEW)) {
         // User is not an admin user. They need desktop privilege on
         // specific folders
         // add folder privilege to filter
         filter = PermissionUtil.addFolderPrivilegeToFilter(
            ctx, AdminPrivilege.DESKTOP_VIEW,
            MachineEntityDefinition.MACHINE_FOLDERDN, filter,
            "Insufficient privilege to query Machines");
      }
      // The rewrite runs after the privilege step and on both branches, so every caller's user-id
      // clauses are mapped.
      MachineSummaryViewAttrFilterWalker filterTransform =
            new MachineSummaryViewAttrFilterWalker();
      filter = filterTransform.transform(filter);
      // The context's filter is replaced once, whether or not the folder clause was added.
      ctx.setFilter(filter);
   }

   @Override
   protected MachineSummaryView buildResult(QueryContext context,
         DALObjectStore.DALPartialObject po) {
      return MachineManager.populateSummaryView(po, context);
   }
}
