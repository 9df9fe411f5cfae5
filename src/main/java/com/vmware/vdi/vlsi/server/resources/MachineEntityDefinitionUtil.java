/*
 * Turns desktop-tracker machine records into the state strings and attribute mappings used by the
 * machine resource. MachineAccessor reads single machines or the full list from the DesktopTracker
 * singleton. It keeps only records whose pool has a normalized item DN and whose pool type does
 * not support multiple sessions. getVMState and getAutomatedRDSServerState test VmInformation
 * flags in a fixed order, and the first match decides the result. When the agent refuses
 * connections they defer to getAgentConfigErrorText. The populate methods build MapTransform
 * objects over a stored attribute, pairing upper-case API labels with SVIConstants enum names.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.SVIConstants;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.desktoptracker.DTObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.SessionEventData;
import com.vmware.vdi.desktoptracker.SessionInformation;
import com.vmware.vdi.desktoptracker.UnManagedMachineInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.AgentResponseCodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class MachineEntityDefinitionUtil {
   private static final Logger log = Logger.getLogger(MachineEntityDefinitionUtil.class);
   
   /**
    * Delegates the call to DesktopTracker.
    */
   public static class MachineAccessor implements DTObjectStore.DTAccessor<MachineInformation> {
      
      /**
       * Accepts a record only when pool information exists, has a normalized item DN, and its pool
       * type does not allow multiple sessions; a null record yields false.
       */
      private boolean isMachine(MachineInformation mInfo) {
         if (null == mInfo) {
            return false;
         }
         PoolInformation poolInfo = mInfo.getPoolInformation();
         return poolInfo != null
               && poolInfo.getNormalizedItemDn() != null
               && !poolInfo.getPoolType().areMultipleSessionsSupported();
      }
      
      
      @Override
      public MachineInformation get(String objectId) {
         // The two failure cases differ: an unknown cn throws ObjectNotFound, while a known record
         // that fails isMachine returns null.
         MachineInformation mInfo = DesktopTracker.getInstance().getMachineInfoByCn(objectId);
         if (null == mInfo) {
            throw new ObjectNotFound(String.format("Machine %s not found", objectId));
         }
         
         return isMachine(mInfo) ? mInfo : null;
      }
   
      public Collection<MachineInformation> list() {
         Collection<MachineInformation> allMachines = DesktopTracker.getInstance().getAllMachines();
         Collection<MachineInformation> poolMachines = new ArrayList<>();
         // A null collection from the tracker gives an empty list, so callers never receive null.
         if (allMachines == null) {
            return poolMachines;
         }
         for (MachineInformation mInfo : allMachines) {
            // Unmanaged machines flagged for removal from their pool are dropped before the pool
            // test, even if they would otherwise qualify.
            if (mInfo instanceof UnManagedMachineInformation && ((UnManagedMachineInformation)mInfo).isMarkedForRemovalFromPool()) {
               continue;
            }
            
            if (isMachine(mInfo)) {
               poolMachines.add(mInfo);
            }
         }
         return poolMachines;
      }
   }
  
   /**
    * The unmanaged test comes first, so an unmanaged record never reaches getPoolInformation; for
    * any other record the pool information is dereferenced without a null check and must be
    * present.
    */
   static String getMachineType(MachineInformation minfo) {
      if (minfo instanceof UnManagedMachineInformation)
         return "UNMANAGED_MACHINE";
      PoolInformation poolInformation = minfo.getPoolInformation();
      if (poolInformation.isAwsProvisioned()) {
         return "AWS_CORE_MACHINE";
      }
      return "MANAGED_VIRTUAL_MACHINE";
   }

   /**
    * Branches are ordered and the first true flag wins, so a VM that is both being cloned and in
    * error reports PROVISIONING, and a blocked agent version outranks everything. If no inner
    * branch assigns a value, the result stays UNKNOWN.
    */
   public static String getVMState(VmInformation vminfo, PoolInformation pool, SessionInformation session)
   {
      String stateString = "UNKNOWN";
      if (vminfo.isBlockedAgentVersion(pool.isLinuxOnly())) {
         stateString = "BLOCKED_AGENT_VERSION";
      } else if (vminfo.isBeingCloned()) {
         stateString = "PROVISIONING";
      }
      else if (vminfo.isCloningError()) {
         stateString = "PROVISIONING_ERROR";
      } else if (vminfo.isCustomizing()) {
         // While customizing, a vCenter-managed manual or individual manual pool reports
         // WAIT_FOR_AGENT instead of CUSTOMIZING.
         if (pool != null && (pool.isIndividualManualPool() || pool.isManualPool()) &&  pool.getPoolType().isVcManaged()) {
            stateString = "WAIT_FOR_AGENT";
         }
         else {
            stateString = "CUSTOMIZING";
         }
      } else if (vminfo.isDeleting()) {
         stateString = "DELETING";
      }
      else if (vminfo.isBeingMaintained()) {
         stateString = "MAINTENANCE"; 
      }
      else if (vminfo.isInError()) {
         stateString = "ERROR";
      } 
      else if (vminfo.isPoweredOn() == true
            && !(pool.isAwsProvisioned()
                && vminfo.isVmSuspended())) {
         if (vminfo.isAlive() == false) {
            stateString = "AGENT_UNREACHABLE"; 
         } else {
            if(session != null) {
               // set when the session user is not an owner of a persistent machine
               boolean unassignedUserSession = false;
               // Ownership is checked only for persistent pools, so sessions in other pool types
               // are never reported as unassigned.
               if (pool != null && pool.getPoolType() != null 
                     && pool.getPoolType().isPersistent()) {
                  String ownerSid = vminfo.getOwnerSid();
                  String sessionSid = session.getSessionSID();
                  // The session SID is upper-cased before the owner-set lookup, which is
                  // case-sensitive, while the single owner SID is compared ignoring case. A
                  // lower-case session SID therefore still matches an upper-case entry in either
                  // place.
                  if(sessionSid != null) {
                     sessionSid = sessionSid.toUpperCase();
                  }
                  Set<String> owners = vminfo.getOwnerSids();
                  if (((owners != null && owners.contains(sessionSid)) || 
                        (ownerSid != null && ownerSid.equalsIgnoreCase(sessionSid)) )) {
                     unassignedUserSession = false;
                  }
                  else {
                     unassignedUserSession = true;
                  }
               }
               // Any session state other than TYPE_CONNECT is reported as a disconnected variant.
               if(session.isInState(SessionEventData.SessionState.TYPE_CONNECT)) {
                  if (unassignedUserSession) {
                     stateString = "UNASSIGNED_USER_CONNECTED";
                  } else {
                     stateString = "CONNECTED";
                  }
               } else {
                  if (unassignedUserSession) {
                     stateString = "UNASSIGNED_USER_DISCONNECTED";
                  } else {
                     stateString = "DISCONNECTED";
                  }
               }
            } else {
               // With no session, an agent that refuses connections gets an error label. Otherwise
               // a machine dirty for new sessions reports ALREADY_USED even if it is also
               // available or assigned. A machine that is none of these reports IN_PROGRESS only
               // while in transition, and otherwise stays UNKNOWN with a debug log.
               if (vminfo.isAcceptingConnections() == false) {
                  stateString = getAgentConfigErrorText(vminfo);
               } else {
                  if (vminfo.isDirtyForNewSessions()) {
                     stateString = "ALREADY_USED";
                  } else if (vminfo.isAvailable() || vminfo.isAssigned()) {
                     stateString = "AVAILABLE";
                  } else {
                     if(vminfo.isInTransition()) {
                        stateString = "IN_PROGRESS";
                     }
                     else {
                        log.debug("Failed to determine state for VM: " + vminfo.getMoid());
                     }
                  }
               }
            }
         }
      } else {
         stateString = "PROVISIONED";
      }

      return stateString;
   }

   /**
    * Uses the same first-match chain for RDS server VMs. The blocked-agent check always passes
    * false for the Linux-only flag, and admin disable is checked before provisioning. Liveness is
    * tested before drain mode, so an unreachable agent reports AGENT_UNREACHABLE even when drain
    * mode is set.
    */
   public static String getAutomatedRDSServerState(VmInformation vminfo)
   {
      String stateString = "UNKNOWN";
      if (vminfo.isBlockedAgentVersion(false)) {
         stateString = "BLOCKED_AGENT_VERSION";
      }
      else if (vminfo.isDisabledByAdmin()) {
         // A disabled server that still has brokered sessions, for example 2, reports
         // DISABLE_IN_PROGRESS; at 0 it reports DISABLED.
         if (vminfo.getBrokeredSessions() > 0) {
            stateString = "DISABLE_IN_PROGRESS";
         }
         else {
            stateString = "DISABLED";
         }
      }
      else if (vminfo.isBeingCloned()) {
         stateString = "PROVISIONING";
      }
      else if (vminfo.isCloningError()) {
         stateString = "PROVISIONING_ERROR";
      }
      else if (vminfo.isCustomizing()) {
         stateString = "CUSTOMIZING";
      }
      else if (vminfo.isDeleting()) {
         stateString = "DELETING";
      }
      else if (vminfo.isBeingMaintained()) {
         stateString = "MAINTENANCE"; 
      }
      else if (vminfo.isInError()) {
         stateString = "ERROR";
      }
      else if (!vminfo.isPoweredOn()) {
         stateString = "PROVISIONED";
      }    
      else if (!vminfo.isAlive()) {
         stateString = "AGENT_UNREACHABLE";
      }
      else if (vminfo.getRdsDrainModeState() == MachineInformation.RDS_DRAIN_MODE_STATE.DRAIN) {
         stateString = "AGENT_DRAIN_MODE";
      }
      else if (vminfo.getRdsDrainModeState() == MachineInformation.RDS_DRAIN_MODE_STATE.DRAINUNTILRESTART) {
         stateString = "AGENT_DRAIN_UNTIL_RESTART";
      }
      else if (!vminfo.isAcceptingConnections()) {
         stateString = getAgentConfigErrorText(vminfo);
      } else {
         if (vminfo.isAlive()) {
            stateString = "AVAILABLE";
         } else {
            if(vminfo.isInTransition()) {
               stateString = "IN_PROGRESS";
            }
            else {
               log.debug("Failed to determine state for TS VM: " + vminfo.getMoid());
            }
         }
      }
      return stateString;
   }

   /**
    * Converts the machine's numeric error code through AgentResponseCodes. Seven specific codes
    * keep their own label, and every other code collapses to the generic AGENT_CONFIG_ERROR.
    */
   static String getAgentConfigErrorText(MachineInformation minfo) {
      AgentResponseCodes.AgentErrorCode code = com.vmware.vdi.sessionclientapi.AgentResponseCodes.getAgentErrorCode(minfo.getErrorCode());

      switch (code) {
      case AGENT_ERR_STARTUP_IN_PROGRESS:
         return "AGENT_ERR_STARTUP_IN_PROGRESS";
      case AGENT_ERR_WAIT_FOR_HYBRID_JOIN:
         return "AGENT_ERR_WAIT_FOR_HYBRID_JOIN";
      case AGENT_ERR_DISABLED:
         return "AGENT_ERR_DISABLED";
      case AGENT_ERR_INVALID_IP:
         return "AGENT_ERR_INVALID_IP";
      case AGENT_ERR_NEED_REBOOT:
         return "AGENT_ERR_NEED_REBOOT";
      case AGENT_ERR_PROTOCOL_FAILURE:
         return "AGENT_ERR_PROTOCOL_FAILURE";
      case AGENT_ERR_DOMAIN_FAILURE:
         return "AGENT_ERR_DOMAIN_FAILURE";
      default:
         return "AGENT_CONFIG_ERROR";
      }
   }

   /**
    * Maps only PUSH_IMAGE, to the name of SviOperation.pushImage.
    */
   public static MapTransform<String,String> populatePendingOperationTransform(AttrDefn<String> stored) {
      MapTransform<String,String> sviPendingOperationTransformMap = new MapTransform<String,String>(stored);
      sviPendingOperationTransformMap.add("PUSH_IMAGE", SVIConstants.SviOperation.pushImage.name());
      return sviPendingOperationTransformMap;
   }

   /**
    * Registers nine operation statuses, each API label paired with the name of the matching
    * SviOperationStatus constant.
    */
   static MapTransform<String,String> populateSVIOperationStatusTransform(AttrDefn<String> stored) {
      MapTransform<String,String> sviOperationStatusTransformMap = new MapTransform<String,String>(stored);
      sviOperationStatusTransformMap.add("CANCELLING", SVIConstants.SviOperationStatus.cancelling.name());
      sviOperationStatusTransformMap.add("COMPLETED", SVIConstants.SviOperationStatus.completed.name());
      sviOperationStatusTransformMap.add("CREATE", SVIConstants.SviOperationStatus.create.name());
      sviOperationStatusTransformMap.add("FAULT", SVIConstants.SviOperationStatus.fault.name());
      sviOperationStatusTransformMap.add("HOLDING", SVIConstants.SviOperationStatus.holding.name());
      sviOperationStatusTransformMap.add("PROGRESSING", SVIConstants.SviOperationStatus.progressing.name());
      sviOperationStatusTransformMap.add("SCHEDULED", SVIConstants.SviOperationStatus.scheduled.name());
      sviOperationStatusTransformMap.add("UNDEFINED", SVIConstants.SviOperationStatus.undefined.name());
      sviOperationStatusTransformMap.add("STANDBY", SVIConstants.SviOperationStatus.standby.name());
      return sviOperationStatusTransformMap;
   }

   /**
    * Pairs FORCE_LOGOFF with the immediate policy and WAIT_FOR_LOGOFF with the nextLogoff policy.
    */
   static MapTransform<String,String> populateSVIPendingAutoRefreshTransform(AttrDefn<String> stored) {
      MapTransform<String,String> sviPendingAutoRefreshTransformMap = new MapTransform<String,String>(stored);
      sviPendingAutoRefreshTransformMap.add("FORCE_LOGOFF", SVIConstants.SviOperationPolicy.immediate.name());
      sviPendingAutoRefreshTransformMap.add("WAIT_FOR_LOGOFF", SVIConstants.SviOperationPolicy.nextLogoff.name());
      return sviPendingAutoRefreshTransformMap;
   }
 }
