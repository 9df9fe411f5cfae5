/*
 * Decides whether an application, together with the farm or desktop that hosts it, fits the
 * settings of a global application entitlement. Either constructor fills gaeInfo and appInfo and
 * exactly one of farmInfo or desktopInfo. validateCompatibility then compares multi-session mode,
 * launch limit, machine choice, display protocol and session timeout, returning false at the first
 * mismatch. When farmInfo is set only the farm branch runs; when neither host is set only the
 * application-level checks run.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;

import org.apache.commons.lang3.BooleanUtils;

public class GAEApplicationCompatibilityUtil {

   private static final Logger log =
      Logger.getLogger(GAEApplicationCompatibilityUtil.class);

   /**
    * gaeInfo and appInfo are dereferenced unconditionally in validateCompatibility, while farmInfo
    * and desktopInfo are tested for null and choose the branch.
    */
   private GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo;
   private Application.ApplicationInfo appInfo;
   private Farm.FarmInfo farmInfo;
   private Desktop.DesktopInfo desktopInfo;

   /**
    * Leaves desktopInfo null, so validation takes the farm branch.
    */
   public GAEApplicationCompatibilityUtil(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo
                                         , Application.ApplicationInfo appInfo
                                         , Farm.FarmInfo farmInfo) {
      this.gaeInfo = gaeInfo;
      this.appInfo = appInfo;
      this.farmInfo = farmInfo;
   }

   /**
    * Leaves farmInfo null, so validation takes the desktop branch.
    */
   public GAEApplicationCompatibilityUtil(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo gaeInfo
                                         , Application.ApplicationInfo appInfo
                                         , Desktop.DesktopInfo desktopInfo) {
      this.gaeInfo = gaeInfo;
      this.appInfo = appInfo;
      this.desktopInfo = desktopInfo;
   }

   public boolean validateCompatibility(){
      GlobalApplicationEntitlement.GlobalApplicationEntitlementBase gaeInfoBase = gaeInfo.getBase();
      // The mode strings are compared ignoring case, so values that differ only in letter case
      // count as a match.
      if(!gaeInfoBase.getMultiSessionMode().equalsIgnoreCase(appInfo.getData().getMultiSessionMode())){
         log.trace("multiSessionMode: {} of the Application: {} does not match with GAE",
            appInfo.getData().getMultiSessionMode(),
            appInfo.id);
         return false;
      }
      // Launch limits must agree: enabled on one side and disabled on the other is a mismatch.
      if(gaeInfoBase.getAppLaunchLimitEnabled() != appInfo.getData().getAppLaunchLimitEnabled()){
         log.trace("appLaunchLimitEnabled: {} of the Application: {} does not match with GAE",
            appInfo.getData().getAppLaunchLimitEnabled(),
            appInfo.id);
         return false;
      }
      // An application that disallows choosing a machine does not fit a GAE that allows it
      if(BooleanUtils.isFalse(appInfo.getData().getAllowUsersToChooseMachine())
         && BooleanUtils.isTrue(gaeInfoBase.getAllowUsersToChooseMachine())){
         return false;
      }

      if(farmInfo != null){
         Farm.DisplayProtocolSettings dispSettings =  farmInfo.getData().getDisplayProtocolSettings();
         if (dispSettings != null) {
            // RDS as the fixed default protocol is not compatible
            if("RDS".equals(dispSettings.defaultDisplayProtocol) && dispSettings.allowDisplayProtocolOverride == Boolean.FALSE) {
                return false;
            }
            // When the farm forbids overriding the protocol, a GAE that lets users choose one
            // cannot be honoured.
            if(!dispSettings.getAllowDisplayProtocolOverride() && gaeInfoBase.isAllowUsersToChooseProtocol()) {
                log.trace("isAllowUsersToChooseProtocol: {} of the Application: {} does not match with GAE",
                   dispSettings.getAllowDisplayProtocolOverride(),
                   appInfo.id);
                return false;
            }
            // With override forbidden, the farm's default must equal the GAE default exactly, case
            // included; a farm fixed at one protocol and a GAE defaulting to another fail here.
            if(!dispSettings.getAllowDisplayProtocolOverride() &&
               !dispSettings.getDefaultDisplayProtocol().equals(gaeInfoBase.getDefaultDisplayProtocol())) {
                log.trace("defaultDisplayProtocol: {} of the Application: {} does not match with GAE",
                   dispSettings.getDefaultDisplayProtocol(),
                   appInfo.id);
                return false;
            }
         }
         // A session timeout policy of NEVER on the farm is not compatible
         if (farmInfo.data != null && farmInfo.data.settings != null &&
             "NEVER".equals(farmInfo.data.settings.sessionTimeoutPolicy)) {
            return false;
         }
      }else if(desktopInfo != null){
         // The desktop branch applies the same three protocol checks, using
         // allowUsersToChooseProtocol where the farm branch uses allowDisplayProtocolOverride.
         Desktop.DisplayProtocolSettings dispSettings =  desktopInfo.getDesktopSettings().getDisplayProtocolSettings();
         if (dispSettings != null) {
            // RDS as the fixed default protocol is not compatible
            if ("RDS".equals(dispSettings.defaultDisplayProtocol) &&
                               dispSettings.allowUsersToChooseProtocol == Boolean.FALSE) {
               return false;
            }
            if (!dispSettings.isAllowUsersToChooseProtocol() && gaeInfoBase.isAllowUsersToChooseProtocol()) {
                log.trace("isAllowUsersToChooseProtocol: {} of the Application: {} does not match with GAE",
               dispSettings.isAllowUsersToChooseProtocol(),
               appInfo.id);
                return false;
            }
            // As in the farm branch, the exact, case-sensitive default match is required only when
            // users may not choose the protocol.
            if (!dispSettings.isAllowUsersToChooseProtocol() &&
               !dispSettings.getDefaultDisplayProtocol().equals(gaeInfoBase.getDefaultDisplayProtocol())) {
                log.trace("defaultDisplayProtocol: {} of the Application: {} does not match with GAE",
                   dispSettings.getDefaultDisplayProtocol(),
                   appInfo.id);
                return false;
            }
         }
         // A session timeout policy of NEVER on the desktop is not compatible
         if (desktopInfo.desktopSettings != null && desktopInfo.desktopSettings.logoffSettings != null &&
             "NEVER".equals(desktopInfo.desktopSettings.logoffSettings.sessionTimeoutPolicy)) {
            return false;
         }
      }
      // Reached only when every check that applies has passed.
      return true;
   }
}
