// Stand-in for the App Volumes manager client (no registry serves it): the manager is a host; written from its callers.
package com.vmware.vdi.servercommon.appvolumesmanager.exception;

public class UnauthorizedException extends Exception {

   public UnauthorizedException(String message) {
      super(message);
   }
}
