/*
 * Lists the privileges an administrator may select. It first requires the GLOBAL_ROLE_VIEW
 * privilege. It then takes every privilege from the back-end role manager, drops a fixed block
 * list, keeps those marked selectable, and converts each to its VLSI name.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.vlsi.binding.vdi.users.Privilege;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PrivilegeManager {
   private final ViewAPIContext apiCtx;
   
   /**
    * These privileges are removed from the selectable list even if isSelectable() returns true for
    * them.
    */
   private static final List<AdminPrivilege> blackListedSelectablePrivileges = Arrays.asList(new AdminPrivilege[]{
      AdminPrivilege.CVP_INTERACTIVE,
      AdminPrivilege.CVP_MANAGEMENT,
      AdminPrivilege.CVP_OWNERSHIP,
      AdminPrivilege.GLOBAL_CVP_PUBLICATION,
      AdminPrivilege.GLOBAL_CVP_REGISTER
   });
   
   public PrivilegeManager(ViewAPIContext context) {
      this.apiCtx = context;
   }
   
   public Privilege.PrivilegeInfo[] listSelectablePrivileges() {
      // This check runs first, so a caller without GLOBAL_ROLE_VIEW fails in enforcePrivilege
      // before any role data is read.
      PermissionUtil.enforcePrivilege(this.apiCtx, AdminPrivilege.GLOBAL_ROLE_VIEW, "Insufficient privilege to query the selectable privileges of the system.");
      List<Privilege.PrivilegeInfo> infos = new ArrayList();
      // The name is fully qualified because an unqualified RoleManager in this package resolves to
      // the package's own RoleManager, which is used below for the name conversion.
      com.solbevo.vdi.admin.be.roles.RoleManager roleManager = com.solbevo.vdi.admin.be.roles.RoleManager.getInstance();
      List<AdminPrivilege> allPrivileges = roleManager.getAllPrevileges(this.apiCtx.getVDIContext());
      allPrivileges.removeAll(blackListedSelectablePrivileges);
      Iterator<AdminPrivilege> i = allPrivileges.iterator();
      
      while(i.hasNext()) {
         AdminPrivilege privilege = (AdminPrivilege)i.next();
         if (privilege.isSelectable()) {
            Privilege.PrivilegeInfo info = new Privilege.PrivilegeInfo();
            // Only the converted name is filled in on each PrivilegeInfo.
            info.setName(RoleManager.adminToVlsiPrivilege(privilege));
            infos.add(info);
         }
      }
      
      return (Privilege.PrivilegeInfo[])infos.toArray(new Privilege.PrivilegeInfo[infos.size()]);
   }
}
