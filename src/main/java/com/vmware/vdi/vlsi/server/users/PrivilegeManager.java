/*
 * Lists the privileges an administrator can pick from, after first checking that the caller holds
 * the global role view privilege.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.vlsi.binding.vdi.users.Privilege;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrivilegeManager
{
    private final ViewAPIContext apiCtx;

    /**
     * These privileges are dropped from the result even when they report themselves as selectable.
     */
    private static final List<AdminPrivilege> blackListedSelectablePrivileges = Arrays.asList(
    		AdminPrivilege.CVP_INTERACTIVE, AdminPrivilege.CVP_MANAGEMENT,
    		AdminPrivilege.CVP_OWNERSHIP, AdminPrivilege.GLOBAL_CVP_PUBLICATION,
    		AdminPrivilege.GLOBAL_CVP_REGISTER
    		);

    public PrivilegeManager(ViewAPIContext ctx)
    {
        this.apiCtx = ctx;
    }

    public Privilege.PrivilegeInfo[] listSelectablePrivileges() {
        // The privilege check runs before any lookup, so a caller without GLOBAL_ROLE_VIEW is
        // refused before any privilege data is gathered.
        PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_ROLE_VIEW, "Insufficient privilege to query the selectable privileges of the system.");
        List<Privilege.PrivilegeInfo> infos = new ArrayList<>();
        com.vmware.vdi.admin.be.roles.RoleManager roleManager = com.vmware.vdi.admin.be.roles.RoleManager.getInstance();
        List<AdminPrivilege> allPrivileges = roleManager.getAllPrevileges(apiCtx.getVDIContext());
        // Remove privileges that shouldn't be included
        allPrivileges.removeAll(blackListedSelectablePrivileges);
        // A privilege is returned only if it survived removeAll and is selectable. The output
        // keeps the order of the role manager's list, and it is an empty array when nothing
        // qualifies.
        for (AdminPrivilege privilege : allPrivileges) {
            if (privilege.isSelectable()) {
                Privilege.PrivilegeInfo info = new Privilege.PrivilegeInfo();
                // This RoleManager is the class in this package, not the admin back-end class
                // named in full above.
                info.setName(RoleManager.adminToVlsiPrivilege(privilege));
                infos.add(info);
            }
        }
        return infos.toArray(new Privilege.PrivilegeInfo[infos.size()]);
    }
}
