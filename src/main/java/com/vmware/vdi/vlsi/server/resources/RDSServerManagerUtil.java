/*
 * Gathers RDS server data from the local LDAP machine store and the desktop tracker, and turns raw
 * attribute values into API view objects such as health info, session settings, agent max-session
 * data, OS name and network labels. A combined entity definition joins LDAP attributes with
 * tracker attributes, so one filter by farm DN returns both sets for each server. Static
 * validators decide whether a machine may be shown as an RDS server or as a physical machine, and
 * raise an entity-not-found fault otherwise, based on OS type, single-user-mode flags and farm
 * membership. Maintenance helpers fill in pending base image paths and image management stream and
 * tag names, through a query context when one is given and through the stream and tag managers
 * otherwise. Instance methods use the DAL context taken from the API context at construction,
 * while static methods work on objects passed in or open a default context.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.ldapcontextpool.Util;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.health.FarmHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.FarmHealth.RDSServerHealthInfo;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer.AgentMaxSessionsData;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer.NetworkLabelData;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer.RDSServerAgentData;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer.RDSServerInfo;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer.RDSServerSessionSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer.RDSServerSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.RDSServer.RDSServerSummaryView;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream.ImageManagementStreamInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag.ImageManagementTagInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsEntityDefinition;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler.QueryContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamManager;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementTagManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one LDAP-only store and one combined LDAP plus tracker store, both bound to the caller's
 * DAL context, alongside static helpers that need no instance state.
 */
public class RDSServerManagerUtil {

   /**
    * LDAP-side attributes read through the machine factory: farm link, name, admin-set session
    * limit, OS version and object GUID.
    */
   private final static DALEntityDefinition RDSSERVER_LDAP_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.MACHINE,
         AttrDefn.asList(
         RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN,
         RDSServerInfoEntityDefinition.RDSSERVER_FARM_ID,
         RDSServerInfoEntityDefinition.RDSSERVER_NAME,
         RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_LDAP,
         RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION,
         RDSServerInfoEntityDefinition.RDSSERVER_OBJECT_GUID));

   /**
    * Runtime attributes supplied by the tracker factory; these are read together with the LDAP
    * ones only through the multistore definition.
    */
   private final static DALEntityDefinition RDSSERVER_DT_ENTITY = new DALEntityDefinition(
         RDSServerInfoEntityDefinition.dtFactory,
         AttrDefn.asList(
         RDSServerInfoEntityDefinition.RDSSERVER_STATUS,
         RDSServerInfoEntityDefinition.RDSSERVER_LOAD_PREFERENCE,
         RDSServerInfoEntityDefinition.RDSSERVER_LOAD_INDEX,
         RDSServerInfoEntityDefinition.RDSSERVER_AGENT_BUILD,
         RDSServerInfoEntityDefinition.RDSSERVER_AGENT_VERSION,
         RDSServerInfoEntityDefinition.RDSSERVER_MACHINE_TYPE,
         RDSServerInfoEntityDefinition.RDSSERVER_VC_OBJECTID,
         RDSServerInfoEntityDefinition.RDSSERVER_VM_MOID,
         RDSServerInfoEntityDefinition.RDSSERVER_SESSIONCOUNT)
   );

   /**
    * Starts as a copy-based wrapper of the LDAP definition; the tracker definition is appended in
    * the static block, so stores built from it serve both attribute sets.
    */
   private final static DALEntityDefinition RDSSERVER_MULTISTORE_ENTITY = new DALEntityDefinition(
         RDSSERVER_LDAP_ENTITY);

   static
   {
      // Runs at class initialisation, before any constructor can call getObjectStore on this
      // definition; without it, filters on the multistore would cover only the LDAP attributes.
      RDSSERVER_MULTISTORE_ENTITY.addEntityDefinition(RDSSERVER_DT_ENTITY);
   }


   /**
    * Used only by getFarmId for single-object reads by internal id.
    */
   private final DALObjectStore rdsServerLdapObjectStore;
   /**
    * Used by getRDSServerHealthInfo, where status, load and session count come from the tracker
    * side.
    */
   private final DALObjectStore rdsServerMultiObjectStore;
   /**
    * Kept for the single-attribute stores that updateAcessGroupDN and updateAdminFolderDN create
    * on each call.
    */
   private final DALContext dalContext;

   /**
    * Both stores are bound to the same DAL context, so reads through them share that context's
    * scope.
    */
   public RDSServerManagerUtil(ViewAPIContext context)
   {
      this.dalContext = context.getDALContext();
      this.rdsServerLdapObjectStore = RDSSERVER_LDAP_ENTITY.getObjectStore(context.getDALContext());
      this.rdsServerMultiObjectStore = RDSSERVER_MULTISTORE_ENTITY.getObjectStore(context.getDALContext());
   }

   /**
    * Returns one health entry per server object whose farm DN matches the farm, or an empty list
    * when none match; the paged result is closed by try-with-resources even if a read fails.
    */
   @SuppressWarnings("resource")
   public List<FarmHealth.RDSServerHealthInfo> getRDSServerHealthInfo(FarmIdX farmId)
   {

      List<FarmHealth.RDSServerHealthInfo> rdsServerHealthInfoList = new ArrayList<FarmHealth.RDSServerHealthInfo>();

      // The farm DN is built from the farm's internal id and matched case-insensitively against
      // each server's stored farm DN.
      AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN,
            LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId()));

      try (DALPagedResult pagedResult = rdsServerMultiObjectStore.filter(attrFilter);)
      {
         for (DALPartialObject po : pagedResult)
         {
            // The server id is wrapped from the partial object's id, so it refers to the same
            // machine entry that was filtered.
            RDSServerIdX rdsServerIdX = new RDSServerIdX(po.getObjectId());
            RDSServerHealthInfo rdsServerHealthInfo = new RDSServerHealthInfo();
            rdsServerHealthInfo.id = rdsServerIdX;
            rdsServerHealthInfo.status = po.get(RDSServerInfoEntityDefinition.RDSSERVER_STATUS);
            rdsServerHealthInfo.name = po.get(RDSServerInfoEntityDefinition.RDSSERVER_NAME);
            rdsServerHealthInfo.loadPreference = po.get(RDSServerInfoEntityDefinition.RDSSERVER_LOAD_PREFERENCE);
            rdsServerHealthInfo.loadIndex = po.get(RDSServerInfoEntityDefinition.RDSSERVER_LOAD_INDEX);
            rdsServerHealthInfo.agentBuildNumber = po.get(RDSServerInfoEntityDefinition.RDSSERVER_AGENT_BUILD);
            rdsServerHealthInfo.agentVersion = po.get(RDSServerInfoEntityDefinition.RDSSERVER_AGENT_VERSION);
            // Session settings come only from the admin-set LDAP limit; agent-reported limits are
            // not part of the health view.
            rdsServerHealthInfo.sessionSettings = populateSessionSettings(po);
            // Prefer the guest OS reported by vCenter, fall back to the stored OS version
            RDSServerAgentData agentData = new RDSServerAgentData();
            // Sets agentData.operatingSystem only for a managed VM found in the VM cache;
            // otherwise it stays null and the stored OS version is used.
            populateOSVersion(agentData, po);
            rdsServerHealthInfo.operatingSystem = agentData.operatingSystem != null ? agentData.operatingSystem :
                     (String) po.get(RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION) ;
            rdsServerHealthInfo.refId = po.get(RDSServerInfoEntityDefinition.RDSSERVER_OBJECT_GUID);
            Long sessionCount =  po.get(RDSServerInfoEntityDefinition.RDSSERVER_SESSIONCOUNT);
            // A missing tracker count is reported as zero: a null count gives 0, a count of 3L
            // gives 3.
            rdsServerHealthInfo.numSessions = (sessionCount == null) ? 0 : sessionCount.intValue();

            rdsServerHealthInfoList.add(rdsServerHealthInfo);
         }
      }
      return rdsServerHealthInfoList;
   }

   /**
    * Writes the given DN into the admin folder attribute of every server in the farm; each object
    * is written separately, so a failure partway leaves earlier servers already updated.
    */
   public void updateAcessGroupDN(FarmIdX farmId, String accessGroupDN)
   {
      AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN,
            LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId()));
      Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(RDSServerInfoEntityDefinition.RDSSERVER_ADMIN_FOLDER_DN);
      // A store with only the admin folder attribute is created per call, since only that
      // attribute is set and written.
      DALObjectStore objectStore = LocalLDAPObjectStoreFactories.MACHINE.createObjectStore(dalContext, attrDefns);
      try (DALPagedResult pagedResult = objectStore.filter(attrFilter);)
      {
         for (DALPartialObject po : pagedResult)
         {
            po.set(RDSServerInfoEntityDefinition.RDSSERVER_ADMIN_FOLDER_DN, accessGroupDN);
            po.write();
         }
      }
   }

    /**
     * Builds the machine DN from the internal id and passes it through Util.normaliseDN, giving
     * the normalised form used when DNs are compared.
     */
    public static String getRDSServerNormalizedDN(RDSServerIdX rdsServerId)
    {
        String dn = LocalLDAPObjectStoreFactories.MACHINE.getDN(rdsServerId.getInternalId());
        return Util.normaliseDN(dn);
    }

    /**
     * Reads only the farm id attribute; returns null when the server has no farm, and turns a
     * missing server object into an entity-not-found fault.
     */
    public FarmIdX getFarmId(RDSServerIdX rdsServerIdX)
    {
        Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(RDSServerInfoEntityDefinition.RDSSERVER_FARM_ID);
        try
        {
            DALPartialObject po = this.rdsServerLdapObjectStore.get(rdsServerIdX.getInternalId(), attrDefns);
            FarmId farmId = po.get(RDSServerInfoEntityDefinition.RDSSERVER_FARM_ID);
            return farmId == null ? null : new FarmIdX(farmId);
        }
        catch (ObjectNotFound e)
        {
            throw FaultUtil.createEntityNotFound(rdsServerIdX, "Requested entity does not exist");
        }
    }

    /**
     * Both parts are derived from the same partial object, which must carry the LDAP limit and the
     * agent-reported limit attributes.
     */
    public static void populateRDSServerSettings(RDSServerSettings settings, DALPartialObject po)
    {
       settings.sessionSettings = populateSessionSettings(po);
       settings.agentMaxSessionsData = populateAgentMaxSessionData(po);
    }

   /**
    * Integer.MAX_VALUE marks an unlimited agent limit: 50 gives LIMITED with 50 seen by the agent,
    * MAX_VALUE gives UNLIMITED with no count.
    */
   private static AgentMaxSessionsData populateAgentMaxSessionData(DALPartialObject po) {
      AgentMaxSessionsData agentMaxSessionsData = new AgentMaxSessionsData();
      Integer maxSessionAgent = po.get(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_AGENT);
      // Nothing reported by the agent leaves the data unset.
      if (maxSessionAgent == null) {
         return agentMaxSessionsData;
      }
      // The Integer is unboxed here, so the comparison is by value, not by reference.
      if (maxSessionAgent == Integer.MAX_VALUE) {
         agentMaxSessionsData.maxSessionsType = "UNLIMITED";
      } else {
         agentMaxSessionsData.maxSessionsType = "LIMITED";
         agentMaxSessionsData.maxSessionsSeenByAgent = maxSessionAgent;
      }
      return agentMaxSessionsData;
   }

   /**
    * Maps the admin-set limit to three states: null gives UNCONFIGURED, Integer.MAX_VALUE gives
    * UNLIMITED, and any other value, say 20, gives LIMITED with 20 as maxSessionsSetByAdmin.
    */
   private static RDSServerSessionSettings populateSessionSettings(DALPartialObject po) {
      RDSServerSessionSettings sessionSettings = new RDSServerSessionSettings();
      Integer maxSessionLdap = (Integer)po.get(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_LDAP);
      if (maxSessionLdap == null) {
         sessionSettings.maxSessionsType = "UNCONFIGURED";
      } else if (maxSessionLdap == Integer.MAX_VALUE) {
         sessionSettings.maxSessionsType = "UNLIMITED";
      } else {
         sessionSettings.maxSessionsType = "LIMITED";
         sessionSettings.maxSessionsSetByAdmin = maxSessionLdap;
      }
      return sessionSettings;
   }

    /**
     * Sets the same admin folder DN on each listed server; an empty list returns before any store
     * is created.
     */
    public void updateAdminFolderDN(String adminFolderDN, List<RDSServerIdX> rdsServers){
      if(rdsServers.isEmpty())
      {
         return;
      }
      Collection<AttrDefn<?>> attrDefns = AttrDefn.asList(RDSServerInfoEntityDefinition.RDSSERVER_ADMIN_FOLDER_DN);
      DALObjectStore objectStore = LocalLDAPObjectStoreFactories.MACHINE.createObjectStore(dalContext, attrDefns);

      List<String> objectIds = new ArrayList<String>();
      for(RDSServerIdX entityId : rdsServers)
      {
         objectIds.add(entityId.getInternalId());
      }

      // All ids are fetched in one call, and only the objects returned in the map are updated and
      // written, one at a time.
      Map<String, DALPartialObject> partialObjectMap = objectStore.getMultiple(objectIds);

      for(DALPartialObject po : partialObjectMap.values())
      {
         po.set(RDSServerInfoEntityDefinition.RDSSERVER_ADMIN_FOLDER_DN, adminFolderDN);
         po.write();
      }
    }

    /**
     * Opens a default DAL context, closed by try-with-resources, and reads the global settings
     * object by a null id; the stored Boolean is unboxed into the result.
     */
    public static boolean getEnableServerInSingleUserMode()
    {
       try (DefaultDALContext dalCtx = DefaultDALContext.get();)
       {
          DALObjectStore globalSettingsStore = GlobalSettingsEntityDefinition.GLOBALSETTINGS_ENTITY.getObjectStore(dalCtx);
          DALPartialObject po = globalSettingsStore.get(null, AttrDefn.asList(GlobalSettingsEntityDefinition.ENABLE_SERVER_IN_SINGLE_USER_MODE));
          return (Boolean) po.get(GlobalSettingsEntityDefinition.ENABLE_SERVER_IN_SINGLE_USER_MODE);
       }
    }

    /**
     * SERVER is always multi-user; SERVER_AS_DESKTOP is multi-user unless both flags are true,
     * e.g. global true and server false gives true; any other OS type gives false.
     */
    public static boolean isMultiUserOsVersion(String osVersion, boolean globalEnableServerInSingleUserMode, boolean serverEnabledInSingleUserMode)
    {
       MachineUtil.OSVersion version = MachineUtil.getOSVersion(osVersion);
       switch(version.getOSType()) {
       case SERVER_AS_DESKTOP:
          return !globalEnableServerInSingleUserMode || !serverEnabledInSingleUserMode;
       case SERVER:
          return true;
       default:
          return false;
       }
    }

    // Note that isMultiUserOsVersion(DALPartialObject) depends on the fact that RDSSERVER_IN_SINGLE_USER_MODE
    // will exist on DALPartialObject whenever RDSSERVER_OS_VERSION_NUMBER does. A violation of this will
    // cause an exception to be thrown in isMultiUserOsVersion(DALPartialObject).
    public static boolean isMultiUserOsVersion(DALPartialObject po)
    {
       // The OS type comes from the stored OS version number; the single-user flag and the global
       // setting are only read for SERVER_AS_DESKTOP.
       MachineUtil.OSVersion version = MachineUtil.getOSVersion((String)po.get(RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_NUMBER));
       switch(version.getOSType()) {
       case SERVER_AS_DESKTOP:
          // The per-server flag is checked first, so the global settings are read, opening a DAL
          // context, only when that server is in single-user mode.
          return !(Boolean)po.get(RDSServerInfoEntityDefinition.RDSSERVER_IN_SINGLE_USER_MODE) || !getEnableServerInSingleUserMode();
       case SERVER:
          return true;
       default:
          return false;
       }
    }

    public static boolean isRDSServerPartOfAutomatedFarm(RDSServerId id)
    {
       // The API id is converted to its internal id so the machine DN can be built, which is the
       // key the tracker's machine info is looked up by.
       RDSServerIdX idX = new RDSServerIdX(id);
       String rdsServerDN = LocalLDAPObjectStoreFactories.MACHINE.getDN(idX.getInternalId());
       MachineInformation minfo = DesktopTracker.getInstance().getMachineInfoByDn(rdsServerDN);
       // The automated-farm answer comes from the tracker's pool information for this machine's
       // DN, and is false when the tracker has none.
       PoolInformation poolInfo = minfo.getPoolInformation();
       return poolInfo != null && poolInfo.isAutomatedFarm();
    }

    public static boolean isRDSServerPartOfFarm(RDSServerId id)
    {
       RDSServerIdX idX = new RDSServerIdX(id);
       String rdsServerDN = LocalLDAPObjectStoreFactories.MACHINE.getDN(idX.getInternalId());
       MachineInformation minfo = DesktopTracker.getInstance().getMachineInfoByDn(rdsServerDN);
       // Any pool information counts as farm membership, whether the farm is automated or not.
       return minfo.getPoolInformation() != null;
    }

    /**
     * A server is shown when it runs a multi-user OS or belongs to an automated farm; otherwise
     * the caller gets entity-not-found, and the object must carry the OS version number and
     * single-user-mode attributes.
     */
    public static void validate(RDSServerId id, DALPartialObject po)
    {
       if (!isMultiUserOsVersion(po) && !isRDSServerPartOfAutomatedFarm(id))
       {
          throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
       }
    }

    public static void validate(ViewAPIContext ctx, RDSServerId id)
    {
       // The store reads only the two attributes that isMultiUserOsVersion needs from the object.
       DALObjectStore store = LocalLDAPObjectStoreFactories.MACHINE.createObjectStore(
             ctx.getDALContext(),
             AttrDefn.asList(
                RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_NUMBER,
                RDSServerInfoEntityDefinition.RDSSERVER_IN_SINGLE_USER_MODE));
       RDSServerIdX idX = new RDSServerIdX(id);

       try
       {
          // A missing object and a rejected server both end in the same fault, so callers cannot
          // tell the two cases apart.
          DALPartialObject po = store.get(idX.getInternalId());
          if (!isMultiUserOsVersion(po) && !isRDSServerPartOfAutomatedFarm(id))
          {
             throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
          }
       }
       catch (ObjectNotFound e1)
       {
          throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
       }
    }

    public static void validatePM(MachineId id, DALPartialObject po)
    {
       // checking a Physical Machine (PM = Physical Machine)
       String farmDn = (String) po.get(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN);
       // The reverse of the RDS check: an object with a farm DN or a multi-user OS is not a
       // physical machine and is reported as not found.
       if (farmDn != null || isMultiUserOsVersion(po))
       {
          throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
       }
    }

    public static void validatePM(ViewAPIContext ctx, MachineIdX idX)
    {
       // Reads from the physical-machine factory the farm DN plus the two attributes the OS check
       // needs, then applies the same rule as the object-based overload.
       DALObjectStore store = LocalLDAPObjectStoreFactories.PM.createObjectStore(
             ctx.getDALContext(),
             AttrDefn.asList(
                RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN,
                RDSServerInfoEntityDefinition.RDSSERVER_OS_VERSION_NUMBER,
                RDSServerInfoEntityDefinition.RDSSERVER_IN_SINGLE_USER_MODE));
       try
       {
          DALPartialObject po = store.get(idX.getInternalId());
          validatePM(idX, po);
       }
       catch (ObjectNotFound  e)
       {
          throw FaultUtil.createEntityNotFound(idX, "Requested entity does not exist");
       }
    }

    /**
     * Only objects whose machine type is MANAGED_VIRTUAL_MACHINE get an OS from the VM cache; any
     * other type leaves agentData unchanged.
     */
    public static void populateOSVersion(RDSServerAgentData agentData, DALPartialObject po) {
       String machineType = (String)po.get(RDSServerInfoEntityDefinition.RDSSERVER_MACHINE_TYPE);
       if ("MANAGED_VIRTUAL_MACHINE".equals(machineType)) {
          String vcId = (String)po.get(RDSServerInfoEntityDefinition.RDSSERVER_VC_OBJECTID);
          // A null result (no MOID or not cached) also leaves operatingSystem unchanged.
          CachedVirtualMachine cachedVm = getCachedVM(po);
          if (cachedVm != null) {
             agentData.operatingSystem = getVMOperatingSystem(cachedVm);
          }
       }
    }

   /**
    * The runtime guest id is preferred; the configured guest id is used when it is null, and
    * either is mapped to an OS string by MachineUtil.getVMOSString.
    */
   private static String getVMOperatingSystem(CachedVirtualMachine cachedVm)
   {
      String guestId = cachedVm.getGuestId();
      if(guestId == null) {
         guestId = cachedVm.getConfigGuestId();
      }
      return MachineUtil.getVMOSString(guestId);
   }

   /**
    * Returns null when the object has no VM MOID or the cache lookup by vCenter id and MOID throws
    * NotInCacheException.
    */
   private static CachedVirtualMachine getCachedVM(DALPartialObject po)
   {
      String vmMoid = (String)po.get(RDSServerInfoEntityDefinition.RDSSERVER_VM_MOID);
      if (vmMoid == null) {
         return null;
      }
      String vcId = (String)po.get(RDSServerInfoEntityDefinition.RDSSERVER_VC_OBJECTID);
      try {
          return CachedVirtualMachine.get(vcId, vmMoid);
      } catch(NotInCacheException e) {
          return null;
      }
   }

   /**
    * Acts only when maintenance data exists, no pending base image path is set yet, and the server
    * belongs to a farm; the farm's pending paths and pending image management ids are then read in
    * one fetch.
    */
   public static void populateMaintenanceData(ViewAPIContext context, RDSServerInfo serverInfo)
   {
       if ((serverInfo.rdsServerMaintenanceData != null)
             && (StringUtils.isEmpty(serverInfo.rdsServerMaintenanceData.pendingBaseImagePath))
             && (serverInfo.base.farm != null))
       {
           FarmIdX farmIdX = new FarmIdX(serverInfo.base.farm);
           DALPartialObject farmPO = new FarmManagerUtil(context).getFarmPO(
                   farmIdX,
                   FarmEntityDefinition.ICE_PENDING_PARENT_VM_PATH,
                   FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH,
                   FarmEntityDefinition.IM_PENDING_STREAM_ID,
                   FarmEntityDefinition.IM_PENDING_TAG_ID);
           // Pool info is looked up by the farm DN built from the fetched object's id; when it is
           // null the paths are not copied, but the stream and tag names are still resolved.
           PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(
                   LocalLDAPObjectStoreFactories.FARM.getDN(farmPO.getObjectId()));
           if (poolInfo != null) {
               DesktopPool.Image pendingImage = poolInfo.getPendingImage();
               DesktopPool.ImageState pendingImageState = pendingImage != null ? pendingImage.getParentImageState() : null;
               // Paths are copied unless a pending image exists and is FAILED, READY_HELD, or held
               // by the pending operation: no pending image copies them, a FAILED state skips
               // them.
               if ((pendingImage == null) ||
                   !((pendingImageState == DesktopPool.ImageState.FAILED)
                       || (pendingImageState == DesktopPool.ImageState.READY_HELD)
                       || poolInfo.getNgvcOperation().isPendingParentImageHeld()))
               {
                   serverInfo.rdsServerMaintenanceData.setPendingBaseImagePath((String) farmPO.get(
                           FarmEntityDefinition.ICE_PENDING_PARENT_VM_PATH));
                   serverInfo.rdsServerMaintenanceData.setPendingBaseImageSnapshotPath((String) farmPO.get(
                           FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH));
               }
           }
           // A query context supplies the stream and tag lookups; any other context goes through
           // the managers with isPending set, so only the pending names are filled.
           if (context instanceof QueryContext)
           {
               ImageManagementStreamInfo imStreamInfo =
                       RDSServerQueryUtil.getIMStreamInfoFromQueryContext(
                               (QueryContext) context, (ImageManagementStreamId)
                                       farmPO.get(FarmEntityDefinition.IM_PENDING_STREAM_ID));

               if (imStreamInfo != null)
               {
                   serverInfo.rdsServerMaintenanceData.setPendingImageManagementStreamName(
                           imStreamInfo.base.name);
               }
               ImageManagementTagInfo imTagInfo =
                       RDSServerQueryUtil.getIMTagInfoFromQueryContext(
                               (QueryContext) context, (ImageManagementTagId)
                                       farmPO.get(FarmEntityDefinition.IM_PENDING_TAG_ID));
               if (imTagInfo != null)
               {
                   serverInfo.rdsServerMaintenanceData.setPendingImageManagementTagName(
                           imTagInfo.base.name);
               }
           }
           else
           {
               /*
                Resolve names for stream and tags from pending image
                 */
               populateImageManagementData(context,
                       (ImageManagementStreamId)
                               farmPO.get(FarmEntityDefinition.IM_PENDING_STREAM_ID),
                       (ImageManagementTagId)
                               farmPO.get(FarmEntityDefinition.IM_PENDING_TAG_ID),
                       serverInfo, true);
           }
       }
   }

   /**
    * Fills the current and the pending stream and tag names, each only when its lookup returns
    * info; rdsServerMaintenanceData must already be set on serverInfo.
    */
   public static void populateImageManagementData(DALPartialObject po, RDSServerInfo serverInfo, QueryContext context){
      ImageManagementStreamInfo imStreamInfo = RDSServerQueryUtil.getIMStreamInfoFromQueryContext(
            (QueryContext)context,
            po.get(RDSServerInfoEntityDefinition.IMAGE_MANAGEMENT_STREAM_ID));

      if (imStreamInfo != null) {
         serverInfo.rdsServerMaintenanceData.setImageManagementStreamName(
               imStreamInfo.base.name);
      }

      ImageManagementTagInfo imTagInfo = RDSServerQueryUtil.getIMTagInfoFromQueryContext(
            (QueryContext)context,
            po.get(RDSServerInfoEntityDefinition.IMAGE_MANAGEMENT_TAG_ID));

      if (imTagInfo != null) {
         serverInfo.rdsServerMaintenanceData.setImageManagementTagName(
               imTagInfo.base.name);
      }

       /*
        Resolve names for pending stream and tag
         */
      imStreamInfo = RDSServerQueryUtil.getIMStreamInfoFromQueryContext(
            (QueryContext)context,
            po.get(RDSServerInfoEntityDefinition.PENDING_IMAGE_MANAGEMENT_STREAM_ID));

      if (imStreamInfo != null) {
         serverInfo.rdsServerMaintenanceData.setPendingImageManagementStreamName(
               imStreamInfo.base.name);
      }

      imTagInfo = RDSServerQueryUtil.getIMTagInfoFromQueryContext(
            (QueryContext)context,
            po.get(RDSServerInfoEntityDefinition.PENDING_IMAGE_MANAGEMENT_TAG_ID));

      if (imTagInfo != null) {
         serverInfo.rdsServerMaintenanceData.setPendingImageManagementTagName(
               imTagInfo.base.name);
      }
   }

    /**
     * Populates image management data (tag, stream names) using the image management stream and tag managers.
     * When isPending is set, the pending stream and tag names are filled in instead of the current ones.
     */
    public static void populateImageManagementData(ViewAPIContext context,
            ImageManagementStreamId imageManagementStreamId,
            ImageManagementTagId imageManagementTagId,
            RDSServerInfo serverInfo, boolean isPending)
    {
        /*
         Resolve names for stream and tag
          */
        ImageManagementStreamManager imsMgr = new ImageManagementStreamManager(context);
        // The manager is created even when the id is null; a lookup happens only for a non-null
        // id, and a name is set only when the stream is found.
        if (imageManagementStreamId != null)
        {
            ImageManagementStreamInfo imsInfo = imsMgr.getStream(imageManagementStreamId);
            if (imsInfo!=null)
            {
                if (isPending)
                    serverInfo.rdsServerMaintenanceData.setPendingImageManagementStreamName(
                            imsInfo.base.name);
                else
                    serverInfo.rdsServerMaintenanceData.setImageManagementStreamName(
                            imsInfo.base.name);
            }
        }

        // Same rule as for the stream: a null id or a tag that is not found leaves both tag names
        // unchanged.
        ImageManagementTagManager imtMgr = new ImageManagementTagManager(context);
        if (imageManagementTagId != null)
        {
            ImageManagementTagInfo imtInfo = imtMgr.getTag(imageManagementTagId);
            if (imtInfo!=null)
            {
                if (isPending)
                    serverInfo.rdsServerMaintenanceData.setPendingImageManagementTagName(
                            imtInfo.base.name);
                else
                    serverInfo.rdsServerMaintenanceData.setImageManagementTagName(
                            imtInfo.base.name);
            }
        }
    }


   /**
    * The detail view and the summary view share getNetworkLabels, so both list the labels the same
    * way.
    */
   public static void populateNetworkLabelData(RDSServerInfo serverInfo, DALPartialObject po) {
        serverInfo.networkLabels = getNetworkLabels(po);
    }

    public static void populateNetworkLabelData(RDSServerSummaryView serverSummary,
            DALPartialObject po)
    {
        serverSummary.networkLabels = getNetworkLabels(po);
    }

   /**
    * Turns the map of NIC name to network label name into an array with one element per entry, in
    * the map's iteration order; a null map gives an empty array.
    */
   private static NetworkLabelData[] getNetworkLabels(DALPartialObject po)
    {
        List<NetworkLabelData> networkLabels = new ArrayList<>();
        @SuppressWarnings("unchecked")
        Map<String, String> networkLabelMap = (Map<String, String>) po.get(
                RDSServerInfoEntityDefinition.AUTO_ASSIGNED_NETWORK_LABELS);
        if (networkLabelMap != null) {
            for (Entry<String, String> networkLabelInfo : networkLabelMap.entrySet())
            {
                NetworkLabelData data = new NetworkLabelData();
                data.nicName = networkLabelInfo.getKey();
                data.networkLabelName = networkLabelInfo.getValue();
                networkLabels.add(data);
            }
        }
        return networkLabels.toArray(new NetworkLabelData[networkLabels.size()]);
    }

}
