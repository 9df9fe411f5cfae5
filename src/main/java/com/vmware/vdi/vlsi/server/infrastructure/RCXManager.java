/*
 * Manages RCX client records and lists RCX servers in two data access layer object stores,
 * checking privileges before each operation. The constructor binds a server store and a client
 * store from the caller's DAL context. Register, update and unregister each require the global
 * configuration management privilege plus the cloud-managed check, then change the client store
 * and report audit events from a finally block. Register and unregister send one event whether
 * they succeed or fail; update sends one failure event, or one event per changed attribute.
 * listServers only reads, and returns only servers whose host is set.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectAlreadyExists;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.vlsi.binding.vdi.entity.RCXClientId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RCX;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.RCXCName;
import com.vmware.vdi.vlsi.server.ChangeDescription;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.RCXClientIdX;
import com.vmware.vdi.vlsi.server.entity.RCXServerIdX;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.RCXUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contains business logic and models the actions that will update
 * the backing store.
 */
public class RCXManager {
   private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();
   /**
    * Shared by every instance: CLIENT_UTIL validates, reads, writes, updates and diffs client
    * specs, and CLIENT_SPEC_CNAME supplies the attribute keys used in update maps.
    */
   private static final RCXUtil.RCXServerInfoUtil SERVER_UTIL = new RCXUtil.RCXServerInfoUtil();
   private static final RCXUtil.RCXClientSpecUtil CLIENT_UTIL = new RCXUtil.RCXClientSpecUtil();
   private static final RCXCName.RCXClientSpecCName CLIENT_SPEC_CNAME = new RCXCName.RCXClientSpecCName();

   /**
    * Carries the caller's privileges and the DAL context; both stores below are fixed at
    * construction and reused by every call on this instance.
    */
   private final ViewAPIContext context;
   private final DALObjectStore rcxServerDataStore;
   private final DALObjectStore rcxClientDataStore;

   /**
    * Constructor.
    */
   public RCXManager(final ViewAPIContext ctx) {
      this.context = ctx;
      this.rcxServerDataStore = RCXEntityDefinition.RCXServer.RCX_SERVER_ENTITY.getObjectStore(ctx.getDALContext());
      this.rcxClientDataStore = RCXEntityDefinition.RCXClient.RCX_CLIENT_ENTITY.getObjectStore(ctx.getDALContext());
   }

   /**
    * Method to add a new RCXClient in the VDI setup.
    *
    * @param spec
    *       new RCXClientSpec to be added
    * @return RCXClientId of the newly registered RCXClient
    */
   public RCXClientId registerClient(final RCX.RCXClientSpec spec) {
      // The client id is built from the spec's name, so the name also serves as the stored
      // object's key.
      RCXClientIdX idX = new RCXClientIdX(spec.getName());
      // Starts as the failure event and changes only after po.create returns, so a privilege,
      // validation or store failure all log a failed registration.
      EventType eventType = EventType.VLSI_RCX_CLIENT_REGISTER_FAILED;
      try {
         PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient privilege to register RCX client");
         PermissionUtil.enforceCloudManagedPrivileges(this.context, "Cannot register RCX client with name %s from on-premise interfaces",
               spec.getName());

         // Format validation runs first, then the name-uniqueness check; either one throws before
         // anything is written.
         CLIENT_UTIL.validate(spec);
         validateData(spec);

         DALObjectStore.DALPartialObject po = this.rcxClientDataStore.createPartialObject(idX.getInternalId());
         CLIENT_UTIL.write(spec, RCXEntityDefinition.RCXClient.RCX_CLIENT_ENTITY, po);

         // If an object with this internal id already exists, the store throws
         // ObjectAlreadyExists, and the catch below turns it into an entity-already-exists fault.
         po.create();
         eventType = EventType.VLSI_RCX_CLIENT_REGISTERED;

      } catch (ObjectAlreadyExists f) {
         throw FaultUtil.createEntityAlreadyExists(idX, "RCX client named %s already exists. ", new Object[] {spec.name});
      } finally {
         // Runs even when a fault is thrown, so the event (success or failure) is sent before the
         // exception leaves the method.
         Event event = eventLogger.create(eventType, this.context);
         event.put(EventAttribute.PROP_RCX_CLIENT_NAME, spec.name);
         eventLogger.send(event);
      }

      return idX;
   }

   /**
    * @param rcxClientId registered RCX client's Id
    * @return RCXClientSpec of the registered RCXClient
    */
   public RCX.RCXClientSpec get(final RCXClientId rcxClientId) {
      // Each call builds a fresh spec filled from the stored object; a missing client becomes an
      // entity-not-found fault.
      RCXClientIdX idx = new RCXClientIdX(rcxClientId);
      try {
         RCX.RCXClientSpec spec = new RCX.RCXClientSpec();
         PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_VIEW,
               "Insufficient privilege to retrieve RCX client object");
         PermissionUtil.enforceCloudManagedPrivileges(this.context,
               "Cannot retrieve RCX client with id %s from on-premise interfaces", idx.getId());

         DALObjectStore.DALPartialObject po = this.rcxClientDataStore.get(idx.getInternalId());
         CLIENT_UTIL.read(spec, RCXEntityDefinition.RCXClient.RCX_CLIENT_ENTITY, po);
         return spec;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idx,
               "Requested entity does not exist");
      }
   }

   /**
    * Used for validating uniqueness of an RCXClient
    * @param spec
    */
   public void validateData(final RCX.RCXClientSpec spec) {
      // Looks up stored clients by exact name; an empty result means the name is free and the
      // method returns normally. Only the first match is read, to put its id in the fault, and
      // try-with-resources closes the paged result on both paths.
      AttrFilter nameFilter = AttrFilter.Equals(RCXEntityDefinition.RCXClient.RCX_CLIENT_NAME, spec.getName());
      try (DALObjectStore.DALPagedResult results = this.rcxClientDataStore.filter(nameFilter)) {
         if (results.hasMore()) {
            List<DALObjectStore.DALPartialObject> page = results.next(1);
            DALObjectStore.DALPartialObject po = page.get(0);
            throw FaultUtil.createEntityAlreadyExistsWithErrorCode(
                  ErrorCodes.ERROR_CODES.RCX_CLIENT_ALREADY_EXISTS.name(),
                  new RCXClientIdX(po.getObjectId()), "RCX Client with the name %s already exists.", spec.getName());
         }
      }
   }

   /**
    * Updates RCX client
    * @param rcxClientId
    *       registered RCXClient's Id
    * @param updates
    *       Modifications to be applied
    */
   public void updateClient(final RCXClientId rcxClientId, final MapEntry[] updates) {
      EventType eventType = EventType.VLSI_RCX_CLIENT_UPDATE_FAILED;
      // success is set only after po.write, and the finally block uses it to choose between
      // per-change events and a single failure event.
      boolean success = false;
      String clientName = null;
      RCX.RCXClientSpec oldSpec = null;
      RCX.RCXClientSpec newSpec = null;

      try {
         RCXClientIdX idx = new RCXClientIdX(rcxClientId);
         PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient privilege to update RCX client properties");
         PermissionUtil.enforceCloudManagedPrivileges(this.context,
               "Cannot update RCX client with id %s from on-premise interfaces", idx.getId());

         // get is called twice to obtain two independent copies: newSpec is modified, while
         // oldSpec keeps the stored values for the diff. Each call checks the view privilege again
         // and throws not-found for an unknown id.
         oldSpec = get(idx);
         newSpec = get(idx);
         // The event name is the internal id, not the spec's name; if a check before this line
         // throws, clientName is still null in the failure event.
         clientName = idx.getInternalId();

         // Creates a partial object for the existing id so write overwrites the stored client's
         // attributes.
         DALObjectStore.DALPartialObject po = this.rcxClientDataStore.createPartialObject(idx.getInternalId());
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);

         // Convert thumbprints into CertificateThumbprint before calling CLIENT_UTIL.update
         processThumbprints(updateMap);

         CLIENT_UTIL.update(newSpec, updateMap);
         // This runs before write, so a request that includes the name key persists nothing and
         // logs a failure event.
         if (updateMap.containsKey(CLIENT_SPEC_CNAME.name.cname())) {
            throw FaultUtil.createInvalidArgument(CLIENT_SPEC_CNAME.name.cname(),
                  "Client name can not be modified.");
         }

         CLIENT_UTIL.write(newSpec, RCXEntityDefinition.RCXClient.RCX_CLIENT_ENTITY, po);

         po.write();
         success = true;
      } finally {
         // Each change is logged as a separate event
         if (success) {
            eventType = EventType.VLSI_RCX_CLIENT_UPDATED;
            // One event per changed attribute: an update that changes two attributes sends two
            // events, and one that changes nothing sends none.
            List<ChangeDescription> diffs = CLIENT_UTIL.diff(oldSpec, newSpec);
            for (ChangeDescription changeDescription : diffs) {
               Event event = eventLogger.create(eventType, this.context);
               event.put(EventAttribute.PROP_RCX_CLIENT_NAME, clientName);
               eventLogger.addChangeInfo(event, ViewAPIEventLogger.ChangeType.MODIFY, changeDescription.getName(),
                                         changeDescription.getNewValue());
               eventLogger.send(event);
            }

         } else {
            // Failed to update RCXClient.
            Event event = eventLogger.create(eventType, this.context);
            event.put(EventAttribute.PROP_RCX_CLIENT_NAME, clientName);
            eventLogger.send(event);
         }
      }
   }

   // Transform thumbprint list (List<Map<String, String>>) into array of CertificateThumbprint
   private void processThumbprints(final Map<String, Object> updateMap) {
      // The thumbprint value may already be an array, in which case it is left as is; otherwise it
      // is treated as a list of maps, and a value of any other type fails the cast.
      Object obj = updateMap.get(CLIENT_SPEC_CNAME.thumbprints.cname());
      if (obj instanceof Certificate.CertificateThumbprint[]) {
         // Already converted.
         return;
      }

      @SuppressWarnings("unchecked")
      List<Map<String, String>> list = (List<Map<String, String>>) obj;
      // A missing or empty list leaves the map unchanged, so CLIENT_UTIL.update receives no
      // thumbprint conversion.
      if (list == null || list.isEmpty()) {
         return;
      }

      int len = list.size();
      Certificate.CertificateThumbprint[] thumbprints = new Certificate.CertificateThumbprint[len];
      for (int i = 0; i < len; i++) {
         Map<String, String> tp = list.get(i);
         // Each map must use the keys sslCertThumbprint and sslCertThumbprintAlgorithm; a missing
         // key yields a null field in the thumbprint.
         thumbprints[i] = new Certificate.CertificateThumbprint(tp.get("sslCertThumbprint"),
                                                    tp.get("sslCertThumbprintAlgorithm"));
      }
      // Replaces the list with the array under the same key, e.g. a list of two maps becomes a
      // two-element array.
      updateMap.put(CLIENT_SPEC_CNAME.thumbprints.cname(), thumbprints);
   }

   /**
    * Deletes RCX client
    * @param id
    *       RCXClientId to be un-registered
    */
   public void unregisterClient(final RCXClientId id) {
      EventType eventType = EventType.VLSI_RCX_CLIENT_UNREGISTER_FAILED;
      RCXClientIdX idx = new RCXClientIdX(id);
      // Set before the try so that every event, including a not-found failure, names the client.
      String clientName = idx.getInternalId();
      try {
         PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient privilege to unregister RCX client");
         PermissionUtil.enforceCloudManagedPrivileges(this.context,
               "Cannot unregister RCX client with id %s from on-premise interfaces", idx.getId());
         // get throws ObjectNotFound for an unknown id, which the catch turns into a not-found
         // fault before anything is deleted.
         DALObjectStore.DALPartialObject po = this.rcxClientDataStore.get(idx.getInternalId());
         po.delete();

         eventType = EventType.VLSI_RCX_CLIENT_UNREGISTERED;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idx,
         "Requested entity does not exist");
      } finally {
         Event event = eventLogger.create(eventType, this.context);
         event.put(EventAttribute.PROP_RCX_CLIENT_NAME, clientName);
         eventLogger.send(event);
      }
   }

   /**
    * Lists the RCX servers that have a host set.
    * @return array of RCXServerInfo objects, or null if there are none
    */
   public RCX.RCXServerInfo[] listServers() {
      // Only the view privilege is checked here; unlike the client methods, there is no
      // cloud-managed check.
      PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_VIEW,
            "Insufficient privilege to list RCX servers");
      List<RCX.RCXServerInfo> allObjects = new ArrayList<>();
      for (DALObjectStore.DALPartialObject po : this.rcxServerDataStore.list()) {
         // Skip servers whose host is not populated
         if (po.get(RCXEntityDefinition.RCXServer.RCX_SERVER_HOST) !=  null) {
            RCX.RCXServerInfo rcxServerInfo = new RCX.RCXServerInfo();
            RCXServerIdX id = new RCXServerIdX(po.getObjectId());
            SERVER_UTIL.read(rcxServerInfo, RCXEntityDefinition.RCXServer.RCX_SERVER_ENTITY, po);
            // The id comes from the store object's id rather than from the stored attributes.
            rcxServerInfo.id = id;
            allObjects.add(rcxServerInfo);
         }
      }
      // With no matching servers this returns null, not an empty array, so callers must handle
      // null.
      return allObjects.size() == 0 ? null : allObjects.toArray(new RCX.RCXServerInfo[allObjects.size()]);
   }
}
