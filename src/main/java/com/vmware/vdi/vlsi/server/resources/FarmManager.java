/*
 * Manages RDS server farms through the View API. It discovers the applications installed on a
 * farm's servers and reports which requested executables are missing on which servers. It adds
 * servers to and removes them from the farm's stored list of server DNs, and it finds the hidden
 * desktop linked to a farm. The public instance methods enforce a farm privilege through
 * PermissionUtil, resolve the farm's DN from FarmIdX, and read the server DN list through
 * FarmManagerUtil. Membership changes write the whole updated list back through updateRDSServerDNs
 * and then reset each affected server's admin folder DN. A finally block sends one event per
 * changed server on success, or a single failure event otherwise.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonobjects.InstalledApplication;
import com.vmware.vdi.commonobjects.OtherFileType;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.ApplicationDiscoverySupport;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.sessionclientapi.ApplicationDiscovery;
import com.vmware.vdi.sessionclientapi.ApplicationDiscoveryException;
import com.vmware.vdi.sessionclientapi.NoServersAvailableException;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.resources.FarmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StringUtils;

/**
 * FarmManager. Aids to manage Farm
 *
 */
public class FarmManager {
   private static final FarmUtil.FarmInfoUtil INFO_UTIL = new FarmUtil.FarmInfoUtil();
   private static final FarmUtil.FarmSummaryViewUtil SUMMARY_VIEW_UTIL = new FarmUtil.FarmSummaryViewUtil();
   private static final FarmUtil.FarmSpecUtil SPEC_UTIL = new FarmUtil.FarmSpecUtil();
   /**
    * Static, so every FarmManager shares it; events are created, given change info and sent
    * through this one logger.
    */
   private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();

   public static final int MANUAL_FARM_SERVERPOOLTYPE = 8;
   public static final int AUTOMATED_FARM_SERVERPOOLTYPE = 16;
   public static final int AUTOMATED_IC_FARM_SERVERPOOLTYPE = 19;
   public static final String AUTOMATED_IC = "AUTOMATED_IC";

   private final DALObjectStore objectStore;
   /**
    * Read before a membership change to get the farm's display name, type, folder DN and deleting
    * flag.
    */
   private final DALObjectStore readObjectStore;
   /**
    * Used only by updateRDSServerDNs to rewrite the farm's server DN attribute.
    */
   private final DALObjectStore serverDNsObjectStore;
   /**
    * Read after a successful add or remove to look up each changed server's name for its event.
    */
   private final DALObjectStore rdsServerCombinedStore;
   private final FarmManagerUtil farmManagerUtil;
   private final RDSServerManagerUtil rdsServerManagerUtil;
   private final ApplicationManagerUtil applicationManagerUtil;
   /**
    * Deletes the VMs of servers removed from an automated farm.
    */
   private final FarmDeletionManager deletionManager;
   private final ViewAPIContext apiCtx;

   /**
    * Constructor
    * @param context ViewAPIContext
    */
   public FarmManager(ViewAPIContext context) {
      // Every store and helper below is built from this one context's DAL context, so a call's
      // reads and writes go through the caller's session.
      this.apiCtx = context;
      this.objectStore = FarmEntityDefinition.FARM_INFO_ENTITY.getObjectStore(context.getDALContext());
      this.readObjectStore =  FarmEntityDefinition.FARM_INFO_ENTITY_READ.getObjectStore(context.getDALContext());
      this.serverDNsObjectStore = FarmEntityDefinition.FARM_INFO_RDS_SERVER_DNS_ENTITY.getObjectStore(context.getDALContext());
      this.rdsServerCombinedStore = RDSServerInfoEntityDefinition.RDSSERVER_INFO_ENTITY.getObjectStore(context.getDALContext());
      this.farmManagerUtil = new FarmManagerUtil(context);
      this.rdsServerManagerUtil = new RDSServerManagerUtil(context);
      this.applicationManagerUtil = new ApplicationManagerUtil(context);
      this.deletionManager = new FarmDeletionManager(context);
   }

   /**
    * Discover list of installed applications in a Farm
    * @param farmId Farm Id
    * @return list of applicationBaseData
    */
    public Application.ApplicationDiscoveryData[] discoverInstalledApplications(FarmId farmId) {
        // Only POOL_VIEW is needed, since discovery changes nothing; the check runs before the
        // farm is validated or contacted.
        PermissionUtil.enforceEntityPrivilege(this.apiCtx, farmId, AdminPrivilege.POOL_VIEW,
                "Insufficient privilege to discover installed applications in Farm");

        FarmIdX farmIdX = new FarmIdX(farmId);
        farmManagerUtil.validate(farmId);
        // Discovery addresses the farm's servers as one group by the farm's LDAP DN, not by its
        // id.
        String farmDN = LocalLDAPObjectStoreFactories.FARM.getDN(farmIdX.getInternalId());

        List<String> rdsServerDNs = farmManagerUtil.getRDSServerDNs(farmIdX);
        // Only a null list is treated as no registered servers; an empty list is not rejected
        // here.
        if (rdsServerDNs == null) {
           throw FaultUtil.createInvalidRequestWithErrorCode(
                  ErrorCodes.ERROR_CODES.NO_RDSSERVERS_IN_FARM.name(),
                  "Cannot discover installed applications since Farm has no registered RDSServers. Farm Id: %s",
                  new Object[] {farmIdX.getInternalId()});
        }
        try {
           ApplicationDiscoverySupport appDiscovery = ApplicationDiscoverySupport.getInstance();
           List<InstalledApplication> installedApplicationList = appDiscovery.listApplicationsOnServerGroup(farmDN);

           // A null discovery result is passed on as null, not as an empty array, so callers must
           // handle null.
           if (installedApplicationList == null) {
              return null;
           } else {
              return populateDiscoveredApplicationBaseList(farmIdX, installedApplicationList, apiCtx);
          }
        } catch (NoServersAvailableException e) {
           throw FaultUtil.createInvalidStateWithErrorCode(
                  ErrorCodes.ERROR_CODES.SERVER_NOT_AVAILABLE.name(),
                  farmIdX, "Farm %s has no servers available for application discovery",
                  new Object[] {farmIdX.getInternalId()});
        } catch (ApplicationDiscoveryException e) {
           String errorMessage = "ApplicationDiscoveryException while trying to discover installed applications on " + farmIdX.getInternalId();
           throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.APPLICATION_DISCOVERY_FAILED.name(),
                  errorMessage, new Object[] { e });
        }
     }

   /**
    * Populate the application base data from list of {@link InstalledApplication}
    * @param farmIdX Id of the farm where the application is discovered
    * @param installedApplicationList list of {@link InstalledApplication}
    * @param context ViewAPIContext
    * @return
    * <p>
    * ApplicationDiscoveryData[]
    */
   static Application.ApplicationDiscoveryData[] populateDiscoveredApplicationBaseList(FarmIdX farmIdX,
         List<InstalledApplication> installedApplicationList, ViewAPIContext context) {
      // One output slot per discovered application, filled in input order, so index always equals
      // the number of applications already converted.
      Application.ApplicationDiscoveryData[] appDataList =
            new Application.ApplicationDiscoveryData[installedApplicationList.size()];
      int index = 0;
      // Keyed by executable path; an application with the same path as an earlier one replaces its
      // icon list, and ConcurrentHashMap rejects a null path or list.
      Map<String, List<String>> iconsByAppMap = new ConcurrentHashMap<String, List<String>>();
      for (InstalledApplication installedApp : installedApplicationList) {
         Application.ApplicationDiscoveryData appData = new Application.ApplicationDiscoveryData();
         appData.executionData = new Application.ApplicationExecutionData();
         appData.executionData.executablePath = installedApp.getExecutablePath();
         appData.executionData.publisher = installedApp.getPublisher();
         appData.executionData.version = installedApp.getVersion();
         appData.name = installedApp.getDisplayName();
         appData.executionData.farm = farmIdX;

         List<String> iconIds = installedApp.getIconIds();
         // getIconIds must not return null; only applications with at least one icon id are
         // recorded for hashing.
         if (!iconIds.isEmpty()) {
            iconsByAppMap.put(appData.executionData.executablePath, iconIds);
         }

         Map<String, String> extensions = installedApp.getExtensions();
         // Each map key becomes a file type and its value the description; the array follows the
         // map's iteration order.
         if (extensions != null) {
            Application.FileTypeData[] fileTypes = new Application.FileTypeData[extensions.size()];
            int i = 0;
            for (Map.Entry<String, String> extension : extensions.entrySet()) {
               Application.FileTypeData fileTypeData = new Application.FileTypeData();
               fileTypeData.fileType = extension.getKey();
               // StringUtils.isEmpty is true for both null and "", so in either case the
               // description stays unset.
               if (!StringUtils.isEmpty(extension.getValue())) {
                  fileTypeData.description = extension.getValue();
               }
               fileTypes[i++] = fileTypeData;
            }
            appData.executionData.fileTypes = fileTypes;
         }

         List<OtherFileType> otherFileTypes = installedApp.getOtherFileTypes();
         // Copies each extra file type field by field: type as is, value as name, friendly name as
         // description.
         if (otherFileTypes != null) {
            Application.OtherFileTypeData[] otherFileTypesData = new Application.OtherFileTypeData[otherFileTypes.size()];
            int i = 0;
            for (OtherFileType otherFileType : otherFileTypes) {
               Application.OtherFileTypeData otherFileTypeData = new Application.OtherFileTypeData();
               otherFileTypeData.type = otherFileType.getType();
               otherFileTypeData.name = otherFileType.getValue();
               otherFileTypeData.description = otherFileType.getFriendlyName();
               otherFileTypesData[i++] = otherFileTypeData;
            }
            appData.executionData.otherFileTypes = otherFileTypesData;
         }

         appDataList[index++] = appData;
      }
      // Icon hashes are stored once for the whole farm after every application is built; if no
      // application had icons the map passed is empty.
      ApplicationIconHashContext iconHashContext = new ApplicationIconHashContext(context);
      iconHashContext.addIconHashes(farmIdX, iconsByAppMap);
      return appDataList;
   }

   /**
    * Validate installed applications in a Farm
    * @param farmId Farm Id
    * @param appExePaths list of application exe paths to verify
    * @return list of {@link Farm.MissingApplicationInstallationData}
    */
   public Farm.MissingApplicationInstallationData [] validateInstalledApplications(FarmId farmId,
         String [] appExePaths) {
      // Same POOL_VIEW check as discovery, since verifying installs changes nothing.
      PermissionUtil.enforceEntityPrivilege(this.apiCtx, farmId, AdminPrivilege.POOL_VIEW,
            "Insufficient privilege to validate installed applications in Farm");

      FarmIdX farmIdX = new FarmIdX(farmId);
      farmManagerUtil.validate(farmId);
      String farmDN = LocalLDAPObjectStoreFactories.FARM.getDN(farmIdX.getInternalId());

      List<String> rdsServerDNs = farmManagerUtil.getRDSServerDNs(farmIdX);
      // Same null check as discovery, but it raises a plain invalid-request fault without an error
      // code.
      if (rdsServerDNs == null) {
         throw FaultUtil.createInvalidRequest(
               "Cannot discover installed applications since Farm has no registered RDSServers. Farm Id: %s",
               farmIdX.getInternalId());
      }

      // Arrays.asList wraps the caller's array without copying and throws NullPointerException if
      // appExePaths is null.
      List<String> applicationPaths = Arrays.asList(appExePaths);
      try {
          ApplicationDiscoverySupport appDiscovery = ApplicationDiscoverySupport.getInstance();
          Map<String, Map<String, ApplicationDiscovery.VerificationResult>> verificationResults =
                appDiscovery.verifyApplicationsOnServerGroup(farmDN, applicationPaths, false);

          // Results are keyed first by server DN, then by executable path.
          if (verificationResults == null) {
             return null;
          } else {
             Map<String, List<String>> missingAppToServerDNsMap = new HashMap<String, List<String>>();
             for (String rdsServerDN : verificationResults.keySet()) {
                Map<String, ApplicationDiscovery.VerificationResult> appResults = verificationResults.get(rdsServerDN);
                for (String appExePath : appResults.keySet()) {
                   Boolean result = appResults.get(appExePath).getInstalled();
                   // A null installed flag counts as unknown, not missing; only an explicit false
                   // is reported.
                   if (result == null || result.booleanValue()) {
                      continue;
                   }

                   // Turns the per-server results into per-application lists of servers lacking
                   // the application, e.g. server A missing x.exe and server B missing x.exe and
                   // y.exe gives x.exe to [A, B] and y.exe to [B], so two entries are returned.
                   List<String> serverDNs = missingAppToServerDNsMap.get(appExePath);
                   if (serverDNs == null) {
                      serverDNs = new ArrayList<String>();
                      missingAppToServerDNsMap.put(appExePath, serverDNs);
                   }
                   serverDNs.add(rdsServerDN);
                }
             }

             if (missingAppToServerDNsMap.size() == 0) {
                // When nothing is missing the result is null rather than an empty array.
                return null;
             } else {
                int index = 0;
                Farm.MissingApplicationInstallationData[] missingDataArray =
                      new Farm.MissingApplicationInstallationData[missingAppToServerDNsMap.size()];
                for (String appExePath : missingAppToServerDNsMap.keySet()) {
                   List<String> serverDNs = missingAppToServerDNsMap.get(appExePath);
                   String[] rdsServerNames = new String[serverDNs.size()];
                   int i = 0;
                   for (String serverDN : serverDNs) {
                      // Each server DN is turned back into its machine object id, which is what
                      // the result reports as the server name.
                      String rdsServerName = LocalLDAPObjectStoreFactories.MACHINE.getObjectId(serverDN);
                      rdsServerNames[i++] = rdsServerName;
                   }

                   Farm.MissingApplicationInstallationData missingData = new Farm.MissingApplicationInstallationData();
                   missingData.applicationExePath = appExePath;
                   missingData.rdsServerNames = rdsServerNames;
                   missingDataArray[index++] = missingData;
                }

                return missingDataArray;
             }
         }
      } catch (ApplicationDiscoveryException e) {
          throw FaultUtil.createUnexpectedFault("ApplicationDiscoveryException while trying to validate installed applications on "
                                                 + farmIdX.getInternalId(), e);
      }
   }

  /**
   * This will add the number of RDSServers to Manual Farms
   *
   * @param farmId Farm Id
   * @param rdsServerIds List of RDSServer Ids
   */
  public void addRDSServers(FarmId farmId, RDSServerId[] rdsServerIds) {
    FarmIdX farmIdX = new FarmIdX(farmId);
    // Starts as the public id so the failure event still has a name if the farm read or anything
    // after it throws.
    String displayName = farmIdX.getId(); // backup for error handling (in finally)

    // Read before the privilege check; null means the farm has no servers yet, so the new ones are
    // appended to an empty list.
    List<String> rdsServerDNs = farmManagerUtil.getRDSServerDNs(farmIdX);

    if (rdsServerDNs == null) {
      rdsServerDNs = new ArrayList<String>();
    }

    boolean success = false;
    List<RDSServerIdX> addedServers = new ArrayList<RDSServerIdX>();
    try {
      PermissionUtil.enforceEntityPrivilege(this.apiCtx, farmId, AdminPrivilege.POOL_MANAGEMENT,
          "Insufficient privilege to add RDSServers to Farm");

      DALObjectStore.DALPartialObject po = readObjectStore.get(farmIdX.getInternalId());
      displayName = (String) po.get(FarmEntityDefinition.FARMINFO_DISPLAY_NAME);
      // Only the AUTOMATED type is refused here; any other type goes on to validation.
      if (po.get(FarmEntityDefinition.FARMINFO_TYPE)
          .equals("AUTOMATED")) {
         throw FaultUtil.createInvalidRequest(
               "RDS Servers cannot be added to Automated Farm. FarmId: %s",
               farmIdX.getInternalId());
      }

      FarmManagerUtil.validate(farmId, po);

      // The current DN list is passed in and tested afterwards, so this call is relied on to
      // append the new servers' DNs to it; the servers it returns drive the folder update and the
      // events.
      addedServers =
            farmManagerUtil.populateUpdatedRDSServerDNsForFarm(rdsServerIds, rdsServerDNs,
                  this.rdsServerManagerUtil);

      // If the list is still empty nothing is written and success stays false, so a failure event
      // is sent even though no exception was thrown.
      if (!rdsServerDNs.isEmpty()) {
         updateRDSServerDNs(farmIdX, rdsServerDNs);
         // Added servers take the farm's folder DN, placing them in the same access group as the
         // farm.
         String accessGroupDN = (String) po.get(FarmEntityDefinition.FARMINFO_FOLDER_DN);
         rdsServerManagerUtil.updateAdminFolderDN(accessGroupDN, addedServers);
         success = true;
      }
    } finally {
      // Runs whether or not the try block threw; after the failure event is sent, any exception
      // from the try block keeps propagating to the caller.
      if (success) {
        List<String> rdsServerInternalIds = new ArrayList<String>();
        for (RDSServerIdX idx : addedServers) {
          rdsServerInternalIds.add(idx.getInternalId());
        }
        // One batched read fetches the names of all added servers; each event reads its server's
        // name from this map.
        Map<String, DALObjectStore.DALPartialObject> rdsServerPOMap =
              this.rdsServerCombinedStore.getMultiple(rdsServerInternalIds);

        for (RDSServerIdX rdsServerIdX : addedServers) {
          // One event per added server, with ADD change info that records the server's name.
          Event event = this.eventLogger.create(EventType.VLSI_FARM_RDSSERVER_ADDED, apiCtx);
          event.put(EventAttribute.PROP_VIEW_API_FARM_ID, farmIdX.getId());
          event.put(EventAttribute.PROP_FARM_ID, farmIdX.getInternalId());
          event.put(EventAttribute.PROP_FARM_DISPLAY_NAME, displayName);
          event.put(EventAttribute.PROP_VIEW_API_RDSSERVER_ID, rdsServerIdX.getId());
          event.put(EventAttribute.PROP_RDSSERVER_ID, rdsServerIdX.getInternalId());
          event.put(EventAttribute.PROP_RDSSERVER_DISPLAY_NAME, (Object) rdsServerPOMap
              .get(rdsServerIdX.getInternalId()).get(RDSServerInfoEntityDefinition.RDSSERVER_NAME));
          this.eventLogger.addChangeInfo(
              event,
              ViewAPIEventLogger.ChangeType.ADD,
              EventAttribute.PROP_RDSSERVER_DISPLAY_NAME.toString(),
              (String) rdsServerPOMap.get(rdsServerIdX.getInternalId()).get(
                  RDSServerInfoEntityDefinition.RDSSERVER_NAME));
          this.eventLogger.send(event);
        }
      } else {
        // log failure event
        Event event = this.eventLogger.create(EventType.VLSI_FARM_RDSSERVER_ADD_FAILED, apiCtx);
        event.put(EventAttribute.PROP_VIEW_API_FARM_ID, farmIdX.getId());
        event.put(EventAttribute.PROP_FARM_ID, farmIdX.getInternalId());
        event.put(EventAttribute.PROP_FARM_DISPLAY_NAME, displayName);
        this.eventLogger.send(event);
      }
    }
  }

  /**
   * Remove RDSServers from Farm
   *
   * @param farmId Farm Id
   * @param rdsServerIds RDSServers Ids
   */
  public void removeRDSServers(FarmId farmId, RDSServerId[] rdsServerIds) {
    FarmIdX farmIdX = new FarmIdX(farmId);
    // Kept as the public id until the farm is read, so the failure event has a name even when the
    // read fails.
    String displayName = farmIdX.getId(); // backup for error handling (in finally)

    boolean success = false;
    List<RDSServerIdX> removedServers = new ArrayList<RDSServerIdX>();
    try {
      PermissionUtil.enforceEntityPrivilege(this.apiCtx, farmId, AdminPrivilege.POOL_MANAGEMENT,
          "Insufficient privilege to remove RDSServers from Farm");

      DALObjectStore.DALPartialObject po = readObjectStore.get(farmIdX.getInternalId());
      displayName = (String) po.get(FarmEntityDefinition.FARMINFO_DISPLAY_NAME);
      FarmManagerUtil.validate(farmId, po);

      String farmType = (String) po.get(FarmEntityDefinition.FARMINFO_TYPE);
      // Only a manual farm flagged as deleting is refused; an automated farm with the flag set
      // passes this check.
      if ("MANUAL".equals(farmType)
            && Boolean.TRUE.equals(po.get(FarmEntityDefinition.FARMINFO_DELETING))) {
         throw FaultUtil.createInvalidRequest("Farm is being deleted");
      }

      List<String> rdsServerDNs = farmManagerUtil.getRDSServerDNs(farmIdX);

      // Unlike addRDSServers, a null list is a fault here, since there is nothing to remove.
      if (rdsServerDNs == null) {
         throw FaultUtil
               .createInvalidRequest("Farm LDAP has no RDSServerIds to remove. FarmId: %s",
                     farmIdX.getInternalId());
      }

      boolean needToUpdate = false;
      List<RDSServerIdX> updatedServerIds = new ArrayList<>();
      // A null id array removes nothing, so needToUpdate and success stay false and only the
      // failure event is sent.
      if (rdsServerIds != null) {
         for (RDSServerId rdsServerId : rdsServerIds) {
            RDSServerIdX rdsServerIdX = new RDSServerIdX(rdsServerId);
            String rdsServerDN = LocalLDAPObjectStoreFactories.MACHINE
                  .getDN(rdsServerIdX.getInternalId());
            // Any id not in the farm aborts the whole call before anything is written, even if
            // earlier ids matched; a repeated id also fails, because its DN was already taken out
            // of the list.
            if (!rdsServerDNs.contains(rdsServerDN)) {
               throw FaultUtil
                     .createInvalidRequest(
                           "Failed to remove RDSServers from Farm. RDSServer %s does not belong to Farm %s",
                           rdsServerIdX.getInternalId(), farmIdX.getInternalId());
            } else {
               rdsServerDNs.remove(rdsServerDN);
               updatedServerIds.add(rdsServerIdX);
               needToUpdate = true;
               removedServers.add(rdsServerIdX);
            }
         }
      }

      if (needToUpdate) {
         // The reduced list is stored first; then the removed servers' admin folder DN is set to
         // null, detaching them from the farm's access group.
         updateRDSServerDNs(farmIdX, rdsServerDNs);
         this.rdsServerManagerUtil.updateAdminFolderDN(null, updatedServerIds);
         // Only for automated farms are the removed servers' VMs deleted from disk, and only after
         // the DN list and folder changes are written.
         if ("AUTOMATED".equals(farmType)) {
            for (RDSServerIdX removedServer : removedServers) {
               String removedServerDN =
                     LocalLDAPObjectStoreFactories.MACHINE.getDN(removedServer.getInternalId());
               this.deletionManager.deleteVMFromDisk(removedServerDN);
            }
         }
         success = true;
      }
    } finally {
      if (success) {
        // Same event pattern as addRDSServers, but with REMOVE change info for each removed
        // server.
        List<String> rdsServerInternalIds = new ArrayList<String>();
        for (RDSServerIdX idx : removedServers) {
          rdsServerInternalIds.add(idx.getInternalId());
        }
        Map<String, DALObjectStore.DALPartialObject> rdsServerPOMap =
              this.rdsServerCombinedStore.getMultiple(rdsServerInternalIds);
        for (RDSServerIdX rdsServerIdX : removedServers) {
          Event event = this.eventLogger.create(EventType.VLSI_FARM_RDSSERVER_REMOVED, apiCtx);
          event.put(EventAttribute.PROP_VIEW_API_FARM_ID, farmIdX.getId());
          event.put(EventAttribute.PROP_FARM_ID, farmIdX.getInternalId());
          event.put(EventAttribute.PROP_FARM_DISPLAY_NAME, displayName);
          event.put(EventAttribute.PROP_RDSSERVER_ID, rdsServerIdX.getInternalId());
          event.put(EventAttribute.PROP_VIEW_API_RDSSERVER_ID, rdsServerIdX.getId());
          event.put(EventAttribute.PROP_RDSSERVER_DISPLAY_NAME, (Object) rdsServerPOMap
              .get(rdsServerIdX.getInternalId()).get(RDSServerInfoEntityDefinition.RDSSERVER_NAME));
          this.eventLogger.addChangeInfo(
              event,
              ViewAPIEventLogger.ChangeType.REMOVE,
              EventAttribute.PROP_RDSSERVER_DISPLAY_NAME.toString(),
              (String) rdsServerPOMap.get(rdsServerIdX.getInternalId()).get(
                  RDSServerInfoEntityDefinition.RDSSERVER_NAME));
          this.eventLogger.send(event);
        }
      } else {
        // log failure event
        Event event = this.eventLogger.create(EventType.VLSI_FARM_RDSSERVER_REMOVE_FAILED, apiCtx);
        event.put(EventAttribute.PROP_VIEW_API_FARM_ID, farmIdX.getId());
        event.put(EventAttribute.PROP_FARM_ID, farmIdX.getInternalId());
        event.put(EventAttribute.PROP_FARM_DISPLAY_NAME, displayName);
        this.eventLogger.send(event);
      }
    }
  }

  /**
   * Updates the RDSServer internal ids associated with a Farm
   *
   * @param farmIdX Id of the Farm
   * @param rdsServerDNs List of RDSServer dns to associated with a Farm
   */
  private void updateRDSServerDNs(FarmIdX farmIdX, List<String> rdsServerDNs) {
    // Reads and writes only the server DN attribute, so the farm's other attributes are left
    // untouched.
    Collection<AttrDefn<?>> attrDefns = new HashSet<AttrDefn<?>>();
    attrDefns.add(FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS);
    try {
        DALObjectStore.DALPartialObject po = this.serverDNsObjectStore.get(farmIdX.getInternalId(), attrDefns);
        // Replaces the stored list as a whole with the given list; callers pass the full new
        // membership, not a delta.
        po.set(FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS, rdsServerDNs);
        po.write();
    } catch (ObjectNotFound e) {
        // Only a missing farm is turned into an entity-not-found fault; other store errors pass
        // through.
        throw FaultUtil.createEntityNotFound(farmIdX, "Requested entity does not exist");
    }
}

   /**
    * Get the {@link DALObjectStore.DALPartialObject} for a invisible Desktop associated with a RDS Farm.
    *
    * @param context
    * @param farmId Id of the RDS Pool. Cannot be null.
    * @return {@link DALObjectStore.DALPartialObject}
    */
  public static DALObjectStore.DALPartialObject getAssociatedRDSDesktopPO(DALContext context, FarmIdX farmId) {
      String farmDN = LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId());
      // Finds the desktop whose pool DN matches the farm's DN, compared without regard to case.
      AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(DesktopEntityDefinition.POOL_DN, farmDN);

      DALContext dalContext = context;
      DALObjectStore entitlementObjectStore = DesktopEntityDefinition.LDAP_POOL_DN_ENTITLEMENT_ENTITY.getObjectStore(dalContext);

      /* Ensure VLDAP resources are closed*/
      try (DALObjectStore.DALPagedResult pagedResult = entitlementObjectStore.filter(attrFilter))
      {
          Iterator it = pagedResult.iterator();
          if (!it.hasNext()){
              // With no matching desktop the result is null; if several match, only the first from
              // the iterator is returned.
              return null;
          }

          DALObjectStore.DALPartialObject po = (DALObjectStore.DALPartialObject) it.next();
          return po;
      }
  }

   /**
    * Get the {@link DesktopIdX} that belongs to invisible Desktop associated with a RDS Farm.
    *
    * @param context
    * @param farmId Id of the RDS Pool. Cannot be null.
    * @return {@link DesktopIdX}
    */
  public static DesktopIdX getAssociatedRDSDesktopId(DALContext context, FarmIdX farmId) {
    DALObjectStore.DALPartialObject po = getAssociatedRDSDesktopPO(context, farmId);
    // A missing linked desktop gives null rather than an exception.
    if (po == null) {
      return null;
    }

    return new DesktopIdX(po.getObjectId());
  }
}
