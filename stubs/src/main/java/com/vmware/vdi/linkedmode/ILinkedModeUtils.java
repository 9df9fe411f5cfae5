// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode;

public interface ILinkedModeUtils {

   enum IconType {
      ICON_ERROR, ICON_INFO, ICON_WARNING;
   }

   enum EndpointState {
      OFFLINE, ONLINE, UNCHECKED;
   }
}
