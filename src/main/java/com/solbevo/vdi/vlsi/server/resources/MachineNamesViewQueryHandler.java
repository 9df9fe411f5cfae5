/*
 * Answers machine names-view queries against the DAL object store. setup first restricts the
 * filter to folders where the caller holds DESKTOP_VIEW, then rewrites any userIds condition onto
 * the machine user-or-group-ids attribute. buildResult turns each matching partial object into a
 * view. doPostProcessing then fills in display names for views that carry assigned users. setup
 * stores the current API context in a field that populateUserData reads, so setup has to run on
 * the same handler instance before post-processing.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Machine;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.users.ADUserOrGroupManager;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MachineNamesViewQueryHandler extends DALQueryHandler<Machine.MachineNamesView> {

	/**
	 * One static instance is shared by every handler instance and handed to the superclass
	 * together with the names-view entity definition.
	 */
	private static final com.solbevo.vdi.vlsi.server.vdi.resources.MachineUtil.MachineNamesViewUtil MACHINE_NAMES_VIEW_UTIL = new com.solbevo.vdi.vlsi.server.vdi.resources.MachineUtil.MachineNamesViewUtil();

	/**
	 * Set by setup and used by populateUserData to build the directory manager. It stays null if
	 * post-processing runs before setup.
	 */
	private ViewAPIContext apiCtx;

	public MachineNamesViewQueryHandler() {
		super(MACHINE_NAMES_VIEW_UTIL, MachineEntityDefinition.MACHINE_NV_ENTITY);
	}

	/**
	 * Only value filters on the names-view userIds attribute are rewritten; every other filter is
	 * returned unchanged.
	 */
	private static class MachineNamesViewAttrFilterWalker extends DALAttrFilterWalker {
		@Override
		protected AttrFilter handleValueFilter(AttrFilter filter){
			// Map 'userIds' filter to 'userOrGroupIds' filter
			AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
			if (attrDefn.equals(MachineEntityDefinition.MACHINE_NV_USER_IDS)) {
				// The value is cast to a List and copied into a set, so duplicate ids collapse.
				// For example, [a, a, b] becomes {a, b} before the new filter is built.
				final Set<UserOrGroupId> userOrGroupIdSet = new HashSet<UserOrGroupId>((List<UserOrGroupId>)filter.getValueFilter().getValue());

				// EQUALS stays an equality test on the set. Any other filter kind becomes a
				// Contains test on the same set.
				return (filter.getFilterKind() == AttrFilter.AttrFilterKind.EQUALS) ?
						AttrFilter.checkIsEquals(MachineEntityDefinition.MACHINE_USER_OR_GROUP_IDS, userOrGroupIdSet) :
							AttrFilter.Contains(MachineEntityDefinition.MACHINE_USER_OR_GROUP_IDS, userOrGroupIdSet);
			}
			return filter;
		}
	}

	@Override
	protected void setup(QueryContext ctx) throws NoPossibleResults {
		AttrFilter filter = ctx.getFilter();
		// The folder privilege condition is added before the walker runs, so the rewrite also
		// applies to the combined filter that this call returns.
		filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.DESKTOP_VIEW, MachineEntityDefinition.MACHINE_FOLDERDN, filter,
				"Insufficient privilege to query Machines");

		MachineNamesViewAttrFilterWalker filterTransform = new MachineNamesViewAttrFilterWalker();
		filter = filterTransform.transform(filter);
		ctx.setFilter(filter);
		// Captured here for later use in populateUserData.
		apiCtx = ViewAPIContext.get();
	}

	@Override
	protected Machine.MachineNamesView buildResult(QueryContext context, DALObjectStore.DALPartialObject po) {
		return MachineManager.populateMachineNamesView(po, context);
	}

	@Override
	protected void doPostProcessing(ViewAPIContext ctx, Query.Results results) {
		// Null or empty results skip all name lookups.
		if (results.results != null && !results.results.isEmpty()) {
			List<Machine.MachineNamesView> userNamesView = new ArrayList<Machine.MachineNamesView>();
			for(Object resultObj : results.results) {
				Machine.MachineNamesView machineNamesView = (Machine.MachineNamesView)resultObj;
				// Only views with a single user or a users array are collected, so machines with
				// no assignment cause no directory lookups.
				if(machineNamesView.base.user != null || machineNamesView.base.users != null) {
					userNamesView.add(machineNamesView);
				}

			}

			if(!userNamesView.isEmpty()) {
				populateUserData(userNamesView);
			}


		}
	}

	/**
	 * Fills in display names of the assigned users, preferring names from the local FSP lookup.
	 */
	private void populateUserData(List<Machine.MachineNamesView> machineNamesView) {
		// Prefilled from the local FSP lookup. Any id missing from this map falls back to
		// adManager.getBase, one call per missing id.
		Map<UserOrGroupId, String> userOrGroupIdToDisplayNameMap = new HashMap<>();
		ADUserOrGroupManager adManager = new ADUserOrGroupManager(apiCtx);
		adManager.populateDisplayNamesFromLocalFSP(userOrGroupIdToDisplayNameMap);

		for(Machine.MachineNamesView namesView : machineNamesView) {

			DesktopTracker tracker = DesktopTracker.getInstance();
			// Pool information is fetched once per view from the internal id of the view's
			// desktop, even when several views share a desktop.
			PoolInformation poolInfo = tracker.getPoolInformationByCn(new DesktopIdX(namesView.base.desktop).getInternalId());

			// A single user name is filled in only when the pool does not allow multiple
			// assignments. Otherwise base.user is cleared, and only the users array keeps
			// assignment data.
			if(namesView.base.user != null && !poolInfo.isAllowMultipleAssignments()) {
				String assignedUserName = userOrGroupIdToDisplayNameMap.get(namesView.base.user);
				if(null != assignedUserName) {
					namesView.namesData.userName = assignedUserName;
				} else {
					namesView.namesData.userName = adManager.getBase(namesView.base.user).displayName;
				}
			} else {
				namesView.base.user = null;
			}
			if(namesView.base.users != null) {
				int length = namesView.base.users.length;
				String[] assignedUserNames = new String[length];
				// Names are resolved index by index, so userNames[i] always belongs to users[i].
				for(int i = 0; i < length; i ++) {
					String userDisplayName = userOrGroupIdToDisplayNameMap.get(namesView.base.users[i]);
					if(null != userDisplayName) {
						assignedUserNames[i] = userDisplayName;
					} else {
						assignedUserNames[i] = adManager.getBase(namesView.base.users[i]).displayName;
					}
				}
				namesView.namesData.userNames = assignedUserNames;

			}
		}
	}
}
