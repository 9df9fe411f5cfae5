/*
 * Serves View API operations on RDS servers: reading the full, summary and state views, updating
 * settings, deleting, registering, recovering instant-clone servers and counting host states
 * across multi-session pools. Each instance is bound to one ViewAPIContext. From that context it
 * opens three stores: a combined object store for reads, a summary-view store, and an LDAP store
 * that receives the updates and deletes. Delete, update and register enforce a privilege first,
 * then act, and send a success or failure event from a finally block, so an event is logged
 * whether or not the call throws. Bulk recovery validates every requested server before touching
 * any VM, then logs one event per requested id.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.IVMControlProvider;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.ldapcontextpool.CommonConfigCache;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.ChangeDescription;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.users.AccessGroupManager;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.resources.RDSServerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RDSServerManager
{
   /**
    * Converters between stored partial objects and API structures. They are held statically and
    * shared by every manager instance; util handles read, update, write and diff for
    * RDSServerInfo.
    */
   private static final RDSServerUtil.RDSServerInfoUtil util = new RDSServerUtil.RDSServerInfoUtil();
   private static final RDSServerUtil.RDSServerSummaryViewUtil summaryViewUtil = new RDSServerUtil.RDSServerSummaryViewUtil();
   private static final RDSServerUtil.RDSServerStateViewUtil STATE_VIEW_UTIL = new RDSServerUtil.RDSServerStateViewUtil();
   private static final RDSServerUtil.RegisterSpecUtil REGISTER_UTIL = new RDSServerUtil.RegisterSpecUtil();
   
   private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();

   /**
    * Receives the delete and the attribute writes. Reads go through combinedObjectStore, which is
    * opened from a different entity definition.
    */
   private final DALObjectStore ldapObjectStore;
   private final DALObjectStore combinedObjectStore;
   /**
    * Backs getSummaryView only.
    */
   private final DALObjectStore combinedSummaryViewObjectStore;
   /**
    * Instance helper, used in this class only for the farm lookup in delete; the other helper
    * calls are static.
    */
   private final RDSServerManagerUtil rdsServerManagerUtil;
   private final ViewAPIContext context;
   /**
    * Used by the bulk path to read each server's farm type and to delete VMs from disk.
    */
   private FarmRetrievalManager farmRetrievalManager;
   private FarmDeletionManager farmDeletionManager;
   
   /**
    * Opens all three stores against the context's DAL context at construction, so a manager stays
    * tied to the caller's context for its lifetime.
    */
   public RDSServerManager(ViewAPIContext ctx)
   {
      context = ctx;
      ldapObjectStore = RDSServerInfoEntityDefinition.LDAP_RDSSERVER_INFO_ENTITY.getObjectStore(context.getDALContext());
      combinedObjectStore = RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY.getObjectStore(context.getDALContext());
      combinedSummaryViewObjectStore = RDSServerSummaryViewEntityDefinition.RDSSERVER_SUMMARY_DATA_ENTITY.getObjectStore(context.getDALContext());
      rdsServerManagerUtil = new RDSServerManagerUtil(context);
      farmRetrievalManager = new FarmRetrievalManager(context);
      farmDeletionManager = new FarmDeletionManager(context);
   }

   /**
    * Removes an RDS server record, but only one that is not assigned to any farm.
    */
   public void delete(RDSServerId rdsServerId)
   {
      RDSServerIdX idx = new RDSServerIdX(rdsServerId);
      // displayName starts as the external id so that a failure event raised before the record is
      // read still carries a name. It is replaced by the stored name once the lookup succeeds.
      String displayName = idx.getId();
      boolean success = false;
      try {
         // Validate privilege at global scope. Note that this step
         // verifies that the user has a role with the given privilege
         // and enforces that the role is applied to this RDS Server.
         PermissionUtil.enforcePrivilege(context, rdsServerId, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to delete RDSServer");
         
         DALObjectStore.DALPartialObject po;
         // Lookup and validation share one try so that a missing object becomes an
         // entity-not-found fault. Other exceptions from validate are not caught here.
         try {
            po = combinedObjectStore.get(idx.getInternalId());
            RDSServerManagerUtil.validate(rdsServerId, po);
         } catch(final ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(rdsServerId, "Requested entity does not exist");
         }
         displayName = po.get(RDSServerInfoEntityDefinition.RDSSERVER_NAME);

         // Check if RDSServer is part of a farm
         FarmIdX farmIdX = rdsServerManagerUtil.getFarmId(idx);
         // A server still assigned to a farm is refused with an entity-in-use fault naming both
         // internal ids, and nothing is deleted.
         if (farmIdX != null) {
            throw FaultUtil.createEntityInUse(idx, farmIdX, "RDSServer deletion failed. RDSServer %s is assigned to Farm %s", idx.getInternalId(), farmIdX.getInternalId());
         }
         
         ldapObjectStore.delete(idx.getInternalId());
         // success is set only on reaching this line. Any earlier throw leaves it false, so the
         // finally block logs a delete-failed event and the exception still propagates to the
         // caller.
         success = true;
      } finally {
         // Runs on both paths. The event carries the external id, the internal id and whichever
         // display name was known at that moment.
         Event event = null;
         if (success) {
            event = eventLogger.create(EventType.VLSI_RDSSERVER_DELETED, context);
         } else {
            event = eventLogger.create(EventType.VLSI_RDSSERVER_DELETE_FAILED, context);
         }
         event.put(EventAttribute.PROP_VIEW_API_RDSSERVER_ID, idx.getId());
         event.put(EventAttribute.PROP_RDSSERVER_ID, idx.getInternalId());
         event.put(EventAttribute.PROP_RDSSERVER_DISPLAY_NAME, displayName);
         eventLogger.send(event);
      }
   }
   
   /**
    * Builds the full RDSServerInfo for one server after the read-access rules in
    * validatePrivilegesAndGetPO have passed.
    */
   public RDSServer.RDSServerInfo get(RDSServerId rdsServerId)
   {
      final RDSServerIdX idx = new RDSServerIdX(rdsServerId);
      DALObjectStore.DALPartialObject po = validatePrivilegesAndGetPO(idx, combinedObjectStore);
      RDSServerManagerUtil.validate(rdsServerId, po);
      
      final RDSServer.RDSServerInfo result = new RDSServer.RDSServerInfo();
      result.id = idx;
      
      // Generic fields are copied first. The steps below then fill or replace the sub-structures
      // that this mapping does not produce.
      util.read(result, RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY, po);

      // When the AAU feature is disabled, any upgrade info that was read is replaced by an empty
      // AgentUpgradeInfo.
      if (!CommonConfigCache.getInstance().isAAUFeatureEnabled()) {
         result.agentData.agentUpgradeInfo = new RDSServer.AgentUpgradeInfo();
      }

      RDSServerManagerUtil.populateRDSServerSettings(result.settings, po);
      
      RDSServerManagerUtil.populateOSVersion(result.agentData, po);
      
      // The image management stream and tag ids come straight from the stored object and are
      // resolved by the helper call below.
      ImageManagementStreamId streamId = po.get(RDSServerInfoEntityDefinition.IMAGE_MANAGEMENT_STREAM_ID);
      ImageManagementTagId tagId = po.get(RDSServerInfoEntityDefinition.IMAGE_MANAGEMENT_TAG_ID);
      RDSServerManagerUtil.populateImageManagementData(context, streamId, tagId, result, false);

      RDSServerManagerUtil.populateMaintenanceData(context, result);
      
      // The desktop id is derived from the farm, so a server without a farm keeps base.desktop as
      // read.
      if (result.base.farm != null) {
         FarmIdX farmIdX = new FarmIdX(result.base.farm);
         result.base.desktop = FarmManager.getAssociatedRDSDesktopId(context.getDALContext(), farmIdX);
      }
      
      return result;
   }
   
   /**
    * Builds the summary view from the summary-data store, applying the same read-access rules as
    * get.
    */
   public RDSServer.RDSServerSummaryView getSummaryView(RDSServerId rdsServerId) 
   {
      final RDSServerIdX idx = new RDSServerIdX(rdsServerId);
      DALObjectStore.DALPartialObject po = validatePrivilegesAndGetPO(idx, combinedSummaryViewObjectStore);
      RDSServerManagerUtil.validate(rdsServerId, po);
      
      final RDSServer.RDSServerSummaryView summaryView = new RDSServer.RDSServerSummaryView();
      summaryView.id = idx;

      summaryViewUtil.read(summaryView, RDSServerSummaryViewEntityDefinition.RDSSERVER_SUMMARY_DATA_ENTITY, po);
      
      RDSServerManagerUtil.populateRDSServerSettings(summaryView.settings, po);
      
      RDSServerManagerUtil.populateOSVersion(summaryView.agentData, po);
      
      RDSServerManagerUtil.populateNetworkLabelData(summaryView, po);
      
      // summaryData is created when the mapping left it null, because the farm names and the farm
      // type below are written into it.
      if (summaryView.summaryData == null) {
         summaryView.summaryData = new RDSServer.RDSServerSummaryData();
      }
      
      // Get farm summary
      if (summaryView.base.farm != null) {
         final FarmIdX farmIdX = new FarmIdX(summaryView.base.farm);
         // A single query supplies the desktop id, the farm name and the desktop name for the
         // server's farm.
         final RDSServerQueryUtil.SummaryInfo summaryInfo = RDSServerQueryUtil.getSummaryInfo(context.getDALContext(), farmIdX);
         summaryView.base.desktop = summaryInfo.desktopId;
         summaryView.summaryData.farmName = summaryInfo.farmName;
         summaryView.summaryData.desktopName = summaryInfo.desktopName;
      }
      
      // The farm type comes from two lookups by server id, not from the stored object. No farm
      // gives NONE, an automated farm gives AUTOMATED, and any other farm gives MANUAL.
      String farmType = "NONE";
      if (RDSServerManagerUtil.isRDSServerPartOfFarm(rdsServerId)) {
         if (RDSServerManagerUtil.isRDSServerPartOfAutomatedFarm(rdsServerId)) {
            farmType = "AUTOMATED";
         } else {
            farmType = "MANUAL";
         }
      }
      summaryView.getSummaryData().setFarmType(farmType);
      
      return summaryView;
   }
   
   /**
    * Static, so a caller holding a state-view partial object can convert it without a manager
    * instance. The id is taken from the object itself, and no privilege is checked here.
    */
   public static RDSServer.RDSServerStateView populateStateView(DALObjectStore.DALPartialObject po)
   {
      final RDSServer.RDSServerStateView stateView = new RDSServer.RDSServerStateView();
      stateView.setId(new RDSServerIdX(po.getObjectId()));
      STATE_VIEW_UTIL.read(stateView, RDSServerStateViewEntityDefinition.RDSSERVER_STATE_VIEW_ENTITY,po);
      return stateView;
   }
   
   /**
    * Loads an object from the given store and returns it only when the caller may read it. That
    * means either holding GLOBAL_CONFIG_VIEW, or the server belonging to a farm and the caller
    * holding DESKTOP_VIEW or POOL_VIEW on it.
    */
   private DALObjectStore.DALPartialObject validatePrivilegesAndGetPO(final RDSServerIdX rdsServerId, final DALObjectStore objectStore)
   {
      // The global privilege is checked before the lookup because the fault raised for a missing
      // object depends on it.
      boolean hasGlobalConfigViewPrivileges = PermissionUtil.checkPrivilege(context, AdminPrivilege.GLOBAL_CONFIG_VIEW);
      DALObjectStore.DALPartialObject po;
      try {
         po = objectStore.get(rdsServerId.getInternalId());
      } catch(final ObjectNotFound e) {
         // Without GLOBAL_CONFIG_VIEW, a missing id raises the same insufficient-permission fault
         // as a denied read. Such callers therefore get no signal about whether the server exists.
         if (hasGlobalConfigViewPrivileges) {
            throw FaultUtil.createEntityNotFound(rdsServerId, "Requested entity does not exist");
         }
         else {
            throw FaultUtil.createInsufficientPermission(context, rdsServerId, AdminPrivilege.GLOBAL_CONFIG_VIEW, null, "Insufficient privilege to read RDSServer");
         }
      }
      // if global privilege does not exist then the caller should have at-least on of POOL_VIEW or DESKTOP_VIEW privilege 
      // on the access group(s) that the RDS server is part of.
      if (!hasGlobalConfigViewPrivileges) {

         // if the RDS server is not part of farm then ensure that the caller has GLOBAL_CONFIG_VIEW privilege.
         String farmDN = po.get(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN);
         // A null or empty farm DN counts as no farm, which leaves only the global privilege as a
         // way in.
         if(StringUtils.isEmpty(farmDN)) {
            throw FaultUtil.createInsufficientPermission(context, rdsServerId, AdminPrivilege.GLOBAL_CONFIG_VIEW, null, "Insufficient privilege to read RDSServer");
         }
         PermissionUtil.enforceAtLeastOneEntityPrivilege(context, rdsServerId, 
               Arrays.asList(AdminPrivilege.DESKTOP_VIEW, AdminPrivilege.POOL_VIEW), "Insufficient privilege to read RDSServer");
      }
      return po;
   }

   /**
    * Applies name/value updates to one server, writes the resulting attributes to the LDAP store
    * and logs one event per changed field.
    */
   public void update(RDSServerId rdsServerId, MapEntry[] updates)
   {
      RDSServerIdX idx = new RDSServerIdX(rdsServerId);
      String displayName = idx.getId();
      // Both infos start empty and are filled only once the stored object has been read.
      RDSServer.RDSServerInfo newInfo = new RDSServer.RDSServerInfo();
      RDSServer.RDSServerInfo oldInfo = new RDSServer.RDSServerInfo();
      boolean success = false;

      try {
         final Map<String,Object> updateMap = Util.mapEntryArrayToMap(updates);
         // The relaxed folder-level check applies only when the server is in a farm and the update
         // map contains the enabled key. The test looks only at whether that key is present, so
         // other keys sent with it pass the same check. Every other case enforces
         // GLOBAL_CONFIG_MANAGEMENT on the server.
         if (!RDSServerManagerUtil.isRDSServerPartOfFarm(rdsServerId) || !updateMap.containsKey(RDSServerInfoEntityDefinition.RDSSERVER_ENABLED.getName())) {
         // Validate privilege at global scope. Note that this step
         // verifies that the user has a role with the given privilege
         // and enforces that the role is applied to this RDS Server.
         PermissionUtil.enforcePrivilege(context, rdsServerId, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to update RDSServer");
         }
         else {
            // updating or enabling or disabling a rds server that is part of a pool is allowed if Global Config MANAGEMENT, DESKTOP(pool)-MANAGEMENT privilege has been granted on any folder.
            PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(context, rdsServerId, 
                  Arrays.asList(AdminPrivilege.DESKTOP_MANAGEMENT, AdminPrivilege.POOL_MANAGEMENT,AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT), "Insufficient privilege to update RDSServer");
         }
   
         oldInfo.id = idx;
         newInfo.id = idx;
         
         final DALObjectStore.DALPartialObject preUpdatePo;
         try {
            preUpdatePo = combinedObjectStore.get(idx.getInternalId());
            RDSServerManagerUtil.validate(rdsServerId, preUpdatePo);
         } catch(final ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(idx, "Requested entity does not exist");
         }
         // From here on, failure events use the stored name instead of the external id.
         displayName = preUpdatePo.get(RDSServerInfoEntityDefinition.RDSSERVER_NAME);
   
         // oldInfo and newInfo are both filled from the same pre-update object, and only newInfo
         // then receives the update map. As a result, the diff in the finally block reports
         // exactly the fields that the update changed.
         util.read(oldInfo, RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY, preUpdatePo);

         RDSServerManagerUtil.populateRDSServerSettings(oldInfo.settings, preUpdatePo);

         util.read(newInfo, RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY, preUpdatePo);

         RDSServerManagerUtil.populateRDSServerSettings(newInfo.settings, preUpdatePo);

         util.update(newInfo, updateMap);
         
         // A fresh partial object on the LDAP store carries only the attributes set into it.
         // Nothing reaches storage until po.write().
         final DALObjectStore.DALPartialObject po = ldapObjectStore.createPartialObject(idx.getInternalId());
         // The maximum-sessions attribute is set first. The generic write that follows uses the
         // update entity definition rather than the read definition.
         updateMaxSessionsInfo(newInfo, po);
         util.write(newInfo, RDSServerInfoEntityDefinition.LDAP_RDSSERVER_UPDATE_ENTITY, po);

         po.write();
         success = true;
      } finally {
         if (success) {
            // A successful update with no differences sends no event. Each changed field gets its
            // own VLSI_RDSSERVER_UPDATED event carrying its new value.
            final List<ChangeDescription> diffs = util.diff(oldInfo, newInfo);
            for (final ChangeDescription changeDescription : diffs) {
               final Event event = eventLogger.create(EventType.VLSI_RDSSERVER_UPDATED, context);
               event.put(EventAttribute.PROP_VIEW_API_RDSSERVER_ID, idx.getId());
               event.put(EventAttribute.PROP_RDSSERVER_ID, idx.getInternalId());
               event.put(EventAttribute.PROP_RDSSERVER_DISPLAY_NAME, displayName);
               eventLogger.addChangeInfo(event, ViewAPIEventLogger.ChangeType.MODIFY, changeDescription.getName(), changeDescription.getNewValue());
               eventLogger.send(event);
            }
         } else {
            // A failed update sends a single event without change details.
            final Event event = eventLogger.create(EventType.VLSI_RDSSERVER_UPDATE_FAILED, context);
            event.put(EventAttribute.PROP_VIEW_API_RDSSERVER_ID, idx.getId());
            event.put(EventAttribute.PROP_RDSSERVER_ID, idx.getInternalId());
            event.put(EventAttribute.PROP_RDSSERVER_DISPLAY_NAME, displayName);
            eventLogger.send(event);
         }
      }
   }

   /**
    * Maps the session-limit type onto the stored maximum. UNCONFIGURED clears it, UNLIMITED stores
    * Integer.MAX_VALUE (2147483647) and LIMITED stores maxSessionsSetByAdmin. Any other type sets
    * nothing, leaving the attribute out of the partial object.
    */
   private void updateMaxSessionsInfo(RDSServer.RDSServerInfo newInfo, DALObjectStore.DALPartialObject po) {
      switch(newInfo.settings.sessionSettings.maxSessionsType) {
      case "UNCONFIGURED":
         po.set(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_LDAP, null);
         break;
      case "UNLIMITED":
         po.set(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_LDAP, Integer.MAX_VALUE);
         break;
      case "LIMITED":
         po.set(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_LDAP, newInfo.settings.sessionSettings.maxSessionsSetByAdmin);
         break;
      }
   }

   /**
    * Registers a new RDS server by DNS name and returns its id together with a pairing token.
    */
   public RDSServer.RegisterResult register(final RDSServer.RegisterSpec spec)
   {
      // eventType starts as the failure type and changes only after registration returns. Any
      // earlier throw therefore logs a registration-failed event from the finally block.
      EventType eventType = EventType.VLSI_RDSSERVER_REGISTRATION_FAILED;
      RDSServerIdX resultId = null;
      try {
         PermissionUtil.enforcePrivilege(context,
                  AdminPrivilege.GLOBAL_DESKTOP_REGISTER,
                  "Insufficient permission to register an RDS server.");

         // The spec is validated only after the privilege check, so an unprivileged caller is
         // refused before the spec is inspected.
         REGISTER_UTIL.validate(spec);

         final RegistrationUtil registrationUtil = new RegistrationUtil(context);
         final RegistrationUtil.RegistrationResult result = registrationUtil.registerRDSServer(spec.dnsName,
                                                                              spec.operatingSystem,
                                                                              spec.farm,
                                                                              spec.source);
         // The new server's id is built from the machine CN returned by registration.
         resultId = new RDSServerIdX(result.machineCN);
         eventType = EventType.VLSI_RDSSERVER_REGISTERED;
         return new RDSServer.RegisterResult(resultId, result.pairingToken);
      } finally {
         Event event = eventLogger.create(eventType, context);
         event.put(EventAttribute.PROP_RDSSERVER_DISPLAY_NAME, spec.dnsName);
         // Ids are known only after success, so a failure event carries just the DNS name.
         if (resultId != null) {
            event.put(EventAttribute.PROP_VIEW_API_RDSSERVER_ID, resultId.getId());
            event.put(EventAttribute.PROP_RDSSERVER_ID, resultId.getInternalId());
         }
         eventLogger.send(event);
      }
   }

   /**
    * Recovers one server through the same bulk path as recoverMachines, wrapping the id in a
    * one-element array.
    */
   public void recover(RDSServerId id) throws Exception {
      deleteRDSServerVM(new RDSServerId[] { id }, getDeleteSpecForRecoverMachine(), true);
   }

   public void recoverMachines(RDSServerId[] ids) throws Exception {
      deleteRDSServerVM(ids, getDeleteSpecForRecoverMachine(), true);
   }

   /**
    * Builds a spec that deletes from disk without archiving the persistent disk and with no
    * archive path.
    */
   private Machine.DeleteSpec getDeleteSpecForRecoverMachine() {
      Machine.DeleteSpec spec = new Machine.DeleteSpec();
      spec.deleteFromDisk = true;
      spec.archivePersistentDisk = false;
      spec.archiveDatastorePath = null;
      return spec;
   }

   /**
    * Runs a bulk operation over ids in two phases. The first validates and loads every server; the
    * second acts on each one and records the result in opTracker. With isRecover set, every server
    * must belong to an automated instant-clone-engine farm and its VM is resynced; otherwise its
    * VM is deleted from disk.
    */
   private void deleteRDSServerVM(RDSServerId[] ids, Machine.DeleteSpec spec, boolean isRecover) throws Exception {
      final BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(ids.length);
      // totalFailure stays true until the try completes. The event loops use it to decide whether
      // any per-id result may count as success.
      boolean totalFailure = true;
      final Map<String, String> idToDisplayNameMap = new HashMap<String, String>();
      try {
         // Servers that fail validation are left out of the map. They already hold an exception in
         // opTracker and an (unknown) display name.
         LinkedHashMap<RDSServerIdX, DALObjectStore.DALPartialObject> rdsServerIdsToPOMap = validateAndPopulateServerPOMap(ids,
               opTracker, idToDisplayNameMap);

         // recover operation is allowed only for RDS Servers belonging to instant clone engine farms
         for (DALObjectStore.DALPartialObject po : rdsServerIdsToPOMap.values()) {
            FarmIdX farmIdX = new FarmIdX(po.get(RDSServerInfoEntityDefinition.RDSSERVER_FARM_ID));
            Farm.FarmInfo farmInfo = farmRetrievalManager.get(farmIdX);
            // This check covers every loaded server before any VM is touched. A single server in a
            // manual or non-instant-clone farm therefore aborts the whole batch with an
            // invalid-request fault.
            if (isRecover
                  && (!"AUTOMATED".equals(farmInfo.getType()) || !"INSTANT_CLONE_ENGINE"
                  .equals(farmInfo.getAutomatedFarmData().getProvisioningType()))) {
               throw FaultUtil.createInvalidRequest("Recover operation can be applied only to RDS Servers belonging to Instant Clone Farms");
            }
         }

         for (Map.Entry<RDSServerIdX, DALObjectStore.DALPartialObject> entry : rdsServerIdsToPOMap.entrySet()) {
            RDSServerIdX idx = entry.getKey();
            DALObjectStore.DALPartialObject po = entry.getValue();
            try {
               // Per-server faults, including an outstanding session, are caught below and
               // recorded, so the remaining servers are still processed.
               checkForSessionsInProgress(po);
               String removedServerDN = LocalLDAPObjectStoreFactories.MACHINE.getDN(idx.getInternalId());
               if (isRecover) {
                  final IVMControlProvider vmController = DesktopTracker.getDefaultControlProvider();
                  // A missing default control provider raises an unexpected fault, which is
                  // recorded for this server only.
                  if (vmController == null) {
                     throw FaultUtil.createUnexpectedFault("Connection server has not started properly.");
                  }
                  vmController.resyncVm(removedServerDN, true);
               } else {
                  farmDeletionManager.deleteVMFromDisk(removedServerDN);
               }
               opTracker.addSuccess();
            } catch (Exception ex) {
               opTracker.addException(ex);
            }
         }
      } catch (Throwable e) {
         int i = 0;
         for (RDSServerId id : ids) {
            // totalFailure is still true here, so the short-circuit never calls isSuccessAt and i
            // never advances. Every id is logged as a recovery failure, and the original throwable
            // is rethrown after the loop.
            final boolean success = !totalFailure && opTracker.isSuccessAt(i++);
            final String displayName = idToDisplayNameMap.get(id.getId());
            final EventType eventType = success ? EventType.VLSI_RDSSERVER_RECOVERY_REQUESTED
                  : EventType.VLSI_RDSSERVER_RECOVERY_REQUEST_FAILED;
            final Event event = eventLogger.create(eventType, context);
            event.put(EventAttribute.PROP_VIEW_API_RDSSERVER_ID, ViewAPIEventLogger.getId(id));
            event.put(EventAttribute.PROP_RDSSERVER_ID, ViewAPIEventLogger.getInternalId(new RDSServerIdX(id)));
            event.put(EventAttribute.PROP_RDSSERVER_DISPLAY_NAME, displayName);
            eventLogger.send(event);
         }
         throw e;
      }

      // On normal completion, each id's event type comes from opTracker.isSuccessAt at that id's
      // position, with i advancing 0, 1, 2 in input order.
      totalFailure = false;
      int i = 0;
      for (RDSServerId id : ids) {
         boolean success = (!totalFailure && opTracker.isSuccessAt(i++));
         // Display names come from the validation pass. Ids that failed there are logged as
         // (unknown).
         String displayName = idToDisplayNameMap.get(id.getId());
         final EventType eventType = success ? EventType.VLSI_RDSSERVER_RECOVERY_REQUESTED
               : EventType.VLSI_RDSSERVER_RECOVERY_REQUEST_FAILED;
         Event event = eventLogger.create(eventType, context);
         event.put(EventAttribute.PROP_VIEW_API_RDSSERVER_ID, ViewAPIEventLogger.getId(id));
         event.put(EventAttribute.PROP_RDSSERVER_ID, ViewAPIEventLogger.getInternalId(new RDSServerIdX(id)));
         event.put(EventAttribute.PROP_RDSSERVER_DISPLAY_NAME, displayName);
         eventLogger.send(event);
      }
   }

   /**
    * Loads and validates each requested server, keeping input order in the LinkedHashMap so that
    * later passes visit servers in request order. A failure on one id does not stop the others.
    */
   private LinkedHashMap<RDSServerIdX, DALObjectStore.DALPartialObject> validateAndPopulateServerPOMap(RDSServerId[] ids,
         final BulkOperationTracker<Void> opTracker, final Map<String, String> idToDisplayNameMap) {
      LinkedHashMap<RDSServerIdX, DALObjectStore.DALPartialObject> serverIdsToPOMap = new LinkedHashMap<>();

      for (RDSServerId id : ids) {
         try {
            final RDSServerIdX idx = new RDSServerIdX(id);

            // Requires at least one management privilege on any folder
            PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(context, id,
                  Arrays.asList(AdminPrivilege.DESKTOP_MANAGEMENT, AdminPrivilege.POOL_MANAGEMENT,
                        AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT), "Insufficient privilege to delete RDS Server");

            final DALObjectStore.DALPartialObject po;
            try {
               // A missing object becomes an entity-not-found fault. The per-id handler below
               // catches it like any other failure.
               po = combinedObjectStore.get(idx.getInternalId());
               RDSServerManagerUtil.validate(id, po);
            } catch (final ObjectNotFound e) {
               throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
            }
            serverIdsToPOMap.put(idx, po);
            idToDisplayNameMap.put(id.getId(), po.get(RDSServerInfoEntityDefinition.RDSSERVER_NAME));

            // A valid server is marked with skip rather than success. Its outcome is recorded by
            // the caller's action loop.
            opTracker.skip();
         } catch (Exception ex) {
            // A failed id still gets a display name so that the event loop has something to log
            // for it.
            idToDisplayNameMap.put(id.getId(), "(unknown)");
            opTracker.addException(ex);
         }
      }
      // Reset runs after every id has been examined and before the caller's action loop records
      // results.
      opTracker.reset();
      return serverIdsToPOMap;
   }

   private void checkForSessionsInProgress(DALObjectStore.DALPartialObject po) {
      // A stored session count of 1 or more yields an invalid-state fault, which the caller's
      // per-server catch records.
      long sessionCount = po.get(RDSServerInfoEntityDefinition.RDSSERVER_SESSIONCOUNT);
      if (sessionCount != 0) {
         throw FaultUtil.createInvalidState("RDS Server cannot be deleted as there is an outstanding session");
      }
   }

   /**
    * Counts the states of RDS hosts in multi-session pools the caller may view.
    */
   public RDSServer.RDSServerStateCount getRDSHostsStateCounts() {
      // Only folders where the caller holds POOL_VIEW decide which pools are counted.
      final Set<String> folderDns = AccessGroupManager.getPermittedFolderDNs(context, Collections.singletonList(AdminPrivilege.POOL_VIEW));

      // Counts accumulate into one object across all permitted pools.
      final RDSServer.RDSServerStateCount rdsServerStateCount = createRDSServerStateCount();
      final Collection<PoolInformation> allPools = DesktopTracker.getInstance().getAllPools();

      for (final PoolInformation poolInfo : allPools) {
         // Only pools that support multiple sessions and whose admin folder is among the permitted
         // folders contribute.
         if (poolInfo.getPoolType().areMultipleSessionsSupported() &&
              MachineUtil.isUserIsHavingAccessGroupPrivilege(poolInfo.getAdminFolderDN(), folderDns)) {
            for (final MachineInformation machineInfo : poolInfo.getAllMachines()) {
               // wrapping call to populateRdsServerStateCounts to check farm information
               if (machineInfo.getPoolInformation() != null) {
                  populateRdsServerStateCounts(rdsServerStateCount, machineInfo);
               }
            }
         }
      }
      return rdsServerStateCount;
   }

   /**
    * Creates the three nested count objects so the increment methods can write into them.
    * blockedAgentVersion and waitForHybridDomainJoin are set to 0 explicitly.
    */
   private RDSServer.RDSServerStateCount createRDSServerStateCount() {
      final RDSServer.RDSServerStateCount rdsServerStateCount = new RDSServer.RDSServerStateCount();
      rdsServerStateCount.problemCount = new RDSServer.ProblemCount();
      rdsServerStateCount.preparedCount = new RDSServer.PreparedCount();
      rdsServerStateCount.underConstructionCount = new RDSServer.UnderConstructionCount();
      rdsServerStateCount.problemCount.blockedAgentVersion = 0;
      rdsServerStateCount.underConstructionCount.waitForHybridDomainJoin = 0;
      return rdsServerStateCount;
   }

   /**
    * Classifies a host state as a problem, under-construction or prepared state, checking the sets
    * in that order. A state in more than one set counts only in the first, and a state in none of
    * them is not counted.
    */
   public void populateRdsServerStateCounts(RDSServer.RDSServerStateCount stateCount, MachineInformation machineInfo) {
      String state = MachineUtil.getRDSHostState(machineInfo);
      if (MachineUtil.problemVMStates.contains(state)) {
         problemCount(stateCount.problemCount, state);
      } else if (MachineUtil.underConstructionVMStates.contains(state)) {
         underConstructionCount(stateCount.underConstructionCount, state);

      } else if (MachineUtil.preparedForUseVMStates.contains(state)) {
         preparedCount(stateCount.preparedCount, state);
      }
   }

   /**
    * Increments the counter for one problem state. A state in the problem set that has no case
    * here changes nothing.
    */
   private void problemCount(RDSServer.ProblemCount problemCount, String state) {
      switch (state) {
      case "AGENT_ERR_DISABLED":
         problemCount.agentDisabled++;
         break;
      case "AGENT_UNREACHABLE":
         problemCount.agentUnreachable++;
         break;
      case "AGENT_ERR_INVALID_IP":
         problemCount.invalidIp++;
         break;
      case "AGENT_ERR_NEED_REBOOT":
         problemCount.needReboot++;
         break;
      case "AGENT_ERR_PROTOCOL_FAILURE":
         problemCount.protocolFailure++;
         break;
      case "AGENT_ERR_DOMAIN_FAILURE":
         problemCount.domainFailure++;
         break;
      case "AGENT_CONFIG_ERROR":
         problemCount.configError++;
         break;
      case "PROVISIONING_ERROR":
         problemCount.provisioningError++;
         break;
      case "ERROR":
         problemCount.error++;
         break;
      case "UNKNOWN":
         problemCount.unknown++;
         break;
      case "ALREADY_USED":
         problemCount.alreadyUsed++;
         break;
      case "BLOCKED_AGENT_VERSION":
         problemCount.blockedAgentVersion++;
         break;
      }
   }

   /**
    * Increments the counter for one under-construction state. Drain-mode, maintenance and disabled
    * states are counted here rather than as problems.
    */
   private void underConstructionCount(RDSServer.UnderConstructionCount underConstructionCount, String state) {
      switch (state) {
      case "PROVISIONING":
         underConstructionCount.provisioning++;
         break;
      case "CUSTOMIZING":
         underConstructionCount.customizing++;
         break;
      case "AGENT_ERR_WAIT_FOR_HYBRID_JOIN":
         underConstructionCount.waitForHybridDomainJoin++;
         break;
      case "MAINTENANCE":
         underConstructionCount.maintenance++;
         break;
      case "DELETING":
         underConstructionCount.deleting++;
         break;
      case "AGENT_DRAIN_MODE":
         underConstructionCount.drainModeEnabled++;
         break;
      case "AGENT_DRAIN_UNTIL_RESTART":
         underConstructionCount.drainModeRestart++;
         break;
      case "DISABLED":
         underConstructionCount.disabled++;
         break;
      case "DISABLE_IN_PROGRESS":
         underConstructionCount.disableProgress++;
         break;
      case "WAIT_FOR_AGENT":
         underConstructionCount.waitForAgent++;
         break;
      case "AGENT_ERR_STARTUP_IN_PROGRESS":
         underConstructionCount.startupProgress++;
         break;
      case "VALIDATING":
         underConstructionCount.validating++;
         break;
      }
   }

   /**
    * Counts only AVAILABLE and PROVISIONED among prepared states; any other state leaves the
    * counts unchanged.
    */
   private void preparedCount(RDSServer.PreparedCount preparedCount, String state) {
      switch (state) {
      case "AVAILABLE":
         preparedCount.available++;
         break;
      case "PROVISIONED":
         preparedCount.provisioned++;
         break;

      }

   }

}
