// Stand-in for the App Volumes manager client (no registry serves it): the manager is a host; written from its callers.
package com.vmware.vdi.servercommon.appvolumesmanager.exception;

public class UserLockedException extends Exception {

   public UserLockedException(String message) {
      super(message);
   }
}
