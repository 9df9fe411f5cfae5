/*
 * Serves read and validation requests about desktop pools for the admin API. It builds summary and
 * detail views from DAL object stores, then adds live pool state from DesktopTracker, vCenter and
 * cached VM data, and global entitlement data when pod federation is initialized. It also checks
 * manual VM and user specs, application installs on a pool's machines, and which pools fit a
 * global entitlement. Each instance is bound to one ViewAPIContext, whose DAL context opens the
 * object stores once in the constructor; the static summary builder gets its context from
 * ViewAPIContext.get() instead. The DesktopId-based lookups and both application calls enforce
 * POOL_VIEW on the desktop first.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.DirectoryQueryParams;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.commonobjects.InstalledApplication;
import com.solbevo.vdi.commonobjects.OtherFileType;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALContext;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.desktoptracker.ApplicationDiscoverySupport;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.ApplicationDiscovery;
import com.solbevo.vdi.sessionclientapi.ApplicationDiscoveryException;
import com.solbevo.vdi.sessionclientapi.NoServersAvailableException;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.solbevo.vdi.vlsi.binding.vdi.query.QueryResults;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Application;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Desktop;
import com.solbevo.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.solbevo.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.solbevo.vdi.vlsi.server.federation.GlobalEntitlementManager;
import com.solbevo.vdi.vlsi.server.query.QueryManager;
import com.solbevo.vdi.vlsi.server.users.ADUtil;
import com.solbevo.vdi.vlsi.server.users.entitlement.LocalDesktopEntitlementEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vdi.resources.DesktopUtil;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class DesktopManager {

   private static final Logger log = Logger.getLogger(DesktopManager.class);
   
   /**
    * Static and shared by every instance; read() copies the stored attributes of a partial object
    * into a summary or detail data object before the builders below adjust individual fields.
    */
   private static final DesktopUtil.DesktopSummaryDataUtil SUMMARY_DATA_UTIL =
                          new DesktopUtil.DesktopSummaryDataUtil("desktopSummaryData");
   private static final DesktopUtil.DesktopDetailDataUtil DETAIL_DATA_UTIL =
                          new DesktopUtil.DesktopDetailDataUtil("desktopDetailData");

   /**
    * Supplies the cname of the id member named in the invalid-argument fault that
    * validateVmNamesInfo raises for a desktop id it cannot resolve.
    */
   public DesktopCName.ManualVirtualMachineDefinitionCName manualVmDefinitionCName =
                             new DesktopCName.ManualVirtualMachineDefinitionCName();
                             
   /**
    * The combined store backs getSummaryView(DesktopId); the detail store backs
    * getDetailView(DesktopId). Both are keyed by the desktop's internal id.
    */
   private final DALObjectStore combinedObjectStore;
   private final DALObjectStore detailObjectStore;
   /**
    * Read only by getDetailView, to count the entitled user and group SIDs.
    */
   private final DALObjectStore entitlementObjectStore;
   /**
    * Used by validateVmNamesInfo to count existing machines with a given name, ignoring case.
    */
   private final DALObjectStore machineObjectStore;

   private final DesktopManagerUtil desktopManagerUtil;
   
   /**
    * Supplies the DAL context, VDI context and privileges for every instance method.
    */
   private ViewAPIContext apiCtx = null;
   
   /**
    * All four stores and the util are opened against the same DAL context, so the instance reads
    * one consistent data source; a null apiCtx fails here with a NullPointerException.
    */
   public DesktopManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      
      this.combinedObjectStore = DesktopEntityDefinition.DESKTOP_QUERY_ENTITY.getObjectStore(apiCtx.getDALContext());
      this.detailObjectStore = DesktopEntityDefinition.DESKTOP_DETAIL_ENTITY.getObjectStore(apiCtx.getDALContext());
      this.entitlementObjectStore = LocalDesktopEntitlementEntityDefinition.LOCAL_DESKTOP_ENTITLEMENT_ENTITY.getObjectStore(apiCtx.
                                                                                                                        getDALContext());
      this.machineObjectStore = MachineEntityDefinition.MACHINE_ENTITY.getObjectStore(apiCtx.getDALContext());
      // Used by discoverInstalledApplications to list the machine DNs of a pool.
      this.desktopManagerUtil = new DesktopManagerUtil(apiCtx.getDALContext());
   }
   
   /**
    * Resolves one desktop to a summary view: privilege check, combined-store read, optional global
    * entitlement lookup, then the static builder.
    */
   public Desktop.DesktopSummaryView getSummaryView(DesktopId desktopId) {
      DesktopIdX desktopIdX = new DesktopIdX(desktopId);

      // POOL_VIEW on this desktop is enforced before any store is read.
      PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX,
                                            AdminPrivilege.POOL_VIEW,
                                            "Insufficient privilege to read desktops");

      DALObjectStore.DALPartialObject po;
      try {
         // ObjectNotFound becomes an entity-not-found fault; other exceptions from the store
         // propagate unchanged.
         po = this.combinedObjectStore.get(desktopIdX.getInternalId());

      } catch ( ObjectNotFound e ) {
         throw FaultUtil.createEntityNotFound(desktopIdX, "Requested entity does not exist");
      }
      
      // All three stay null unless the federation branch fills them, and null values reach the
      // summary as "no global entitlement".
      GlobalEntitlementIdX geIdX = null;
      String geName=null;
      String gdeRefId=null;
      
      // The global entitlement is looked up only when the caller holds FEDERATED_LDAP_VIEW on some
      // folder and pod federation is initialized; otherwise the pool is reported without one.
      if(PermissionUtil.checkPrivilegeOnAnyFolder(apiCtx, AdminPrivilege.FEDERATED_LDAP_VIEW) && FederationUtil.isPodFederationInitialized()){
         // The pool is matched to a global assignment through its local entitlement DN, which is
         // derived from the item CN stored on the object.
         String localEntitlementDN = getLocalEntitlementDN(po);
         geIdX = GlobalAssignmentUtil.getGlobalEntitlementIdForPool(apiCtx.getDALContext(), localEntitlementDN);
         if(geIdX != null) {
            GlobalEntitlementManager geManager = new GlobalEntitlementManager(apiCtx);
            // A null gePo keeps geIdX set but leaves the name and reference id null, unless the
            // permission check below clears all three.
            DALObjectStore.DALPartialObject gePo = geManager.getGEPoFromId(geIdX);
            if(gePo != null) {
               geName = (String) gePo.get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME);
               gdeRefId = (String) gePo.get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.OBJECT_GUID);
            }
            //check the view privilege on geIdX
            if( !FederationUtil.checkPermission(apiCtx, geIdX,AdminPrivilege.FEDERATED_LDAP_VIEW) ) {
               // The id, name and reference id are all dropped when the caller lacks view
               // privilege on this global entitlement.
               geIdX = null;
               geName = null;
               gdeRefId = null;
            }
         }
      }
      // The static builder does the rest; it re-reads the detail store for non-RDS pools.
      return getSummaryView(po,geIdX,geName,gdeRefId);
   }
   
   /**
    * Same checks and not-found handling as the summary path, but it reads the detail store and
    * does no global entitlement lookup.
    */
   public Desktop.DesktopDetailView getDetailView(DesktopId desktopId) {
      DesktopIdX desktopIdX = new DesktopIdX(desktopId);

      PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX,
                                            AdminPrivilege.POOL_VIEW,
                                            "Insufficient privilege to read desktops");

      DALObjectStore.DALPartialObject po;
      try {
         po = this.detailObjectStore.get(desktopIdX.getInternalId());
      } catch ( ObjectNotFound e ) {
         throw FaultUtil.createEntityNotFound(desktopIdX, "Requested entity does not exist");
      }
      
      return getDetailView(po);
   }

   /**
    * Returns one view per id, in the same order. Each id repeats the privilege check and
    * federation lookup, and the first id that faults aborts the whole call with no partial array;
    * an empty input gives an empty array.
    */
   public Desktop.DesktopSummaryView[] getSummaryViews(DesktopId[] desktopIds) {
      Desktop.DesktopSummaryView[] desktopSummaryView = new Desktop.DesktopSummaryView[desktopIds.length];
      for (int i = 0; i < desktopIds.length; i++) {
         desktopSummaryView[i] = getSummaryView(desktopIds[i]);
      }
      return desktopSummaryView;
   }

   /**
    * Builds the summary from an already-read combined-store object plus the resolved global
    * entitlement values. It is static, so it takes the context from ViewAPIContext.get() and opens
    * a detail store on each call. Stored values are read first; tracker data, the RDS or non-RDS
    * branch and the automated image-source rules then overwrite individual fields.
    */
   public static Desktop.DesktopSummaryView getSummaryView(DALObjectStore.DALPartialObject po, GlobalEntitlementIdX geIdX, String geName, String gdeRefId ) {
      //local desktops
      DesktopIdX desktopIdX = new DesktopIdX(po.getObjectId());

      Desktop.DesktopSummaryData summaryData = new Desktop.DesktopSummaryData();
      ViewAPIContext apiCtx = ViewAPIContext.get();
      DALObjectStore detailObjectStore = DesktopEntityDefinition.DESKTOP_DETAIL_ENTITY.getObjectStore(apiCtx.getDALContext());
      
      // This must run first: the type, source, farm and enableAppRemoting values it fills decide
      // every branch below.
      SUMMARY_DATA_UTIL.read(summaryData, DesktopEntityDefinition.DESKTOP_QUERY_ENTITY, po);
      
      // The tracker is first asked by the pool DN built from the object id; a null result means
      // the pool is not tracked under that DN.
      PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(po.getObjectId()));

      // find pool using the farm/pool DN property from po
      // this will help find CPE (cloud pod entitlement) pools
      // note - this will execute only when a pool is not found using ldapPoolDN
      if(poolInfo==null) {
         // The stored farm DN is lowercased before the second lookup; a blank or missing DN leaves
         // poolInfo null.
         String farmDn = (String) po.get(DesktopEntityDefinition.FARM_DN_STORED_IN_ENTITLEMENT);
         if (!StringUtils.isBlank(farmDn)) {
            poolInfo = DesktopTracker.getInstance().getPoolInformation(farmDn.toLowerCase());
         }
      }
      
      // For cloud-pod-provisioned pools, the tracker's view replaces the stored assignment, type
      // and source; for example a dedicated pool that is not RDS becomes DEDICATED and AUTOMATED.
      // That type then selects the branch below.
      if( isCpeProvisioned(poolInfo) ) {
         String userAssignment = poolInfo.isDedicated() ? "DEDICATED" : "FLOATING";
         String type = poolInfo.isCpeRDSProvisioned() ? "RDS" : "AUTOMATED";
         summaryData.setUserAssignment(userAssignment);
         summaryData.setType(type);
         summaryData.setSource(poolInfo.getSource());
      }

      // Any type other than "RDS", including a null type, takes the desktop branch.
      if (!"RDS".equals(summaryData.getType())) { //Not required for RDS farms
         summaryData.setFarm(null);
         summaryData.setSupportedDomains(getSupportedDomains(poolInfo));
         DALObjectStore.DALPartialObject desktopPO;
         try {
             // A second read, from the detail store, supplies the provisioning error and the
             // multiple-assignment flag; if it fails, an entity-not-found fault is thrown even
             // though po itself was found.
             desktopPO = detailObjectStore.get(desktopIdX.getInternalId());
         } catch ( ObjectNotFound e ) {
            throw FaultUtil.createEntityNotFound(desktopIdX, "Requested entity does not exist");
         }
         String lastProvError = (String) desktopPO.get(DesktopEntityDefinition.VM_PROV_ERROR);
         summaryData.setLastProvisioningError(lastProvError);
         // Desktop sessions are counted by the desktop's own internal id here, but by the farm's
         // id in the RDS branch.
         summaryData.setNumSessions(DesktopManagerUtil.getSessionCount(desktopIdX.getInternalId(),
                                                                       SessionType.DESKTOP));
         // A missing attribute stays null rather than false.
         summaryData.setAllowMultipleAssignments((Boolean)desktopPO.get(DesktopEntityDefinition.ALLOW_MULTIPLE_ASSIGNMENTS));
      } else { //Fill Farm and Supported domains information
         // summaryData.farm was filled by SUMMARY_DATA_UTIL.read; it identifies the farm whose
         // image source and sessions are reported.
         FarmIdX farmIdX = new FarmIdX(summaryData.farm);
         summaryData.setSupportedDomains(getSupportedDomains(poolInfo));
         // A null image source means the farm is untracked or not an automated instant-clone farm,
         // so the stored image source is kept.
         String automatedFarmImageSource = getAutomatedFarmImageSource(farmIdX.getInternalId());
         if( automatedFarmImageSource != null ) {
            summaryData.setImageSource(automatedFarmImageSource);
         }
         // Desktop sessions are counted on the farm's internal id, so every pool on the same farm
         // reports the farm's total.
         summaryData.setNumSessions(DesktopManagerUtil.getSessionCount(farmIdX.getInternalId(), SessionType.DESKTOP));
      }

      //global entitlement available
      summaryData.setGlobalEntitlement(geIdX);
      // These are always written, so null inputs clear any stored value.
      summaryData.setGlobalEntitlementName(geName);
      summaryData.setRefId(gdeRefId);
      
      String folder = (String) po.get(DesktopEntityDefinition.CATEGORY_FOLDER);
      summaryData.setCategoryFolderName(folder);

      // Set number of applications if app remoting enabled
      if (BooleanUtils.isTrue(summaryData.enableAppRemoting)) {
         ApplicationManagerUtil applicationManagerUtil = new ApplicationManagerUtil(apiCtx);
         int applicationCount =
            applicationManagerUtil.getApplicationCountAssociatedWithDesktop(desktopIdX);
         summaryData.setApplicationCount(applicationCount);
         summaryData.setNumApplicationSessions(DesktopManagerUtil.getSessionCount(desktopIdX.getInternalId(), SessionType.APPLICATION));
      } else {
          // With remoting disabled or unset, application sessions are forced to zero and
          // applicationCount keeps whatever the read put there.
          summaryData.setNumApplicationSessions(0);
      }

      // Set other values based on automated desktop type.
      if ("AUTOMATED".equals(summaryData.type)) {
         // IMAGE_CATALOG applies when a current stream id exists, or when there is no current
         // parent VM but a pending stream. For example: current null, parent null, pending set
         // gives IMAGE_CATALOG; current null, parent set, pending set falls through to the next
         // test.
         if (po.get(DesktopEntityDefinition.IM_CURRENT_STREAM_ID) != null
            || (po.get(DesktopEntityDefinition.ICE_CURRENT_PARENT_VM_MOID) == null
                  && po.get(DesktopEntityDefinition.IM_PENDING_STREAM_ID) != null)) {
            summaryData.setImageSource("IMAGE_CATALOG");
         } else if (!"AWS_CORE".equals(summaryData.source) && !isCpeProvisioned(poolInfo)) {
            // Reached only for automated pools that are neither AWS_CORE nor cloud-pod
            // provisioned; those keep the stored image source.
            summaryData.setImageSource("VIRTUAL_CENTER");
         }
      }

      // Set number of entitled users/groups
      ChangeTrackingSet<String> members = (ChangeTrackingSet<String>) po.get(DesktopEntityDefinition.MEMBER_SIDS);
      // A missing member set counts as zero entitled users and groups.
      summaryData.setUserGroupCount(members != null ? members.size() : 0);
      
      // vCenter is not applicable for AWS and does not come back with null value when queried via API. Setting it to null here 
      if ("AWS_CORE".equals(summaryData.source)) {
    	  summaryData.setVirtualCenter(null);
      }
      Desktop.DesktopSummaryView result = new Desktop.DesktopSummaryView();
      result.setId(desktopIdX);
      // The reference id comes from the object GUID stored on the combined object, not from the
      // tracker as in the detail view.
      result.setRefId((String) po.get(AbstractEntityDefinition.OBJECT_GUID));
      result.setDesktopSummaryData(summaryData);
      return result;
   }

   /**
    * Null-safe, so the builder can call it whether or not the tracker found the pool.
    */
   private static boolean isCpeProvisioned(PoolInformation poolInfo) {
      return (poolInfo != null && poolInfo.isCpeProvisioned());
   }

   /**
    * An instance method because the vCenter lookup needs this.apiCtx's VDI context. Stored detail
    * attributes are read first; the method then derives renderer3D, the vCenter URL, the entitled
    * count and machine-based OS and agent data. The lookups for the URL, the entitled count and
    * the OS data leave their field unset on failure instead of faulting.
    */
   public Desktop.DesktopDetailView getDetailView(DALObjectStore.DALPartialObject detailPO) {

      DesktopIdX desktopIdX = new DesktopIdX(detailPO.getObjectId());
      Desktop.DesktopDetailData detailData = new Desktop.DesktopDetailData();
      String desktopName = detailPO.getObjectId();
      DETAIL_DATA_UTIL.read(detailData, DesktopEntityDefinition.DESKTOP_DETAIL_ENTITY, detailPO);

      // renderer3D: with extra config, the stored renderer or DISABLED when none is stored;
      // without it, MANAGE_BY_VSPHERE_CLIENT for managed pool types and DISABLED otherwise. For
      // example, no extra config on a managed pool gives MANAGE_BY_VSPHERE_CLIENT.
      @SuppressWarnings("unchecked") Map<String, String> vcExtraConfig = (Map<String, String>) detailPO.get(DesktopEntityDefinition.VCENTER_EXTRA_CONFIG);
      if (vcExtraConfig != null) {
         if (detailPO.get(DesktopEntityDefinition.RENDERER_3D) != null) {
            detailData.renderer3D = (String)detailPO.get(DesktopEntityDefinition.RENDERER_3D);
         } else {
            detailData.renderer3D = "DISABLED";
         }
      } else if (DesktopRetrievalManager.isManagedDesktop((DesktopPool.Type) detailPO.get(DesktopEntityDefinition.LDAP_POOL_TYPE_CONSTANT))) {
         detailData.renderer3D = "MANAGE_BY_VSPHERE_CLIENT";
      } else {
         detailData.renderer3D = "DISABLED";
      }

      String vcDn = (String) detailPO.get(DesktopEntityDefinition.VC_DN);
      String vcCn = null;
      // isEmpty covers both a missing and an empty DN; vcCn then stays null, so the OS data step
      // below is skipped as well.
      if (StringUtils.isEmpty(vcDn)) {
         log.debug("Unable to determine vCenter DN for pool " + desktopName);
      } else {
         // vcCn is kept even if the URL lookup fails, because the OS data step needs it only for
         // the VM cache.
         vcCn = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId(vcDn);
         try {
            // Only ADAMServerException is caught; other failures of the lookup or the cast
            // propagate.
            VC vc = (VC) AdamVCManager.getInstance()
                    .getById(this.apiCtx.getVDIContext(), vcCn);
            detailData.vcenterUrl = vc.getUrl();
         } catch (ADAMServerException e) {
            // Swallow any exception here. Leave the vCenter URL set to null if it can't be determine; however, we need to log the issue
            log.debug("Unable to determine vCenter URL for pool " + desktopName);
         }
      }

      DALObjectStore.DALPartialObject entPO;
         // A missing entitlement object or member set leaves numOfEntitledUsers at whatever the
         // read produced.
         try {
            entPO = entitlementObjectStore.get(desktopIdX.getInternalId());
            @SuppressWarnings("unchecked") ChangeTrackingSet<String> members = (ChangeTrackingSet<String>)
                    entPO.get(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS);
            if (members != null) {
               detailData.numOfEntitledUsers = members.size();
            }
         } catch (ObjectNotFound e) {
               // Swallow any exceptions here. Show 0 user/group count. Log the errors
               log.debug("Failed to get entitled user and group count " + e.getMessage());
         }
      
      // Looked up by the pool DN only, with no farm DN fallback as in the summary path; a null
      // result skips the machine data and the reference id.
      PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(detailPO.getObjectId()));

      // manual pools do not have a set of machines
      if (!"MANUAL".equals(detailData.type) && poolInfo != null) {

         // OS data needs the vCenter CN to find the VM in the cache.
         if (vcCn != null) {
            populateDesktopOSData(detailPO, detailData, vcCn, poolInfo);
         }
         // The agent data step looks the pool up in the tracker again rather than reusing
         // poolInfo.
         populateDesktopAgentData(detailPO, detailData);
      }

      Desktop.DesktopDetailView result = new Desktop.DesktopDetailView();
      result.setId(desktopIdX);
      // The detail view's reference id comes from the tracker, so an untracked pool has none.
      if (poolInfo != null) {
         result.setRefId(poolInfo.getDesktopPoolObjectGUID());
      }
      result.setDesktopDetailData(detailData);

      return result;
   }
   

   /**
    * A fresh entitlement store, created with the entitlement attribute definitions, is read by the
    * desktop CN; its POOL_DN is turned back into a CN. A missing entry becomes an entity-not-found
    * fault.
    */
   public static String getFarmCNFromDesktopId(DALContext ctx, DesktopIdX desktopIdX) {

      String desktopCN = desktopIdX.getInternalId();
      try {
         DALObjectStore entitlementObjectStore = LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.createObjectStore(ctx,
               DesktopEntityDefinition.entitlementAttrDefns);
         DALObjectStore.DALPartialObject entitledPO = entitlementObjectStore.get(desktopCN);
         String farmDN = (String) entitledPO.get(DesktopEntityDefinition.POOL_DN);
         return LocalLDAPObjectStoreFactories.POOL.getObjectId(farmDN);
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(desktopIdX, "Requested entity does not exist");
      }
   }

   /**
    * Rebuilds the local entitlement DN from the item CN stored on the object; the summary path
    * uses this DN to find the pool's global assignment.
    */
   public static String getLocalEntitlementDN( DALObjectStore.DALPartialObject po ) {
      // get the itemCn of poolDN.(PoolDN is of form: localentitlement/actualPoolDN)
      String realCn = (String) po.get(DesktopEntityDefinition.ITEM_CN_ENTITLEMENT);
      //entitlementDN
      return LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.getDN(realCn);
   }

   /**
    * Fills OS name and architecture from whichever machine the set's iterator returns first,
    * reading it through the vCenter VM cache; with no machines, nothing changes.
    */
   private void populateDesktopOSData(DALObjectStore.DALPartialObject detailPO, Desktop.DesktopDetailData detailData,
                                      String vcCn, PoolInformation poolInfo) {

      Set<MachineInformation> machineInfos = poolInfo.getMachines();

      if ((machineInfos == null) || machineInfos.isEmpty()) {
         return;
      }

      // One machine stands for the whole pool; no other machine is checked.
      MachineInformation machineInfo = machineInfos.iterator().next();

      // We know it's an desktop based pool
      VmInformation vmInfo = (VmInformation) machineInfo;

      String vmMoid = vmInfo.getMoid();
      try {
         // On a cache miss, both OS fields stay unset and only a debug line is logged.
         CachedVirtualMachine cachedVm = CachedVirtualMachine.get(vcCn, vmMoid);
         detailData.operatingSystem = MachineUtil.getVMOperatingSystem(cachedVm);
         detailData.operatingSystemArchitecture = MachineUtil.getVMOperatingSystemArch(cachedVm);
      } catch (NotInCacheException e) {
         // Swallow any exception here. Leave the operating system set to null
         // if it can't be determine; however, we need to log the exception
         log.debug("Unable to get operating system data for the pool " + e.getMessage());
      }
   }

   /**
    * Fills the UEM agent version, AVM endpoints and supported domains, each from the first machine
    * the tracker lists for the pool.
    */
   private void populateDesktopAgentData(DALObjectStore.DALPartialObject detailPO, Desktop.DesktopDetailData detailData) {
      // The caller saw this pool in the tracker a moment earlier; poolInfo is used here without a
      // null check.
      PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(detailPO.getObjectId()));

      Set<MachineInformation> machineInfos = poolInfo.getMachines();

      if ((machineInfos == null) || machineInfos.isEmpty()) {
         return;
      }

      MachineInformation machineInfo = machineInfos.iterator().next();
      // The agent version is looked up under the "UEMVERSION" key.
      detailData.uemAgentVersion = machineInfo.getAgentVersion("UEMVERSION");

      List<String> avmEndpointsList = machineInfo.getAVMEndpoints();
      if (avmEndpointsList != null) {
         // The list is copied into an array; a null list leaves avmEndpoints unset.
         String[] avmEndpoints = new String[avmEndpointsList.size()];
         avmEndpoints = avmEndpointsList.toArray(avmEndpoints);
         detailData.avmEndpoints = avmEndpoints;
      }
      detailData.supportedDomains = getSupportedDomains(poolInfo);
   }
   
   /**
    * Returns the trusted domains of the pool's first machine, minus the machine's own name
    * uppercased, or null when the pool is untracked, has no machines or has no domain list. For
    * example, name "vm01" with domains [CORP, VM01] gives [CORP]; an entry "Vm01" would stay,
    * because remove matches exactly and drops one entry.
    */
   private static String[] getSupportedDomains(PoolInformation poolInfo) {
      if (null == poolInfo) {
            log.debug("Pool information object is null : cannot get supported domains");  
            return null;
      }

      Set<MachineInformation> machineInfos = poolInfo.getMachines();
      String domains[] = null;
      if ((machineInfos != null) && !machineInfos.isEmpty()) {
         MachineInformation machineInfo = machineInfos.iterator().next();
         List<String> domainList = machineInfo.getTrustedDomains();
         if (domainList != null) {
             // remove is called on the list the machine returned, before it is copied to an array.
             domainList.remove(machineInfo.getName().toUpperCase());
             domains = new String[domainList.size()];
             domains = domainList.toArray(domains);
         }
      }
      return domains;
   }


   /**
    * Checks each manual VM spec and returns one result per input index, with a null result for a
    * null spec. Names and users are checked against the directory, the machine store, earlier
    * specs in the same call and, when editing, the pool's current machine owners. Every problem
    * becomes an error code on that entry rather than a fault.
    */
   public Desktop.ManualVirtualMachineData[] validateVmNamesInfo(Desktop.ManualVirtualMachineDefinition manualVirtualMachineDefinition) {

      // These hold what earlier specs in this call used: VM names lowercased, user names exactly
      // as typed.
      Set<String> vmnames = new HashSet<>();
      Set<String> usernames = new HashSet<>();
      ADUtil adutil = new ADUtil(apiCtx);

      DesktopId desktopId = manualVirtualMachineDefinition.getId();
      Desktop.ManualVirtualMachineData[] manualVirtualMachineDataList =
         new Desktop.ManualVirtualMachineData[manualVirtualMachineDefinition.manualVirtualMachinesSpec.length];
      boolean isNonPersistentDesktop = BooleanUtils.isTrue(manualVirtualMachineDefinition.isNonPersistentDesktop);

      ChangeTrackingSet<String> members = null;
      // The entitlement entry is read only when editing a persistent desktop. ObjectNotFound
      // becomes an entity-not-found fault; any other failure, such as an id that cannot be
      // converted, becomes an invalid-argument fault on the id member.
      if (null != desktopId && !(isNonPersistentDesktop)) {
         DesktopIdX desktopIdX = null;
         DALObjectStore.DALPartialObject po;
         try {
            desktopIdX = new DesktopIdX(desktopId);
            String desktopCN = desktopIdX.getInternalId();
            po = LocalDesktopEntitlementEntityDefinition.LOCAL_DESKTOP_ENTITLEMENT_ENTITY.getObjectStore(apiCtx.getDALContext())
                                                                                         .get(desktopCN);
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(desktopIdX, "Requested desktop for validation, does not exists");
         } catch (Exception e) {
            log.warn("Invalid DesktopId, does not exists");
            throw FaultUtil.createInvalidArgument(manualVmDefinitionCName.id.cname(),
                                                  "Invalid desktopId, does not exists", e);
         }
         members = (ChangeTrackingSet<String>) po.get(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS);
      }

      Desktop.ManualVirtualMachinesSpec[] manualVmSpec = manualVirtualMachineDefinition.manualVirtualMachinesSpec;
      Set<MachineInformation> machines = null;
      // A non-null desktopId marks an edit; the pool's current machines are then used to reject
      // users who already own one.
      if (desktopId != null) {
         // For edit case, desktopId will be not null
         String desktopCN = new DesktopIdX(desktopId).getInternalId();
         DesktopTracker tracker = DesktopTracker.getInstance();
         PoolInformation poolInformation = tracker.getPoolInformationByCn(desktopCN);
         machines = poolInformation.getMachines();
      }
      for (int specIndex = 0; specIndex < manualVmSpec.length; specIndex++) {
         // A null spec keeps its slot as null, so results still line up with inputs by index.
         if (null == manualVmSpec[specIndex]) {
            manualVirtualMachineDataList[specIndex] = null;
         } else {

            Desktop.ManualVirtualMachinesSpec spec = manualVmSpec[specIndex];
            manualVirtualMachineDataList[specIndex] = new Desktop.ManualVirtualMachineData();

            Desktop.ManualVirtualMachineData manualVirtualMachineData =
               manualVirtualMachineDataList[specIndex];

            ArrayList<String> errors = new ArrayList<>();
            String machineName = spec.getMachineName();
            // Validates machine name. It performs length validation, name format
            // validation simultaneously.
            try {
               // Checks run in order and stop at the first failure: a null name, more than 15
               // UTF-8 bytes, then the format rule. Length is counted in bytes, so 8 two-byte
               // characters make 16 bytes and fail as too long.
               if (null == machineName) {
                  errors.add("INVALID_VM_NAME");
               } else if (machineName.getBytes("UTF-8").length > 15) {
                  errors.add("VM_NAME_TOO_LONG");
               } else if (!DesktopManagerUtil.validateOnRequestVmName(machineName)) {
                  errors.add("INVALID_VM_NAME");
               } else {
                  // A repeat within this call (ignoring case) is flagged without asking the store.
                  // A first occurrence is counted in the machine store case-insensitively and
                  // recorded even when it already exists there, so later repeats are flagged too.
                  if (vmnames.contains(machineName.toLowerCase())) {
                     errors.add("DUPLICATE_VM_NAME");
                  } else {
                     AttrFilter nameFilter =
                        AttrFilter.EqualsIgnoreCase(MachineEntityDefinition.MACHINE_INFO_NAME,
                                                    machineName);
                     if (machineObjectStore.countWithFilter(nameFilter) > 0) {
                        errors.add("DUPLICATE_VM_NAME");
                     }
                     if (!StringUtils.isEmpty(machineName) && !vmnames.contains(machineName.toLowerCase())) {
                        vmnames.add(machineName.toLowerCase());
                     }
                  }
               }
            } catch (UnsupportedEncodingException e) {
               log.warn("Unsupported encoding for machineName: " + machineName);
               errors.add("INVALID_VM_NAME");
            }
            if (null != machineName) {
               // The name is returned lowercased even when it carries errors.
               manualVirtualMachineData.setVmName(machineName.toLowerCase());
            }

            // Validates user name. It checks that the user is unique and exists
            // in the directory.
            String username = spec.getUserName();
            UserOrGroupId userId = null;

            // Non-persistent desktops ignore the user name entirely, so no user fields are set on
            // the result.
            if (isNonPersistentDesktop) {
               username = null;
            }

            if (username != null) {
               String updatedUsername = null;
               if (StringUtils.isEmpty(username)) {
                  errors.add("INVALID_USER_NAME");
               } else if (usernames.contains(username)) {
                  errors.add("DUPLICATE_USER_NAME");
               } else {
                  String user = username;
                  String domain = StringUtils.EMPTY;
                  if (username.contains("\\")) {
                     String[] parts = username.trim().split("\\\\", 2);
                     if (StringUtils.isEmpty(parts[0]) || StringUtils.isEmpty(parts[1])) {
                        log.error("Invalid username : " + username);
                        errors.add("INVALID_USER_NAME");
                        manualVirtualMachineData.setManualVirtualMachineErrors(errors.toArray(new String[errors.size()]));
                        manualVirtualMachineData.setUserName(username);
                        // continue skips the shared error assignment at the end of the loop, so
                        // errors and the user name are set just before it.
                        continue;
                     }
                     user = parts[1];
                     domain = parts[0];
                  }
                  // The directory is searched for an exact user-name match, narrowed by the parsed
                  // domain when one was given.
                  DirectoryQueryParams.MatchType userMatchType = DirectoryQueryParams.MatchType.Exact;
                  DirectoryQueryParams queryParams =
                     new DirectoryQueryParams(true, true, user, userMatchType,
                                              StringUtils.EMPTY, null, domain);
                  List<ADUserOrGroup.ADUserOrGroupSummaryView> retVals =
                     adutil.queryUserOrGroupSummaryViewsFromAD(queryParams);
                  // Only a single match is accepted; zero or several matches give
                  // INVALID_USER_NAME and skip the remaining user checks.
                  if (retVals.size() == 1) {
                     ADUserOrGroup.ADUserOrGroupSummaryView result = retVals.get(0);
                     // The directory's display name replaces the typed name in the result, along
                     // with the SID and id.
                     updatedUsername = result.getBase().getDisplayName();
                     userId = result.getId();
                     manualVirtualMachineData.setSid(result.getBase().getSid());
                     String userSid = null;
                     // Edit case: one DUPLICATE_USER_NAME is added for each pool machine this user
                     // already owns, so a user who owns two gets the code twice.
                     if (machines != null) {
                        UserOrGroupIdX userIdX = new UserOrGroupIdX(userId);
                        userSid = userIdX.getInternalId();
                        // Will only reach here in desktop edit case.
                        for (MachineInformation machineInformation : machines) {
                           if (null != machineInformation.getOwnerSid()
                                 && machineInformation.getOwnerSid().equals(userSid)) {
                              errors.add("DUPLICATE_USER_NAME");
                           }
                        }
                     }

                     // Entries for multiple users must be unique
                     if (!usernames.contains(username)) {
                        usernames.add(username);
                     }
                  } else {
                     if (retVals.size() > 1) {
                        log.warn("More than one user exists with this username");
                     }
                     errors.add("INVALID_USER_NAME");
                     manualVirtualMachineData.setManualVirtualMachineErrors(errors.toArray(new String[errors.size()]));
                     manualVirtualMachineData.setUserName(username);
                     continue;
                  }
               }
               // The typed name is kept only when the directory match had no display name.
               if (null != updatedUsername) {
                  manualVirtualMachineData.setUserName(updatedUsername);
               } else {
                  manualVirtualMachineData.setUserName(username);
               }
            }
            // An empty array means the spec passed every check.
            manualVirtualMachineData.setManualVirtualMachineErrors(errors.toArray(new String[errors.size()]));
         }
      }
      return manualVirtualMachineDataList;
   }


   /**
    * Lists pools that can be added to the given global entitlement. The candidates are summary
    * views with no global entitlement, minus pools being deleted; each remaining one is fetched in
    * full and kept if GEDesktopCompatibilityUtil accepts it. Faults from reading the global
    * entitlement propagate, and an empty array is returned when nothing qualifies.
    */
   public Desktop.DesktopSummaryView[] listGECompatibleDesktops(GlobalEntitlementId geId) {

      GlobalEntitlementManager geManager = new GlobalEntitlementManager(apiCtx);
      GlobalEntitlement.GlobalEntitlementInfo geInfo = geManager.get(geId);
      Desktop.DesktopInfo desktopInfo;
      DesktopRetrievalManager desktopRetrievalManager = new DesktopRetrievalManager(apiCtx);
      log.trace("GE id: {}", geId);
      log.trace("GE name: {}", geInfo.base.displayName);

      // These are summary views from the query below, so each element can be cast to
      // DesktopSummaryView.
      Object[] desktopSummaryViews = fetchDesktopsNotAssociatedWithAnyGE();
      if(desktopSummaryViews != null && desktopSummaryViews.length > 0) {
         List<Desktop.DesktopSummaryView> desktopPoolList = new ArrayList<>();
         for (Object obj : desktopSummaryViews) {

            Desktop.DesktopSummaryView desktopSummaryView = (Desktop.DesktopSummaryView) obj;
            // Pools being deleted are skipped before the full fetch, which saves a retrieval for
            // each.
            if(desktopSummaryView.desktopSummaryData.deleting) {
               continue;
            }

            // One full retrieval per candidate, because the compatibility check needs DesktopInfo
            // rather than the summary.
            desktopInfo  = desktopRetrievalManager.get(desktopSummaryView.getId());
            log.trace("Pool id: {}", desktopSummaryView.getId());
            log.trace("Pool name: {}", desktopSummaryView.desktopSummaryData.displayName);

            if (new GEDesktopCompatibilityUtil(geInfo, desktopInfo, apiCtx).validateCompatibility()) {
               desktopPoolList.add(desktopSummaryView);
            }
         }
         return desktopPoolList.toArray(new Desktop.DesktopSummaryView[desktopPoolList.size()]);
      }
      return new Desktop.DesktopSummaryView[0];
   }

   /**
    * Returns the raw result array of the query; callers cast the elements.
    */
   private Object[] fetchDesktopsNotAssociatedWithAnyGE() {
      QueryManager queryManager = new QueryManager(apiCtx);
      QueryResults queryResults =  queryManager.query(createQueryDef());
      return queryResults.getResults();
   }

   /**
    * Builds a query over desktop summary views whose globalEntitlement member equals null, with no
    * sort order, using fixed paging arguments.
    */
   private QueryDefinition createQueryDef() {

      // The type name comes from the VMODL type map entry for DesktopSummaryView, which fixes the
      // entity the query returns.
      final TypeName queryEntityType = VmodlTypeMap.Factory.getTypeMap()
                                                           .getVmodlType(Desktop.DesktopSummaryView.class)
                                                           .getTypeName();
      final QueryFilter.Equals geIsNullFilter = new QueryFilter.Equals();
      geIsNullFilter.setMemberName("desktopSummaryData.globalEntitlement");
      geIsNullFilter.setValue(null);

      // A single filter is wrapped in And, so further conditions can be added to the array.
      final QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[]{geIsNullFilter});

      @SuppressWarnings("deprecation")
      QueryDefinition queryDfn = new QueryDefinition(queryEntityType, filter, null/*no sorting*/, Boolean.FALSE,
            0, 0, Integer.valueOf(1000));

      return queryDfn;
   }
   
   /**
    * Discovers the applications installed on the machines in a desktop.
    * This API needs the POOL_VIEW privilege on the specified desktop.
    *
    * @param desktopId desktop id
    */
   public Application.ApplicationDiscoveryData[] discoverInstalledApplications(DesktopId desktopId) {

      PermissionUtil.enforceEntityPrivilege( apiCtx, desktopId, AdminPrivilege.POOL_VIEW,
                                             "Insufficient privilege to discover installed applications in Desktop");

      DesktopIdX desktopIdX = new DesktopIdX(desktopId);
      // The pool DN serves both for listing machines and as the service group name for discovery.
      String desktopDN =  LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId());

      Set<String> machineDNs = desktopManagerUtil.getMachineDNs(desktopDN);

      // Checked before contacting any server, so an empty pool faults without a discovery call.
      if (machineDNs.size() == 0) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.NO_MACHINES_IN_DESKTOP.name(),
               "Cannot discover installed applications since Desktop has no machines. Desktop Id: %s",
               desktopIdX.getInternalId());
      }

      try {

         ApplicationDiscoverySupport appDiscovery = ApplicationDiscoverySupport.getInstance();

         // Discovery is addressed to the whole pool as a service group, not to the machine DNs
         // listed above.
         List<InstalledApplication> installedApplicationList = appDiscovery.listApplicationsOnServerGroup( desktopDN /* serviceGroup */ );

         if (installedApplicationList == null) {
            return null;
         }

         return populateDiscoveredApplicationBaseList(desktopIdX, installedApplicationList, apiCtx);
      }
      catch (NoServersAvailableException e) {
         throw FaultUtil.createInvalidStateWithErrorCode(ErrorCodes.ERROR_CODES.SERVER_NOT_AVAILABLE.name(), desktopIdX,
               "Desktop %s has no servers available for application discovery", desktopIdX.getInternalId());
      }
      catch (ApplicationDiscoveryException e) {
         final String errorMessage = "ApplicationDiscoveryException while trying to discover installed applications on " +
               desktopIdX.getInternalId();
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.APPLICATION_DISCOVERY_FAILED.name(),
               errorMessage, e);
      }
   }

   /**
    * Maps each installed application, in list order, to discovery data tied to this desktop, with
    * its file extensions and other file types. Icon ids are gathered per executable path and
    * passed to an icon hash context.
    */
   private static Application.ApplicationDiscoveryData[] populateDiscoveredApplicationBaseList( DesktopIdX desktopIdX,
                                                                                    List<InstalledApplication> installedApplicationList,
                                                                                    ViewAPIContext context) {
      Application.ApplicationDiscoveryData[] appDataList =
         new Application.ApplicationDiscoveryData[installedApplicationList.size()];

      int index = 0;
      // ConcurrentHashMap rejects null keys and values, so an app that has icons must have a
      // non-null executable path. Apps are keyed by path, so a later app with the same path
      // replaces the earlier icon list.
      Map<String,List<String>> iconsByAppMap = new ConcurrentHashMap<>();
      for ( InstalledApplication installedApp : installedApplicationList ) {
         Application.ApplicationDiscoveryData appData = new Application.ApplicationDiscoveryData();

         appData.executionData = new Application.ApplicationExecutionData();
         appData.executionData.executablePath = installedApp.getExecutablePath();
         appData.executionData.publisher = installedApp.getPublisher();
         appData.executionData.version = installedApp.getVersion();
         appData.name = installedApp.getDisplayName();
         appData.executionData.desktop = desktopIdX;

         List<String> iconIds = installedApp.getIconIds();
         // Apps without icons get no map entry.
         if ( !iconIds.isEmpty() ) {
            iconsByAppMap.put(appData.executionData.executablePath, iconIds);
         }

         // extensions
         Map<String,String> extensions = installedApp.getExtensions();
         if (extensions != null) {
            // The array has one slot per extension entry; the key is the extension and a non-empty
            // value is its description.
            Application.FileTypeData[] fileTypes = new Application.FileTypeData[extensions.size()];
            int i = 0;
            for ( Map.Entry<String,String> extension : extensions.entrySet() ) {
               Application.FileTypeData fileTypeData = new Application.FileTypeData();
               fileTypeData.fileType = extension.getKey();
               // An empty or null description is left unset rather than stored as an empty string.
               if ( !StringUtils.isEmpty( extension.getValue() ) ) {
                  fileTypeData.description = extension.getValue();
               }
               fileTypes[i++] = fileTypeData;
            }

            appData.executionData.fileTypes = fileTypes;
         }

         // Other file types
         List<OtherFileType> otherFileTypes = installedApp.getOtherFileTypes();
         if (otherFileTypes != null) {
            Application.OtherFileTypeData[] otherFileTypesData = new Application.OtherFileTypeData[otherFileTypes.size()];
            int i = 0;
            for (OtherFileType otherFileType : otherFileTypes) {
               Application.OtherFileTypeData otherFileTypeData = new Application.OtherFileTypeData();
               // Mapping: type to type, value to name, friendly name to description.
               otherFileTypeData.type = otherFileType.getType();
               otherFileTypeData.name = otherFileType.getValue();
               otherFileTypeData.description = otherFileType.getFriendlyName();
               otherFileTypesData[i++] = otherFileTypeData;
            }
            appData.executionData.otherFileTypes = otherFileTypesData;
         }
         appDataList[index++] = appData;
         // A new context is created after every app and given the whole map, so icon entries of
         // earlier apps are passed again on each later pass.
         ApplicationIconHashContext iconHashContext = new ApplicationIconHashContext(context);
         iconHashContext.addIconHashes( desktopIdX, iconsByAppMap );
      }

      return appDataList;
   }

   /**
    * Takes a list of application executable paths and returns, for each application that is not installed
    * on some machines, the names of those machines. If there are no missing installations then it returns
    * null.
    *
    * @param desktopId
    * @param appExePaths
    * @return
    */
   public Desktop.MissingApplicationInstallationData[] validateInstalledApplications(DesktopId desktopId , String[] appExePaths) {

      PermissionUtil.enforceEntityPrivilege( apiCtx, desktopId, AdminPrivilege.POOL_VIEW,
            "Insufficient privilege to validate installed applications in Desktop");

      final DesktopIdX desktopIdX = new DesktopIdX(desktopId);
      final String desktopDN =  LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId());

      // This util is bound to the desktop id, so it can tell the pool's source type.
      DesktopManagerUtil managerUtil = new DesktopManagerUtil(apiCtx.getDALContext(), desktopIdX);

      Set<String> machineDNs = null;
      // View Composer and instant-clone pools list machines through the automated pool path; all
      // others list every machine DN of the pool.
      if(managerUtil.isViewComposerSourceType() || managerUtil.isInstantCloneEngineSourceType()) {
         machineDNs = managerUtil.getMachinesForAutomatedVdiPool(desktopDN);
      } else {
         machineDNs = managerUtil.getMachineDNs(desktopDN);
      }

      // A null or empty machine set faults here; past this check, machineDNs is not used again,
      // because verification goes through the pool DN.
      if (machineDNs == null || machineDNs.size() == 0) {
         throw FaultUtil.createInvalidRequest("Cannot discover installed applications since either Desktop has no registered Machine or failed to list the Machines. Desktop Id: %s",
               desktopIdX.getInternalId());
      }

      // A fixed-size list view over the caller's array; a null array throws here.
      List<String> applicationPaths = Arrays.asList(appExePaths);

      try {
         ApplicationDiscoverySupport appDiscovery = ApplicationDiscoverySupport.getInstance();
         // The final flag is true for View Composer or instant-clone pools, the same test that
         // chose how machines were listed.
         Map<String, Map<String, ApplicationDiscovery.VerificationResult>> verificationResults =
               appDiscovery.verifyApplicationsOnServerGroup(desktopDN /* serviceGroup */, applicationPaths,
                                                            managerUtil.isViewComposerSourceType() ||
                                                            managerUtil.isInstantCloneEngineSourceType());
         if (verificationResults == null) {
            return null;
         }
         // creates a map with key as appExePath and values as list of machineDNs where the app is not installed.
         Map<String, List<String>> missingAppToServerDNsMap = new HashMap<>();
         // Each machine's per-application results are folded into a map from application path to
         // the DNs of machines missing it.
         for (String machineDN: verificationResults.keySet()) {
            Map<String, ApplicationDiscovery.VerificationResult> appResults = verificationResults.get(machineDN);
            for (String appExePath: appResults.keySet()) {
               Boolean result = appResults.get(appExePath).getInstalled();
               // Only an explicit false counts as missing; a null installed flag, where the state
               // is unknown, is ignored.
               if (result != null && !result) {
                  List<String> serverDNs = missingAppToServerDNsMap.get(appExePath);
                  if (serverDNs == null) {
                     serverDNs = new ArrayList<>();
                     missingAppToServerDNsMap.put(appExePath, serverDNs);
                  }
                  serverDNs.add(machineDN);
               }
            }
         }
         // Null, not an empty array, signals that every application is installed everywhere it was
         // checked.
         if (missingAppToServerDNsMap.size() == 0) {
            return null;
         }

         int index = 0;
         Desktop.MissingApplicationInstallationData[] missingDataArray =
               new Desktop.MissingApplicationInstallationData[missingAppToServerDNsMap.size()];
         // Output order follows HashMap iteration, not the order of appExePaths.
         for (String appExePath: missingAppToServerDNsMap.keySet()) {
            List<String> serverDNs = missingAppToServerDNsMap.get(appExePath);
            String[] machineNames = new String[serverDNs.size()];
            int i = 0;
            for (String serverDN: serverDNs) {
               // Each machine DN is reduced to its object id, which is reported as the machine
               // name.
               String machineName = LocalLDAPObjectStoreFactories.MACHINE.getObjectId(serverDN);
               machineNames[i++] = machineName;
            }
            Desktop.MissingApplicationInstallationData missingData = new Desktop.MissingApplicationInstallationData();
            missingData.applicationExePath = appExePath;
            missingData.machineNames = machineNames;
            missingDataArray[index++] = missingData;
         }
         return missingDataArray;
      }
      catch ( ApplicationDiscoveryException e) {
         throw FaultUtil.createUnexpectedFault("ApplicationDiscoveryException while trying to validate installed applications on "
               + desktopIdX.getInternalId(), e);
      }
   }

   /**
    * Gives the image source of an automated instant-clone farm: IMAGE_CATALOG when the current or
    * the pending image has a stream id, otherwise VIRTUAL_CENTER. It returns null for untracked
    * pools and for other farm kinds. For example, a current image with no stream id plus a pending
    * image with one gives IMAGE_CATALOG.
    */
   private static String getAutomatedFarmImageSource(String objectId) {
      PoolInformation poolInfo = DesktopTracker.getInstance()
                                               .getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(objectId));

      // Lets derive the image source only if it is an automated instant clone pool
      if (poolInfo != null && poolInfo.isAutomatedInstantCloneFarm()) {
         // Each image is null-checked before its stream id is read; either image alone is enough.
         if ((poolInfo.getCurrentImage() != null &&
             poolInfo.getCurrentImage().getImageManagementStreamId() != null) ||
             (poolInfo.getPendingImage() != null &&
             poolInfo.getPendingImage().getImageManagementStreamId() != null)) {
            return "IMAGE_CATALOG";
         } else {
            return "VIRTUAL_CENTER";
         }
      }

      return null;
   }
}
