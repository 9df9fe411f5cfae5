/*
 * Runs DAL queries that return MachineNamesView results, then fills in the display names of each
 * machine's assigned users. setup limits the caller's filter to folders where DESKTOP_VIEW is
 * held, rewrites any filter on the view's user ids into one on the machine's user-or-group ids
 * attribute, and saves the request's ViewAPIContext in a field. buildResult turns each partial
 * object into a view. doPostProcessing collects the views that have a single user or a users array
 * and resolves their names. It uses a map preloaded from the local FSP first and falls back to a
 * per-id AD lookup. The apiCtx field written in setup is read by populateUserData, so both steps
 * must run on the same handler instance.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine.MachineNamesView;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.MachineUtil.MachineNamesViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MachineNamesViewQueryHandler extends DALQueryHandler<MachineNamesView> {

   /**
    * Static, so every handler instance shares this one util.
    */
   private static final MachineNamesViewUtil MACHINE_NAMES_VIEW_UTIL =
         new MachineNamesViewUtil();

   public MachineNamesViewQueryHandler() {
      super(MACHINE_NAMES_VIEW_UTIL,
            MachineEntityDefinition.MACHINE_NV_ENTITY);
   }

   /**
    * Applied to the whole filter tree in setup. It rewrites only value filters on
    * MACHINE_NV_USER_IDS and returns every other filter unchanged.
    */
   private static class MachineNamesViewAttrFilterWalker
   extends DALAttrFilterWalker {

      @Override
      protected AttrFilter handleValueFilter(AttrFilter filter) {
         // Map a filter on the view's user ids onto the machine's
         // user or group ids attribute
         AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
         if (attrDefn.equals(MachineEntityDefinition.MACHINE_NV_USER_IDS)) {
            // The filter value is cast to a List and copied into a set, so duplicate ids collapse;
            // for example [a, a, b] becomes {a, b}. A value that is not a List throws
            // ClassCastException here.
            Set<UserOrGroupId> userOrGroupIdSet =
                  new HashSet<UserOrGroupId>((List<UserOrGroupId>)
                        filter.getValueFilter().getValue());
            // EQUALS stays an Equals on MACHINE_USER_OR_GROUP_IDS. Every other filter kind becomes
            // a Contains on the same attribute with the same set.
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
      // The folder restriction is added for every caller, with no GLOBAL_CONFIG_VIEW bypass as in
      // the state and summary handlers. It is added before the rewrite, and its folder clause is
      // on MACHINE_FOLDERDN, so the walker passes it through untouched.
      AttrFilter filter = ctx.getFilter();
      // add folder privilege to filter
      filter = PermissionUtil.addFolderPrivilegeToFilter(
            ctx, AdminPrivilege.DESKTOP_VIEW,
            MachineEntityDefinition.MACHINE_FOLDERDN, filter,
            "Insufficient privilege to query Machines");
      MachineNamesViewAttrFilterWalker filterTransform =
            new MachineNamesViewAttrFilterWalker();
      filter = filterTransform.transform(filter);
      ctx.setFilter(filter);
      // Captured here because populateUserData builds its ADUserOrGroupManager from this field,
      // not from the ctx passed to doPostProcessing.
      apiCtx = ViewAPIContext.get();
   }

   @Override
   protected MachineNamesView buildResult(
         QueryContext context, DALObjectStore.DALPartialObject po) {
      return MachineManager.populateMachineNamesView(po, context);
   }

   private ViewAPIContext apiCtx;

   @Override
   protected void doPostProcessing(
         ViewAPIContext ctx, Query.Results res) {
      // With no results, this returns before the FSP preload and any AD lookup.
      if (res.results == null || res.results.isEmpty()) {
         return;
      }
      List<MachineNamesView> userNamesView = new ArrayList<MachineNamesView>();

      // Collect the machines that have assigned users
      for (Object result : res.results) {
         // Each result is cast to MachineNamesView; any other element type throws
         // ClassCastException.
         MachineNamesView machineNamesView = (MachineNamesView) result;
         // A machine is kept when either base.user or base.users is set. Machines with neither are
         // left exactly as buildResult produced them.
         if ((machineNamesView.base.user != null) || (machineNamesView.base.users != null)) {
            userNamesView.add(machineNamesView);
         }
      }
      // Fetch user names for the collected machines
      if (!userNamesView.isEmpty()) {
         populateUserData(userNamesView);
      }
   }

   private void populateUserData(List<MachineNamesView> machineNamesView) {
      // Preload display names from the local FSP
      Map<UserOrGroupId, String> userOrGroupIdToDisplayNameMap = new HashMap<>();
      ADUserOrGroupManager adManager = new ADUserOrGroupManager(apiCtx);
      // The map is filled once per call and then shared by every machine in the loop, so repeated
      // ids need no further lookups.
      adManager.populateDisplayNamesFromLocalFSP(userOrGroupIdToDisplayNameMap);

      for (MachineNamesView namesView : machineNamesView) {
         final DesktopTracker tracker = DesktopTracker.getInstance();
         // The pool is found by the internal id of the machine's desktop id. Because of
         // short-circuit evaluation, poolInfo is only consulted when base.user is set.
         PoolInformation poolInfo = tracker.getPoolInformationByCn(
                                       new DesktopIdX(namesView.base.desktop).getInternalId());
         // A single assigned user is only kept for pools without multiple assignments
         // Get data from local cache first
         if ((namesView.base.user != null) && !poolInfo.isAllowMultipleAssignments()) {
            String assignedUserName = userOrGroupIdToDisplayNameMap.get(namesView.base.user);
            if (null != assignedUserName) {
               namesView.namesData.userName = assignedUserName;
            } else {
               // On a cache miss, getBase is called for this single id and its displayName is
               // used.
               namesView.namesData.userName = adManager.getBase(namesView.base.user).displayName;
            }
         } else {
            namesView.base.user = null;
         }
         // Populate user names
         if (namesView.base.users != null) {
            // The names array matches base.users in length and order, so assignedUserNames[i]
            // belongs to base.users[i].
            String[] assignedUserNames = new String[namesView.base.users.length];
            for(int index = 0; index < assignedUserNames.length; index++) {
               String userDisplayName = userOrGroupIdToDisplayNameMap.get(namesView.base.users[index]);
               if (null != userDisplayName) {
                  assignedUserNames[index] = userDisplayName;
               } else {
                  assignedUserNames[index] = adManager.getBase(namesView.base.users[index]).displayName;
               }
            }
            namesView.namesData.userNames = assignedUserNames;
         }
      }
   }

}
