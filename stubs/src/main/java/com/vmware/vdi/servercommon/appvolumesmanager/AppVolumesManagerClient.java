// Stand-in for the App Volumes manager client (no registry serves it): the manager is a host; written from its callers.
package com.vmware.vdi.servercommon.appvolumesmanager;

import com.vmware.vdi.servercommon.appvolumesmanager.entity.AppShortcutResponse;
import com.vmware.vdi.servercommon.appvolumesmanager.exception.AppVolumesManagerException;
import com.vmware.vdi.servercommon.appvolumesmanager.exception.UnauthorizedException;
import com.vmware.vdi.servercommon.appvolumesmanager.exception.UserLockedException;

import java.security.NoSuchAlgorithmException;

/** Asks an App Volumes manager about its applications; no manager is reachable from here. */
public class AppVolumesManagerClient {
   private static final AppVolumesManagerClient INSTANCE = new AppVolumesManagerClient();

   public static AppVolumesManagerClient getInstance() {
      return INSTANCE;
   }

   public AppShortcutResponse getAppVolumesAppIcon(AppVolumesManagerDTO manager, String appShortcutId)
         throws AppVolumesManagerException, UnauthorizedException, UserLockedException, NoSuchAlgorithmException {
      throw new AppVolumesManagerException("App Volumes manager " + manager.getUrl() + " is not reachable");
   }
}
