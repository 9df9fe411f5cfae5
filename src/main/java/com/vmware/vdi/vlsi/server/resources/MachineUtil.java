package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.desktopcontroller.PoolManager;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.SessionEventData;
import com.vmware.vdi.desktoptracker.SessionInformation;
import com.vmware.vdi.desktoptracker.UnManagedMachineInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;
import com.vmware.vdi.sessionclientapi.AgentResponseCodes;
import com.vmware.vdi.vcwrapper.VMOperatingSystemUtils;
import com.vmware.vdi.vlsi.server.users.AccessGroupManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MachineUtil {
   private static final Logger log = Logger.getLogger(MachineUtil.class);

   /**
    *
    * List of guest OS types for a VM
    *
    */
   public enum OSType {
      UNKNOWN,                // Unknown OS type
      DESKTOP,                // Desktop O/S
      SERVER,                 // Server O/S
      SERVER_AS_DESKTOP,      // Server O/S used as a desktop
   }

   /**
    *
    * List of guest OS versions supported for a VM
    *
    */
   public enum OSVersion {
      OSVERSION_UNKNOWN("0", "Unknown", OSType.UNKNOWN),                                // Unknown OS
      OSVERSION_XP("1", "Windows XP", OSType.DESKTOP),                                 // Windows XP
      OSVERSION_VISTA("2", "Windows Vista", OSType.DESKTOP),                           // Windows Vista
      OSVERSION_SERVER2003("3", "Windows Server 2003", OSType.SERVER),                 // Windows Server 2003
      OSVERSION_SERVER2008("4", "Windows Server 2008", OSType.SERVER),                 // Windows Server 2008
      OSVERSION_WIN7("5", "Windows 7", OSType.DESKTOP),                                // Windows 7
      OSVERSION_WIN8("6", "Windows 8", OSType.DESKTOP),                                // Windows 8
      OSVERSION_SERVER2008R2("7", "Windows Server 2008R2", OSType.SERVER_AS_DESKTOP),  // Windows Server 2008 R2
      OSVERSION_SERVER2012("8", "Windows Server 2012", OSType.SERVER_AS_DESKTOP),      // Windows Server 2012
      OSVERSION_SERVER2012R2("9", "Windows Server 2012R2", OSType.SERVER_AS_DESKTOP),  // Windows Server 2012 R2
      OSVERSION_WIN10("10", "Windows 10", OSType.DESKTOP),                             // Windows 10
      OSVERSION_SERVER10("11", "Windows Server 10", OSType.SERVER_AS_DESKTOP),         // Windows Server 10. SAME ID AS OSVERSION_SERVER2016_OR_ABOVE below.
      OSVERSION_SERVER2016_OR_ABOVE("11", "Windows Server 2016 or above", OSType.SERVER_AS_DESKTOP), // Windows Server 2016 or above, shares its id with OSVERSION_SERVER10
      OSVERSION_WIN11("12", "Windows 11", OSType.DESKTOP),				                // Windows 11
      // Linux VM versions.
      OSVERSION_LINUX_OTHER("100", "Linux (other)", OSType.DESKTOP), // Other Linux environment
      OSVERSION_LINUX_RHEL("101", "Linux (Red Hat Enterprise Linux)", OSType.DESKTOP), // Red Hat Enterprise Linux
      OSVERSION_LINUX_SUSE("102", "Linux (SUSE Linux Enterprise Server)", OSType.DESKTOP), // SUSE Linux Enterprise Server
      OSVERSION_LINUX_UBUNTU("103", "Linux (Ubuntu)", OSType.DESKTOP), // Ubuntu Linux
      OSVERSION_LINUX_CENTOS("104", "Linux (CentOS)", OSType.DESKTOP), // CentOS Linux
      OSVERSION_LINUX_SERVER_OTHER("200", "Linux Server (other)", OSType.SERVER_AS_DESKTOP); // Other Linux Server environment

      private final String internalName;  // name used by core admin.
      private final String apiName;       // name used by core admin, for API description
      private final OSType type;           // O/S type

      private OSVersion(String internalName,
                        String apiName,
                        OSType type) {
         this.internalName = internalName;
         this.apiName = apiName;
         this.type = type;
      }

      // returns guest OS name used by core admin
      public String getInternalName() {
         return internalName;
      }

      // returns guest OS name string used by core admin, for API description
      public String getAPIName() {
         return apiName;
      }

      // returns O/S TYPE
      public OSType getOSType() {
         return type;
      }

      /**
       * SERVER_AS_DESKTOP counts as terminal services, as does SERVER. UNKNOWN does not.
       */
      public boolean isTerminalServicesOS() {
         return ((type == OSType.SERVER) || (type == OSType.SERVER_AS_DESKTOP));
      }

      public boolean isNonTerminalServicesOS() {
         return (type == OSType.DESKTOP);
      }
   }

   private static Map<String, OSVersion> internalToOSVersion = new HashMap<String, OSVersion>();
   private static Map<String, OSVersion> apiToOSVersion      = new HashMap<String, OSVersion>();
   static {
      for (OSVersion osVersion : OSVersion.values()) {
         // Declaration order matters: OSVERSION_SERVER10 and OSVERSION_SERVER2016_OR_ABOVE both
         // use internal name "11", so the later put replaces the earlier one and
         // getOSVersion("11") returns OSVERSION_SERVER2016_OR_ABOVE. Their API names differ, so
         // both stay reachable by API name.
         internalToOSVersion.put(osVersion.internalName, osVersion);
         apiToOSVersion.put(osVersion.apiName, osVersion);
      }
   }

   /**
    * Never returns null. An unmapped or null name yields OSVERSION_UNKNOWN, which is neither a
    * terminal services nor a non-terminal services OS.
    */
   public static OSVersion getOSVersion(String osVersion) {
      OSVersion answer = internalToOSVersion.get(osVersion);
      if (answer == null) {
         answer = OSVersion.OSVERSION_UNKNOWN;
      }
      return answer;
   }

   public static OSVersion getOSVersionByAPIName(String osVersion) {
      OSVersion answer = apiToOSVersion.get(osVersion);
      if (answer == null) {
         answer = OSVersion.OSVERSION_UNKNOWN;
      }
      return answer;
   }

   public static boolean isTerminalServicesOS(String machineOS) {
      return getOSVersion(machineOS).isTerminalServicesOS();
   }

   public static boolean isNonTerminalServicesOS(String machineOS) {
      return getOSVersion(machineOS).isNonTerminalServicesOS();
   }

   public static String getOSString(String osVersion) {
      return getOSVersion(osVersion).getAPIName();
   }

   public static String getVMOSString(String objectOS) {
      String stringOS = getOSString(VMOperatingSystemUtils.getMachineOSVersionInternal(objectOS));
      return stringOS;
   }

   public static String getInternalOSString(String osString) {
      String internalOSString = getOSVersionByAPIName(osString).getInternalName();
      return internalOSString;
   }


   /*
    * Returns the string to show for the operating system given a CachedVirtualMachine object from core.
    * Falls back to the guest id from the config info when the "guest" guest id is not set.
    */
   public static String getVMOperatingSystem(CachedVirtualMachine cachedVm) {
      // The running guest's id takes precedence, and the config guest id is used only when that
      // one is null.
      String guestId = cachedVm.getGuestId();
      if (guestId == null) {
         // Let's try the config
         guestId = cachedVm.getConfigGuestId();
      }
      String os = MachineUtil.getVMOSString(guestId);
      return os;
   }

   public static String getVMOperatingSystemArch(CachedVirtualMachine cachedVm) {
      String arch;
      String guestId = cachedVm.getGuestId();
      if (guestId == null) {
         // Let's try the config
         guestId = cachedVm.getConfigGuestId();
      }
      // containsIgnoreCase is null-safe, so a VM with neither guest id set reports 32_bit. An id
      // ending in "64Guest" in any case reports 64_bit.
      if (StringUtils.containsIgnoreCase(guestId, "64guest")) { //$NON-NLS-1$
         arch = "64_bit";
      } else {
         arch = "32_bit";
      }
      return arch;
   }


   private static String getSessionState(MachineInformation mInfo,
                                         SessionInformation session) {
      String stateString = null;
      boolean unassignedUserSession = false;

      PoolInformation poolInfo = mInfo.getPoolInformation();
      // Only persistent pools have assigned owners, so a session in a non-persistent pool, or on a
      // machine with no pool, is never reported as unassigned.
      if ((poolInfo != null) && (poolInfo.getPoolType().isPersistent())) {
          String ownerSid = mInfo.getOwnerSid();
          String sessionSid = session.getSessionSID();

          // User SIDs are stored either as ownerSid or as a set of ownerSids
          Set<String> owners = mInfo.getOwnerSids();

          // Owner SIDs in the set are matched only against the upper-cased session SID, while the
          // single ownerSid is compared ignoring case. A user counts as assigned if either check
          // matches. A null session SID is not handled here.
          if (!((owners != null && owners.contains(sessionSid.toUpperCase())) || (ownerSid != null && ownerSid.equalsIgnoreCase(sessionSid)))) {
              // The session user is not among the owners, so the connected user is unassigned.
              unassignedUserSession = true;
          }
      }

      // Any state other than a connect type, including unknown ones, is reported as disconnected.
      if (session.isInState(SessionEventData.SessionState.TYPE_CONNECT)) {
         // either CONNECT or RECONNECT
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
      return stateString;
   }

   /**
    *
    * Get Physical Machine/RDSH state
    *
    * This is used to calculate PM state driven by core cache data
    *
    * @param pminfo the physical machine / RDS host information
    * @param session the active session, or null
    * @return the machine state
    */
   public static String getPMState(UnManagedMachineInformation pminfo,
                                   SessionInformation session) {

      // Returned unchanged for a null host or if no branch below matches.
      String stateString = "UNKNOWN";
      if (pminfo == null) {
         return stateString;
      }

      // The checks run in priority order and the first match wins. For example, a disabled host
      // whose agent is unreachable reports DISABLED, and the session state is used only once the
      // agent is known to be alive.
      if (pminfo.isBlockedAgentVersion(false)) {
         stateString = "BLOCKED_AGENT_VERSION";

      } else if (pminfo.isDisabledByAdmin()) {
         // While brokered sessions remain, disabling is still in progress. For example, 2 sessions
         // give DISABLE_IN_PROGRESS and 0 gives DISABLED.
         if (pminfo.getBrokeredSessions() > 0) {
            stateString = "DISABLE_IN_PROGRESS";
         } else {
            stateString = "DISABLED";
         }

      } else if (pminfo.getRdsDrainModeState() == MachineInformation.RDS_DRAIN_MODE_STATE.DRAIN) {
         stateString = "AGENT_DRAIN_MODE";

      } else if (pminfo.getRdsDrainModeState() == MachineInformation.RDS_DRAIN_MODE_STATE.DRAINUNTILRESTART) {
         stateString = "AGENT_DRAIN_UNTIL_RESTART";

      } else if (pminfo.isValidating()) {
         stateString = "VALIDATING";

      } else if (pminfo.isAlive() == false) {   // RDS host is down
         stateString = "AGENT_UNREACHABLE";

      } else if (session!=null) {
         stateString = getSessionState(pminfo, session);

      } else if(pminfo.isAcceptingConnections() == false) {
         stateString = getAgentConfigErrorText(pminfo);

    // The TS-enabled check is made only after the agent is known to be alive.
      } else if(isTerminalServicesOS(pminfo.getOsVersion())
              && (pminfo.isTsEnabled() == false) && (!PoolManager.GetPoolManager().isServerInDesktopModeAllowed())) {
         // A terminal services OS without TS enabled is an error only when server-in-desktop mode
         // is not allowed.
         stateString = "AGENT_CONFIG_ERROR";

      } else if (pminfo.isAlive() == true) {   // RDS host is up
         stateString = "AVAILABLE";

      } else {    // should not happen
         log.debug("Failed to determine state for PM/TS with CN: " +  pminfo.getCn());
      }
      return stateString;
   }

   /**
    * find and return specific text field for various agent startup error code
    * @param minfo the machine information holding the agent error code
    * @return the state text for the error code
    */
   private static String getAgentConfigErrorText(MachineInformation minfo) {
      // Codes without their own case fall through to the generic AGENT_CONFIG_ERROR.
      AgentResponseCodes.AgentErrorCode code =  AgentResponseCodes.getAgentErrorCode(minfo.getErrorCode());
      switch (code)
      {
      case AGENT_ERR_STARTUP_IN_PROGRESS :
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
    * Every state string produced by getPMState and getAgentConfigErrorText appears in exactly one
    * of these three sets. A new state string needs adding to one of them.
    */
   public static final HashSet<String> problemVMStates = new HashSet<String>(Arrays.asList(
             //VM/VDM problem state
      "AGENT_ERR_DISABLED",
      "AGENT_UNREACHABLE",
      "AGENT_ERR_INVALID_IP",
      "AGENT_ERR_NEED_REBOOT",
      "AGENT_ERR_PROTOCOL_FAILURE",
      "AGENT_ERR_DOMAIN_FAILURE",
      "AGENT_CONFIG_ERROR",
      "UNASSIGNED_USER_CONNECTED",
      "UNASSIGNED_USER_DISCONNECTED",
      "PROVISIONING_ERROR",
      "ERROR",
      "UNKNOWN",
      "ALREADY_USED",
      "BLOCKED_AGENT_VERSION"
   ));

   public static final HashSet<String> underConstructionVMStates = new HashSet<String>(Arrays.asList(
      "PROVISIONING",
      "CUSTOMIZING",
      "MAINTENANCE",
      "DELETING",
      "WAIT_FOR_AGENT",
      "AGENT_ERR_STARTUP_IN_PROGRESS",
      "AGENT_DRAIN_MODE",
      "AGENT_DRAIN_UNTIL_RESTART",
      "DISABLE_IN_PROGRESS",
      "DISABLED",
      "VALIDATING",
      "AGENT_ERR_WAIT_FOR_HYBRID_JOIN"
   ));

   public static final HashSet<String> preparedForUseVMStates = new HashSet<String>(Arrays.asList(
      "AVAILABLE",
      "PROVISIONED",
      "CONNECTED",
      "DISCONNECTED"
   ));

   /**
    * A null mode gives null. OFF maps to "DISABLED", and ON and any unlisted mode map to
    * "ENABLED".
    */
   public static String convertMSMode (MessageSecurityHandler.MSSecMode mode) {
      if (mode == null) {
         return null;
      }
      switch (mode) {
      case OFF:
         return "DISABLED";

      case MIXED:
         return "MIXED";

      case ON:
         return "ENABLED";

      case ENHANCED:
         return "ENHANCED";

      default:
         return "ENABLED";
      }
   }


   /**
    *
    * @param folderDn Dn of the folder
    * @param folderDns Set of Access groups dns user is associated with
    * @return true, if the user has permission on this folder and false, otherwise
    */
   public static boolean isUserIsHavingAccessGroupPrivilege(String folderDn,Set<String> folderDns) {
      // Membership in the root access group grants access to every folder. folderDns must not be
      // null.
      return (folderDns.contains(AccessGroupManager.getRootDn()) || (folderDns.contains(folderDn)));
   }

   public static String getRDSHostState(MachineInformation minfo) {
      String state = null;
      if (minfo instanceof UnManagedMachineInformation) {
         // No session is passed, so this never yields a connected or disconnected state, nor an
         // unassigned one.
         state = MachineUtil.getPMState((UnManagedMachineInformation)minfo, null);
      } else if (minfo instanceof VmInformation) {
         state = MachineEntityDefinitionUtil.getAutomatedRDSServerState((VmInformation)minfo);
      } else {
         // Machine types other than these two report UNKNOWN instead of failing.
         return "UNKNOWN";
      }
      return state;
   }

   public static String getMachineState(MachineInformation machineInfo) {
      if (machineInfo instanceof VmInformation) {
         return MachineEntityDefinitionUtil.getVMState((VmInformation)machineInfo, machineInfo.getPoolInformation(), machineInfo.getLastActiveSession());
      } else {
         // Any machine that is not a VmInformation is cast to UnManagedMachineInformation.
         // machineInfo must not be null, since it is dereferenced for the last active session.
         return getPMState((UnManagedMachineInformation)machineInfo, machineInfo.getLastActiveSession());
      }
   }



}
