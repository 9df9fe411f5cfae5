/*
 * Manages URL redirection settings kept in two DAL object stores: a local store and a global store
 * that is only used once pod federation is initialized. Each public method first checks the
 * global-config view or management privilege, then picks a store by scope. The global scope also
 * needs a federated LDAP privilege and an initialized federation. Create, update and delete send
 * audit events from a finally block: the event type starts as the failure type and switches to
 * success only after the store operation returns. Update and delete call get to find which store
 * holds a record, and list merges both stores.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectAlreadyExists;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.vlsi.binding.vdi.entity.URLRedirectionId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.URLRedirection.URLRedirectionInfo;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.URLRedirection.URLRedirectionSpec;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.URLRedirectionCName;
import com.vmware.vdi.vlsi.server.ChangeDescription;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.URLRedirectionIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.URLRedirectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class URLRedirectionManager {
   private static final URLRedirectionUtil.URLRedirectionInfoUtil UTIL = new
         URLRedirectionUtil.URLRedirectionInfoUtil();
   private static final URLRedirectionUtil.URLRedirectionSpecUtil SPEC_UTIL = new
         URLRedirectionUtil.URLRedirectionSpecUtil();
   private static final URLRedirectionCName.URLRedirectionInfoCName INFO = new
         URLRedirectionCName.URLRedirectionInfoCName();
   /**
    * One logger is shared by every manager instance, since the field is static.
    */
   private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();
   private final ViewAPIContext context;
   /**
    * Both stores are opened from the DAL context of the request passed to the constructor, so an
    * instance serves only that context.
    */
   private final DALObjectStore urlRedirectionLocalDataStore;
   private final DALObjectStore urlRedirectionGlobalDataStore;
   private final URLRedirectionManagerUtil urlRedirectionManagerUtil;

   public URLRedirectionManager(ViewAPIContext ctx) {
      context = ctx;
      urlRedirectionLocalDataStore = URLRedirectionEntityDefinition.URL_REDIRECTION_ENTITY.getObjectStore(ctx.getDALContext());
      urlRedirectionGlobalDataStore = URLRedirectionEntityDefinition.URL_REDIRECTION_GLOBAL_ENTITY.getObjectStore(ctx.getDALContext());
      urlRedirectionManagerUtil = new URLRedirectionManagerUtil(ctx);
   }

   /**
    * Returns the id object built on the next line, whose internal id becomes the key of the new
    * record.
    */
   public URLRedirectionId create(URLRedirectionSpec spec) {
      URLRedirectionIdX idX = new URLRedirectionIdX();
      // Stays the failure type unless po.create() returns, so a permission denial, validation
      // fault or store error all log a failed-create event.
      com.vmware.vdi.events.enums.EventType eventType = com.vmware.vdi.events
            .enums.EventType.VLSI_URL_REDIRECTION_CREATE_FAILED;
      // Remains null in the event if the failure happens before the spec's scope is read.
      String scope = null;
      DALPartialObject po = null;

      try {
         PermissionUtil.enforcePrivilege(context, AdminPrivilege
               .GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to create URL Redirection setting");
         SPEC_UTIL.validate(spec);
         scope = spec.urlRedirectionData.scope;
         DALObjectStore dalStore;
         DALEntityDefinition dalEntityDefinition;

         // Matching is exact and case-sensitive, so "local" or a null scope falls through to the
         // invalid-argument fault.
         if ("LOCAL".equals(scope)) {
            dalStore = urlRedirectionLocalDataStore;
            dalEntityDefinition = URLRedirectionEntityDefinition.URL_REDIRECTION_ENTITY;
         } else if ("GLOBAL".equals(scope)) {
            // The global store needs the federated LDAP manage privilege and an initialized pod
            // federation on top of the global-config privilege checked above.
            FederationUtil.enforcePermission(context, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
            FederationUtil.enforcePodFederationInitialized();
            dalStore = urlRedirectionGlobalDataStore;
            dalEntityDefinition = URLRedirectionEntityDefinition.URL_REDIRECTION_GLOBAL_ENTITY;
         } else {
            throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.scope
                  .cname(), "Invalid Scope value : %s. Scope parameter must have either LOCAL or GLOBAL value.",
                  scope);
         }
         
         // Passes true as the flag that update sets only when the display name changes, ignoring
         // case.
         urlRedirectionManagerUtil.validateData(spec.urlRedirectionData, true);
         po = dalStore.createPartialObject(idX.getInternalId());
         SPEC_UTIL.write(spec, dalEntityDefinition, po);
         po.create();
         eventType = com.vmware.vdi.events.enums.EventType.VLSI_URL_REDIRECTION_CREATED;
      } catch (ObjectAlreadyExists f) {
         throw FaultUtil.createEntityAlreadyExists(idX, "URLRedirection setting named %s already exists. ", spec.urlRedirectionData.displayName);
      } finally {
         Event event = eventLogger.create(eventType, context);
         event.put(EventAttribute.PROP_URL_REDIRECTION_DISPLAY_NAME, spec.urlRedirectionData.displayName);
         event.put(EventAttribute.PROP_URL_REDIRECTION_SCOPE, scope);
         eventLogger.send(event);
      }
      return idX;
   }

   /**
    * Looks in the local store first and falls back to the global store, setting scope from the
    * store that held the record rather than from stored data.
    */
   public URLRedirectionInfo get(URLRedirectionId urlRedirectionId) {
      URLRedirectionInfo result = new URLRedirectionInfo();
      URLRedirectionIdX idx = new URLRedirectionIdX(urlRedirectionId);
      Boolean isFound = false;

      PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient privilege to read URL Redirection setting");

      DALPartialObject po = null;
      result.id = idx;

      try {
         po = urlRedirectionLocalDataStore.get(idx.getInternalId());
         UTIL.read(result, URLRedirectionEntityDefinition.URL_REDIRECTION_ENTITY, po);
         result.urlRedirectionData.scope = "LOCAL";
         isFound = true;
      } catch (ObjectNotFound found) {
      }

      if (!isFound) {
         try {
            // Any failure in this block, including a missing federated view privilege or an
            // uninitialized federation, is reported as entity-not-found.
            FederationUtil.enforcePermission(context, null, AdminPrivilege.FEDERATED_LDAP_VIEW);
            FederationUtil.enforcePodFederationInitialized();
            po = urlRedirectionGlobalDataStore.get(idx.getInternalId());
            UTIL.read(result, URLRedirectionEntityDefinition.URL_REDIRECTION_GLOBAL_ENTITY, po);
            result.urlRedirectionData.scope = "GLOBAL";
         } catch (Exception e) {
            throw FaultUtil.createEntityNotFound(idx, "Requested entity does not exist");
         }
      }
      return result;
   }

   /**
    * Each MapEntry key names a field of the info object, as applied by UTIL.update to a fresh copy
    * of the stored record.
    */
   public void update(URLRedirectionId urlRedirectionId, MapEntry[] updates) {
      URLRedirectionInfo oldInfo = new URLRedirectionInfo();
      URLRedirectionInfo newInfo = new URLRedirectionInfo();
      com.vmware.vdi.events.enums.EventType eventType = com.vmware.vdi.events
            .enums.EventType.VLSI_URL_REDIRECTION_UPDATE_FAILED;
      boolean success = false;
      String displayName = null;
      String scope = null;

      try {
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
         URLRedirectionIdX idx = new URLRedirectionIdX(urlRedirectionId);

         PermissionUtil.enforcePrivilege(context, AdminPrivilege
               .GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to update URL Redirection setting");
         // get is called twice to get two separate objects: newInfo receives the updates while
         // oldInfo stays as stored for the diff in the finally block.
         oldInfo = get(idx);
         newInfo = get(idx);
         displayName = oldInfo.urlRedirectionData.displayName;
         scope = oldInfo.urlRedirectionData.scope;
         DALPartialObject po;
         DALEntityDefinition dalEntityDefinition;

         // get only yields LOCAL or GLOBAL, so anything else is treated as global here.
         if ("LOCAL".equals(scope)) {
            // A partial object is created for the existing id and later written with write(), not
            // create(), so the record is overwritten in place.
            po = urlRedirectionLocalDataStore.createPartialObject(idx.getInternalId());
            dalEntityDefinition = URLRedirectionEntityDefinition.URL_REDIRECTION_ENTITY;
         } else {
            FederationUtil.enforcePermission(context, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
            FederationUtil.enforcePodFederationInitialized();
            po = urlRedirectionGlobalDataStore.createPartialObject(idx.getInternalId());
            dalEntityDefinition = URLRedirectionEntityDefinition.URL_REDIRECTION_GLOBAL_ENTITY;
         }

         UTIL.update(newInfo, updateMap);
         
         // For example, a LOCAL record updated with scope set to GLOBAL is rejected, since moving
         // between stores is not supported.
         if(!scope.equals(newInfo.urlRedirectionData.scope)) {
            throw FaultUtil.createInvalidArgument(INFO.urlRedirectionData.scope.cname(), "Scope of URL Redirection setting can not be modified.");
         }
         
         String newName = newInfo.urlRedirectionData.displayName;
         // Renaming "Foo" to "foo" passes false because the names are equal when case is ignored;
         // renaming "Foo" to "Bar" passes true.
         urlRedirectionManagerUtil.validateData(newInfo.urlRedirectionData, (!StringUtils.equalsIgnoreCase(displayName, newName)));
         
         UTIL.write(newInfo, dalEntityDefinition, po);
         po.write();
         // Switches the name to the new one so success events carry the updated display name.
         displayName = newInfo.urlRedirectionData.displayName;
         success = true;
      } finally {
         // On success one event is sent for each changed field, so an update that changes nothing
         // sends no event.
         if (success) {
            eventType = com.vmware.vdi.events.enums.EventType.VLSI_URL_REDIRECTION_UPDATED;
            List<ChangeDescription> diffs = UTIL.diff(oldInfo, newInfo);
            for (ChangeDescription changeDescription : diffs) {
               Event event = eventLogger.create(eventType, context);

               event.put(EventAttribute.PROP_URL_REDIRECTION_DISPLAY_NAME, displayName);
               event.put(EventAttribute.PROP_URL_REDIRECTION_SCOPE, scope);
               eventLogger.addChangeInfo(event, ViewAPIEventLogger.ChangeType.MODIFY, changeDescription.getName(), changeDescription.getNewValue());
               eventLogger.send(event);
            }
         } else {
            // The failure event carries the old display name, or null if the lookup failed, and no
            // scope.
            Event event = eventLogger.create(eventType, context);
            event.put(EventAttribute.PROP_URL_REDIRECTION_DISPLAY_NAME, displayName);
            eventLogger.send(event);
         }
      }
   }

   /**
    * The record is found through get, so a missing id or a global record the caller cannot view
    * fails as entity-not-found and logs a failed delete.
    */
   public void delete(URLRedirectionId id) {
      String displayName = null;
      com.vmware.vdi.events.enums.EventType eventType = com.vmware.vdi.events
            .enums.EventType.VLSI_URL_REDIRECTION_DELETE_FAILED;
      String scope = null;

      try {
         URLRedirectionIdX idx = new URLRedirectionIdX(id);
         URLRedirectionInfo result = new URLRedirectionInfo();

         PermissionUtil.enforcePrivilege(context, AdminPrivilege
               .GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to delete URL Redirection setting");
         result = get(id);
         displayName = result.urlRedirectionData.displayName;
         DALPartialObject po;

         // Scope comes from get, which decides which store the record is fetched from again and
         // deleted in.
         if (result.urlRedirectionData.scope.equals("LOCAL")) {
            po = urlRedirectionLocalDataStore.get(idx.getInternalId());
            scope = "LOCAL";
         } else {
            FederationUtil.enforcePermission(context, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
            FederationUtil.enforcePodFederationInitialized();
            po = urlRedirectionGlobalDataStore.get(idx.getInternalId());
            scope = "GLOBAL";
         }
         po.delete();
         eventType = com.vmware.vdi.events.enums.EventType.VLSI_URL_REDIRECTION_DELETED;
      } finally {
         // Runs on success and failure alike; on failure the name and scope may still be null.
         Event event = eventLogger.create(eventType, context);
         event.put(EventAttribute.PROP_URL_REDIRECTION_DISPLAY_NAME, displayName);
         event.put(EventAttribute.PROP_URL_REDIRECTION_SCOPE, scope);
         eventLogger.send(event);
      }
   }

   /**
    * Returns local entries first, then global ones when federation is initialized.
    */
   public URLRedirectionInfo[] list() {
      List<URLRedirectionInfo> allObjects = new ArrayList<URLRedirectionInfo>();
      
      PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient privilege to read URL Redirection settings");
      
      // try-with-resources closes the paged result even if reading a record throws.
      try (final DALPagedResult result = urlRedirectionLocalDataStore.list()) {
         for (DALPartialObject po : result) {
            URLRedirectionInfo info = new URLRedirectionInfo();
            // The id is rebuilt from the stored object id, because reading the record does not
            // fill it in.
            URLRedirectionIdX idx = new URLRedirectionIdX(po.getObjectId());

            UTIL.read(info, URLRedirectionEntityDefinition.URL_REDIRECTION_ENTITY, po);
            info.id = idx;
            info.urlRedirectionData.scope = "LOCAL";
            allObjects.add(info);
         }
      }

      // With federation initialized, a caller without the federated view privilege gets a fault
      // instead of a local-only list.
      if (FederationUtil.isPodFederationInitialized()) {
         FederationUtil.enforcePermission(context, null, AdminPrivilege.FEDERATED_LDAP_VIEW);
        
         try (final DALPagedResult result = urlRedirectionGlobalDataStore.list()) {
            for (DALPartialObject po : result) {
               URLRedirectionInfo info = new URLRedirectionInfo();
               URLRedirectionIdX idx = new URLRedirectionIdX(po.getObjectId());

               UTIL.read(info, URLRedirectionEntityDefinition.URL_REDIRECTION_GLOBAL_ENTITY, po);
               info.id = idx;
               info.urlRedirectionData.scope = "GLOBAL";
               allObjects.add(info);
            }
         }
      }
      // An empty array is returned when neither store holds any settings.
      return allObjects.toArray(new URLRedirectionInfo[allObjects.size()]);
   }
}
