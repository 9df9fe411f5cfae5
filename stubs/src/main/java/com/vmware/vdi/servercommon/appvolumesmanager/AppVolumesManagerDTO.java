// Stand-in for the App Volumes manager client (no registry serves it): the manager is a host; written from its callers.
package com.vmware.vdi.servercommon.appvolumesmanager;

/** How to reach an App Volumes manager. */
public class AppVolumesManagerDTO {
   private final Integer port;
   private final String url;
   private final String password;
   private final String username;

   public AppVolumesManagerDTO(Integer port, String url, String password, String username) {
      this.port = port;
      this.url = url;
      this.password = password;
      this.username = username;
   }

   public Integer getPort() {
      return port;
   }

   public String getUrl() {
      return url;
   }
}
