/*
 * Root service object of the API. Its constructor takes eleven sub-service objects and keeps only
 * their managed object references. Each getter hands one of those references back through the
 * future, so clients reach the authentication manager and the other services from this one entry
 * point. The fields are final, so the set of references is fixed for the object's lifetime.
 */
package com.vmware.vdi.vlsi.server;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.AuthenticationManager;
import com.vmware.vdi.vlsi.binding.vdi.Service;
import com.vmware.vdi.vlsi.binding.vdi.federation.Federation;
import com.vmware.vdi.vlsi.binding.vdi.health.Health;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Helpdesk;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.Infrastructure;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryService;
import com.vmware.vdi.vlsi.binding.vdi.resources.Resources;
import com.vmware.vdi.vlsi.binding.vdi.task.DesktopTask;
import com.vmware.vdi.vlsi.binding.vdi.task.Task;
import com.vmware.vdi.vlsi.binding.vdi.users.Users;
import com.vmware.vdi.vlsi.binding.vdi.utils.Utils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Service implementation
 */
public class ServiceImpl extends ManagedObjectBase implements Service {

   private static final Logger log = Logger.getLogger(ServiceImpl.class);

   /**
    * Each field holds the reference of the matching constructor argument, obtained through
    * _getRef, and is never reassigned.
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

   public ServiceImpl(String moId, AdapterServer adapter, AuthenticationManager authenticationManager,
                      Infrastructure infrastructure, QueryService queryService, Federation federation,
                      Resources resources, Users users, Utils utils, Task task, DesktopTask desktopTask,
                      Health health, Helpdesk helpdesk) {
      super(moId, adapter);

      // Every service argument is dereferenced here, so a null for any of them throws
      // NullPointerException and the object is not created.
      this.authenticationManager = authenticationManager._getRef();
      this.infrastructure = infrastructure._getRef();
      this.queryService = queryService._getRef();
      this.federation = federation._getRef();
      this.resources = resources._getRef();
      this.users = users._getRef();
      this.utils = utils._getRef();
      this.task = task._getRef();
      this.desktopTask = desktopTask._getRef();
      this.health = health._getRef();
      this.helpdesk = helpdesk._getRef();

      // Written only after all eleven references are captured.
      log.info("View VLSI server initialized.");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void getAuthenticationManager(Future<ManagedObjectReference> f) {
      // The getters do no session or argument checks of their own and set the reference captured
      // at construction.
      f.set(authenticationManager);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void getInfrastructure(Future<ManagedObjectReference> f) {
      f.set(infrastructure);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void getQueryService(Future<ManagedObjectReference> f) {
      f.set(queryService);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void getFederation(Future<ManagedObjectReference> f) {
      f.set(federation);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void getResources(Future<ManagedObjectReference> f) {
      f.set(resources);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void getUsers(Future<ManagedObjectReference> f) {
      f.set(users);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void getUtils(Future<ManagedObjectReference> f) {
      f.set(utils);
   }

   @Override
   public void getTask(Future<ManagedObjectReference> f) {
      // getTask and getDesktopTask return separate references, one for each task service passed to
      // the constructor.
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

   /**
    * {@inheritDoc}
    */
   @Override
   public void getHelpdesk(Future<ManagedObjectReference> f) {
      f.set(helpdesk);
   }

}
