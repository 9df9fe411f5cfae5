/*
 * Acts as the root entry object of the API service, handing out references to the eleven other
 * service managed objects. The constructor resolves each object to its ManagedObjectReference
 * once, and each getter only passes the stored reference to its future, so every call returns the
 * same reference.
 */
package com.solbevo.vdi.vlsi.server;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.AuthenticationManager;
import com.solbevo.vdi.vlsi.binding.vdi.Service;
import com.solbevo.vdi.vlsi.binding.vdi.federation.Federation;
import com.solbevo.vdi.vlsi.binding.vdi.health.Health;
import com.solbevo.vdi.vlsi.binding.vdi.helpdesk.Helpdesk;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.Infrastructure;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryService;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Resources;
import com.solbevo.vdi.vlsi.binding.vdi.task.DesktopTask;
import com.solbevo.vdi.vlsi.binding.vdi.task.Task;
import com.solbevo.vdi.vlsi.binding.vdi.users.Users;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Utils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ServiceImpl extends ManagedObjectBase implements Service {

   private static final Logger log = Logger.getLogger(ServiceImpl.class);

   /**
    * References resolved in the constructor and never changed afterwards.
    */
   private final ManagedObjectReference authenticationManager;
   private final ManagedObjectReference infrastructure;
   private final ManagedObjectReference queryService;
   private final ManagedObjectReference federation;
   private final ManagedObjectReference resources;
   private final ManagedObjectReference users;
   private final ManagedObjectReference utils;
   private final ManagedObjectReference task;
   private final ManagedObjectReference desktopTask;
   private final ManagedObjectReference health;
   private final ManagedObjectReference helpdesk;

   /**
    * Every argument has _getRef called on it, so none may be null or construction fails.
    */
   public ServiceImpl(String moId, AdapterServer adapter, AuthenticationManager authenticationManager,
                      Infrastructure infrastructure, QueryService queryService, Federation federation, Resources resources, Users users,
                      Utils utils, Task task, DesktopTask desktopTask, Health health, Helpdesk helpdesk) {
      super(moId, adapter);
      this.authenticationManager = (authenticationManager)._getRef();
      this.infrastructure = (infrastructure)._getRef();
      this.queryService = (queryService)._getRef();
      this.federation = (federation)._getRef();
      this.resources = (resources)._getRef();
      this.users = (users)._getRef();
      this.utils = (utils)._getRef();
      this.task = (task)._getRef();
      this.desktopTask = (desktopTask)._getRef();
      this.health = (health)._getRef();
      this.helpdesk = (helpdesk)._getRef();
      log.info("View VLSI server initialized.");
   }

   @Override
   public void getAuthenticationManager(Future<ManagedObjectReference> f) {
      // Completes the future at once with the stored reference; the remaining getters work the
      // same way for their own object.
      f.set(authenticationManager);
   }

   @Override
   public void getInfrastructure(Future<ManagedObjectReference> f) {
      f.set(infrastructure);
   }

   @Override
   public void getQueryService(Future<ManagedObjectReference> f) {
      f.set(queryService);
   }

   @Override
   public void getFederation(Future<ManagedObjectReference> f) {
      f.set(federation);
   }

   @Override
   public void getResources(Future<ManagedObjectReference> f) {
      f.set(resources);
   }

   @Override
   public void getUsers(Future<ManagedObjectReference> f) {
      f.set(users);
   }

   @Override
   public void getUtils(Future<ManagedObjectReference> f) {
      f.set(utils);
   }

   @Override
   public void getTask(Future<ManagedObjectReference> f) {
      f.set(task);
   }

   @Override
   public void getDesktopTask(Future<ManagedObjectReference> f) {
      f.set(desktopTask);
   }

   @Override
   public void getHealth(Future<ManagedObjectReference> f) {
      f.set(health);
   }

   @Override
   public void getHelpdesk(Future<ManagedObjectReference> f) {
      f.set(helpdesk);
   }
}
