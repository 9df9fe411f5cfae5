/*
 * Publishes fifteen fixed managed-object references for the user-related services through one
 * managed object. The constructor takes each service object, keeps only the reference that its
 * _getRef() returns, and each getter answers by completing the caller's Future with the matching
 * stored reference. The references are set once at construction and never change afterwards, so
 * the getters have no required order and can be called repeatedly with the same result.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.solbevo.vdi.vlsi.binding.vdi.users.AccessGroup;
import com.solbevo.vdi.vlsi.binding.vdi.users.AdminUserOrGroup;
import com.solbevo.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup;
import com.solbevo.vdi.vlsi.binding.vdi.users.GatewayAccessUserOrGroup;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalAccessGroup;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.solbevo.vdi.vlsi.binding.vdi.users.Permission;
import com.solbevo.vdi.vlsi.binding.vdi.users.Policies;
import com.solbevo.vdi.vlsi.binding.vdi.users.Privilege;
import com.solbevo.vdi.vlsi.binding.vdi.users.Role;
import com.solbevo.vdi.vlsi.binding.vdi.users.SecondaryCredentials;
import com.solbevo.vdi.vlsi.binding.vdi.users.Session;
import com.solbevo.vdi.vlsi.binding.vdi.users.UnauthenticatedAccessUser;
import com.solbevo.vdi.vlsi.binding.vdi.users.UserEntitlement;
import com.solbevo.vdi.vlsi.binding.vdi.users.Users;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class UsersImpl extends ManagedObjectBase
      implements Users {

   /**
    * Each field holds only the service's managed-object reference, not the service itself, and is
    * final, so it is assigned exactly once in the constructor.
    */
   private final ManagedObjectReference adUserOrGroup;
   private final ManagedObjectReference adminUserOrGroup;
   private final ManagedObjectReference entitledUserOrGroup;
   private final ManagedObjectReference permission;
   private final ManagedObjectReference accessGroup;
   private final ManagedObjectReference globalAccessGroup;
   private final ManagedObjectReference role;
   private final ManagedObjectReference userEntitlement;
   private final ManagedObjectReference session;
   private final ManagedObjectReference globalSessionQuery;
   private final ManagedObjectReference policies;
   private final ManagedObjectReference unauthenticatedAccessUser;
   private final ManagedObjectReference gatewayAccessUserOrGroup;
   private final ManagedObjectReference secondaryCredentials;
   private final ManagedObjectReference privilege;

   /**
    * Every service argument must be non-null, because _getRef() is called on each one directly; a
    * null argument throws NullPointerException and the object is never fully built.
    */
   public UsersImpl(String moId, AdapterServer server,
         ADUserOrGroup adUserOrGroup,
         AdminUserOrGroup adminUserOrGroup,
         EntitledUserOrGroup entitledUserOrGroup,
         Permission permission,
         AccessGroup accessGroup,
         GlobalAccessGroup globalAccessGroup,
         Role role,
         UserEntitlement userEntitlement,
         Session session,
         GlobalSessionQueryService globalSessionQuery,
         Policies policies,
         UnauthenticatedAccessUser unauthenticatedAccessUser,
         GatewayAccessUserOrGroup gatewayAccessUserOrGroup,
         SecondaryCredentials secondaryCredentials,
         Privilege privilege) {
      // The managed-object id and adapter server go to the base class first, as Java requires,
      // before any reference field is filled.
      super(moId, server);
      // The assignments follow the parameter order one to one, so adding a service means adding a
      // parameter, a final field, an assignment here and a getter below.
      this.adUserOrGroup = adUserOrGroup._getRef();
      this.adminUserOrGroup = adminUserOrGroup._getRef();
      this.entitledUserOrGroup = entitledUserOrGroup._getRef();
      this.permission = permission._getRef();
      this.accessGroup = accessGroup._getRef();
      this.globalAccessGroup = globalAccessGroup._getRef();
      this.role = role._getRef();
      this.userEntitlement = userEntitlement._getRef();
      this.session = session._getRef();
      this.globalSessionQuery = globalSessionQuery._getRef();
      this.policies = policies._getRef();
      this.unauthenticatedAccessUser = unauthenticatedAccessUser._getRef();
      this.gatewayAccessUserOrGroup = gatewayAccessUserOrGroup._getRef();
      this.secondaryCredentials = secondaryCredentials._getRef();
      this.privilege = privilege._getRef();
   }

   /**
    * Each getter completes the Future synchronously before returning, with no failure path, since
    * the value is a field that is already set.
    */
   @Override
   public void getAdUserOrGroup(Future<ManagedObjectReference> f) {
      f.set(adUserOrGroup);
   }

   @Override
   public void getAdminUserOrGroup(Future<ManagedObjectReference> f) {
      f.set(adminUserOrGroup);
   }

   @Override
   public void getEntitledUserOrGroup(Future<ManagedObjectReference> f) {
      f.set(entitledUserOrGroup);
   }

   @Override
   public void getPermission(Future<ManagedObjectReference> f) {
      f.set(permission);
   }

   @Override
   public void getAccessGroup(Future<ManagedObjectReference> f) {
      f.set(accessGroup);
   }

   @Override
   public void getGlobalAccessGroup(Future<ManagedObjectReference> f) {
      f.set(globalAccessGroup);
   }

   @Override
   public void getRole(Future<ManagedObjectReference> f) {
      f.set(role);
   }

   @Override
   public void getUserEntitlement(Future<ManagedObjectReference> f) {
      f.set(userEntitlement);
   }

   @Override
   public void getSession(Future<ManagedObjectReference> f) {
      f.set(session);
   }

   /**
    * The interface method is named getGlobalSessionQueryService, but it returns the field named
    * globalSessionQuery, which was built from the GlobalSessionQueryService argument.
    */
   @Override
   public void getGlobalSessionQueryService(Future<ManagedObjectReference> f) {
      f.set(globalSessionQuery);
   }

   @Override
   public void getPolicies(Future<ManagedObjectReference> f) {
      f.set(policies);
   }

   @Override
   public void getUnauthenticatedAccessUser(Future<ManagedObjectReference> f) {
      f.set(unauthenticatedAccessUser);
   }

   @Override
   public void getGatewayAccessUserOrGroup(Future<ManagedObjectReference> f) {
      f.set(gatewayAccessUserOrGroup);
   }

   @Override
   public void getSecondaryCredentials(Future<ManagedObjectReference> f) {
      f.set(secondaryCredentials);
   }

   /**
    * The last getter follows the same pattern as the others and needs no extra state.
    */
   @Override
   public void getPrivilege(Future<ManagedObjectReference> f) {
      f.set(privilege);
   }
}
