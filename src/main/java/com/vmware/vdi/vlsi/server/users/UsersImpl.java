/*
 * Serves as the root managed object for the users area by handing out references to fifteen
 * related service objects. The constructor calls _getRef() on each service passed in and keeps
 * only the returned reference, not the service object itself. Each getter completes the caller's
 * Future with one of those stored references. There is no other state and no computation, so
 * getters can be called in any order and as often as needed once construction has finished.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.AccessGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.AdminUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.GatewayAccessUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalAccessGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.vmware.vdi.vlsi.binding.vdi.users.Permission;
import com.vmware.vdi.vlsi.binding.vdi.users.Policies;
import com.vmware.vdi.vlsi.binding.vdi.users.Privilege;
import com.vmware.vdi.vlsi.binding.vdi.users.Role;
import com.vmware.vdi.vlsi.binding.vdi.users.SecondaryCredentials;
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.binding.vdi.users.UnauthenticatedAccessUser;
import com.vmware.vdi.vlsi.binding.vdi.users.UserEntitlement;
import com.vmware.vdi.vlsi.binding.vdi.users.Users;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class UsersImpl extends ManagedObjectBase implements Users {

   /**
    * These references are all final and set only in the constructor. Every getter therefore
    * returns the same reference for the life of this object, and no getter needs locking.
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
    * Each service argument is dereferenced at once through _getRef(). A null argument therefore
    * fails construction with a NullPointerException, and no getter can later return a null that
    * came from a missing service.
    */
   public UsersImpl(String moId, AdapterServer server, ADUserOrGroup adUserOrGroup,
         AdminUserOrGroup adminUserOrGroup, EntitledUserOrGroup entitledUserOrGroup,
         Permission permission, AccessGroup accessGroup, GlobalAccessGroup globalAccessGroup,
         Role role, UserEntitlement userEntitlement, Session session, 
         GlobalSessionQueryService globalSessionQuery, Policies policies, 
         UnauthenticatedAccessUser unauthenticatedAccessUser, 
         GatewayAccessUserOrGroup gatewayAccessUserOrGroup,
         SecondaryCredentials secondaryCredentials, 
         Privilege privilege) {
      // The base-class call must come first. It registers this object under moId with the adapter
      // server before any reference fields are filled in.
      super(moId, server);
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

   @Override
   public void getAdUserOrGroup(Future<ManagedObjectReference> f) {
      // The Future is completed synchronously with the stored reference before the method returns.
      // No getter has a failure path.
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

   @Override
   public void getGlobalSessionQueryService(Future<ManagedObjectReference> f) {
      // The field is named globalSessionQuery while the getter adds "Service". This getter returns
      // the reference taken from the GlobalSessionQueryService argument.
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

   @Override
   public void getPrivilege(Future<ManagedObjectReference> f) {
      f.set(privilege);
   }
}
