/*
 * Decides whether a desktop pool can back a global entitlement (GE) by comparing the GE's base
 * settings with the pool's settings. For RDS pools, some of those settings come from farm
 * information fetched from the desktop tracker instead. The constructor stores both infos and the
 * API context. Only for RDS pools does it also look up that farm information, which the RDS
 * branches of the checks read later. validateCompatibility runs a stage that depends on the pool
 * type, then a stage shared by all pool types, and each stage stops at its first failed check.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;

public class GEDesktopCompatibilityUtil {

   private static final Logger log = Logger.getLogger(GEDesktopCompatibilityUtil.class);
   private GlobalEntitlement.GlobalEntitlementInfo geInfo;
   private Desktop.DesktopInfo desktopInfo;
   /**
    * Set only when the desktop type is "RDS" and stays null otherwise, so only RDS branches may
    * dereference it.
    */
   private PoolInformation poolInformation;
   private ViewAPIContext apiCtx;

   public GEDesktopCompatibilityUtil(GlobalEntitlement.GlobalEntitlementInfo geInfo,
                                     Desktop.DesktopInfo desktopInfo,
                                     ViewAPIContext apiCtx) {
      this.geInfo = geInfo;
      this.desktopInfo = desktopInfo;
      this.apiCtx = apiCtx;
      if ("RDS".equals(desktopInfo.getType())) {
         // Casts the farm id to FarmIdX to get the internal id, which is the key the tracker
         // lookup takes.
         this.poolInformation = DesktopTracker.getInstance().getPoolInformationByCn(((FarmIdX) desktopInfo.rdsDesktopData.farm).getInternalId());
      }
   }

   /**
    * Returns true only if every applicable check passes; because of && short-circuiting, later
    * checks and their trace logs are skipped after a failure. For example, a dedicated MANUAL pool
    * with a floating GE fails validateUserAssigment, and no other check runs.
    */
   public boolean validateCompatibility() {
      boolean isValid = true;

      if ("RDS".equals(desktopInfo.getType())) {
         // do not allow provision of dedicated GEs using RDS pools
         if (geInfo.getBase().isDedicated()) {
            log.trace("Pool type is RDS and dedicated user assignment");
            isValid = false;
         }
      } else {
         // Non-RDS pools get the assignment, logoff, session-type and cloud-managed checks, none
         // of which runs for RDS pools.
         isValid = (validateUserAssigment() &&
                 validateLogoffSettings() &&
                 validateSupportedSessionType() &&
                 validateCloudManagedDesktop());
      }

      // protocol, collaboration and session settings are checked for every pool type
      if (isValid) {
         isValid = (validateSupportedDisplayProtocols() &&
                 validateSessionCollaboration() &&
                 validateAllowMultipleSessionsSettings() &&
                 validateDisplayProtocolSettings() &&
                 validateAllowMachineSelectionSetting());
      }

      return isValid;
   }

   /**
    * A cloud-managed pool fails only when a context exists and its session is not a cloud-admin
    * session; with a null context this check always passes.
    */
   private boolean validateCloudManagedDesktop() {
      if (apiCtx != null && !apiCtx.isCloudAdminSession()) {
         if (desktopInfo.getDesktopSettings().cloudManaged) {
            log.trace("Desktop is cloud managed and hence, cannot be compatible with GE for non-cloud session");
            return false;
         }
      }
      return true;
   }

   /**
    * Needs an exact match: a dedicated GE needs a dedicated pool, and a floating GE needs a
    * non-dedicated one. Pool types other than AUTOMATED or MANUAL count as non-dedicated, so a
    * dedicated GE fails against them.
    */
   private boolean validateUserAssigment() {
      boolean isGEForDedicatedDesktop = this.geInfo.getBase().isDedicated();
      boolean isDedicatedDesktopPool = false;
      boolean allowMultipleAssignment = false;
      if ("AUTOMATED".equals(desktopInfo.getType())) {
         isDedicatedDesktopPool = "DEDICATED".equals(desktopInfo.getAutomatedDesktopData().getUserAssignment().getUserAssignment());
      } else if ("MANUAL".equals(desktopInfo.getType())) {
         isDedicatedDesktopPool = "DEDICATED".equals(desktopInfo.getManualDesktopData().getUserAssignment().getUserAssignment());
      }

      log.trace("User Assignment for the GE isDedicated: {}", isGEForDedicatedDesktop);
      log.trace("User Assignment for the Desktop Pool isDedicated: {}", isDedicatedDesktopPool);

      return (isGEForDedicatedDesktop == isDedicatedDesktopPool);
   }

   /**
    * For RDS, both values come from the farm's poolInformation; otherwise they come from the
    * pool's display protocol settings. The default protocol matters only when the pool forbids
    * choosing, e.g. pool allow=false with default P1 and GE default P2 gives false.
    */
   private boolean validateDisplayProtocolSettings() {
      Boolean allowUsersToChooseProtocol = Boolean.FALSE;

      if ("RDS".equals(desktopInfo.getType())) {

         FarmId farmId = desktopInfo.getRdsDesktopData().getFarm();
         allowUsersToChooseProtocol = poolInformation.isAllowOverrideProtocol();
         log.trace("The farm id: {}", farmId.getId());
         log.trace("allowUsersToChooseProtocol of the farm: {}", allowUsersToChooseProtocol);
      } else {
         allowUsersToChooseProtocol = desktopInfo.getDesktopSettings().getDisplayProtocolSettings().isAllowUsersToChooseProtocol();
      }

      // Fails when the pool forbids choosing a protocol but the GE allows it; the reverse is
      // accepted.
      if (!allowUsersToChooseProtocol && geInfo.getBase().getAllowUsersToChooseProtocol()) {
         log.trace("Desktop isAllowUsersToChooseProtocol: {} does not match with GE", allowUsersToChooseProtocol);
         return false;
      }

      String defaultDisplayProtocol = null;
      if ("RDS".equals(desktopInfo.getType())) {

         FarmId farmId = desktopInfo.getRdsDesktopData().getFarm();
         defaultDisplayProtocol = poolInformation.getDefaultProtocol().toString();
         log.trace("The farm id: {}", farmId.getId());
         log.trace("defaultDisplayProtocol of the farm: {}", defaultDisplayProtocol);
      } else {
         defaultDisplayProtocol = desktopInfo.getDesktopSettings().getDisplayProtocolSettings().getDefaultDisplayProtocol();
      }

      // This comparison is skipped when the pool lets users choose, since the user can then switch
      // to the GE's default anyway.
      if (!allowUsersToChooseProtocol && !defaultDisplayProtocol.equals(geInfo.getBase().getDefaultDisplayProtocol())) {
         log.trace("Desktop DefaultDisplayProtocol: {} does not match with GE", defaultDisplayProtocol);
         return false;
      }
      return true;
   }

   /**
    * Missing logoff settings count as not allowing resets. The check fails only when the GE allows
    * resets and the pool does not.
    */
   private boolean validateLogoffSettings() {
      if ((desktopInfo.getDesktopSettings().getLogoffSettings() == null || !desktopInfo.getDesktopSettings().getLogoffSettings().isAllowUsersToResetMachines()) && geInfo.getBase().getAllowUsersToResetMachines()) {
         return false;
      }
      return true;
   }

   /**
    * BooleanUtils treats null as neither true nor false, so this fails only for an explicit false
    * on the pool together with an explicit true on the GE.
    */
   private boolean validateAllowMachineSelectionSetting() {
      if (BooleanUtils.isFalse(desktopInfo.getDesktopSettings().getAllowUsersToChooseMachine()) && BooleanUtils.isTrue(geInfo
              .getBase().getAllowUsersToChooseMachine())) {
         return false;
      }
      return true;
   }

   /**
    * Every GE protocol must be in the pool's list; missing pool settings or protocols give an
    * empty list. RDS pools skip the comparison and pass. Example: GE [P1, P2] with pool [P1]
    * fails, unless the source is AWS_CORE, where the shared P1 is enough.
    */
   private boolean validateSupportedDisplayProtocols() {
      List<String> geProtocols = Arrays.asList(geInfo.getBase().getSupportedDisplayProtocols());
      List<String> desktopProtocols = new ArrayList<String>();

      if(desktopInfo.getDesktopSettings().getDisplayProtocolSettings()!=null){
         String[] desktopSupportedDisplayProtocols = desktopInfo.getDesktopSettings().getDisplayProtocolSettings().getSupportedDisplayProtocols();
         if(desktopSupportedDisplayProtocols != null){
            desktopProtocols =  Arrays.asList(desktopSupportedDisplayProtocols);
         }
      }

      if (!("RDS".equals(desktopInfo.getType()))) {
         if (geProtocols != null && desktopProtocols != null) {
            boolean protocolsSupported = true;
            for (String protocol : geProtocols) {
               if (!desktopProtocols.contains(protocol)) {
                  protocolsSupported = false;
                  log.trace("Desktop does not support the protocol: {}", protocol);
                  break;
               }
            }
            // For AWS desktops it is enough to support any of the protocols required by the GE.
            if ("AWS_CORE".equals(desktopInfo.source)) {
               // Overrides a failed subset test whenever the two lists share at least one
               // protocol.
               if (!Collections.disjoint(geProtocols, desktopProtocols)) {
                  protocolsSupported = true;
               }
            }
            if (!protocolsSupported) return false;
         }
      }

      return true;
   }

   /**
    * Fails only when the GE enables collaboration and the farm or pool does not. For non-RDS
    * pools, missing display protocol settings count as disabled.
    */
   private boolean validateSessionCollaboration() {
      Boolean desktopEnableCollaboration = Boolean.FALSE;
   
      if ("RDS".equals(desktopInfo.getType())) {
         
         FarmId farmId = desktopInfo.getRdsDesktopData().getFarm();
         desktopEnableCollaboration = poolInformation.isCollaborationEnabled();
         if(log.isTraceEnabled()) {
            log.trace("The farm id: {}", farmId.getId());
            log.trace("enableCollaboration of the farm: {}", desktopEnableCollaboration );
         }
      } else {
         desktopEnableCollaboration = desktopInfo.getDesktopSettings().getDisplayProtocolSettings() != null && desktopInfo.getDesktopSettings().getDisplayProtocolSettings().getEnableCollaboration();
         if (log.isTraceEnabled()) {
            log.trace("enableCollaboration of the pool: {}", desktopEnableCollaboration);
         }
      }
   
      if (log.isTraceEnabled()) {
         log.trace("enableCollaboration of the GE: {}", geInfo.getBase().getEnableCollaboration() );
      }
      if(geInfo.getBase().getEnableCollaboration() && !desktopEnableCollaboration) {
            return false;
      }
   
      return true;
   }

   /**
    * RDS reads the flag from the desktop settings, while other types read it from the logoff
    * settings, where missing settings count as false. The value must equal the GE's in both
    * directions, so true on one side and false on the other fails.
    */
   private boolean validateAllowMultipleSessionsSettings() {
      Boolean allowMultipleSessionsPerUser = Boolean.FALSE;

      if ("RDS".equals(desktopInfo.getType())) {
         allowMultipleSessionsPerUser = desktopInfo.getDesktopSettings().getAllowMultipleSessionsPerUser();
         log.trace("allowMultipleSessionsPerUser of the RDS pool {}", allowMultipleSessionsPerUser);

      } else {
         allowMultipleSessionsPerUser = (desktopInfo.getDesktopSettings().getLogoffSettings() != null) && (desktopInfo.getDesktopSettings().getLogoffSettings().allowMultipleSessionsPerUser);
         log.trace("allowMultipleSessionsPerUser of the pool: {} ", allowMultipleSessionsPerUser);

      }

      if (geInfo.getBase().getAllowMultipleSessionsPerUser() != allowMultipleSessionsPerUser) {
         return false;
      }

      return true;
   }

   /**
    * Pools whose supported session type is APPLICATION, compared case-insensitively, are rejected;
    * any other value, including null, passes.
    */
   private boolean validateSupportedSessionType(){
        if("APPLICATION".equalsIgnoreCase(desktopInfo.desktopSettings.supportedSessionType)){
           return false;
        }
        return true;
   }

}
