// Stand-in for the App Volumes manager client (no registry serves it): the manager is a host; written from its callers.
package com.vmware.vdi.servercommon.appvolumesmanager.entity;

import java.util.List;

/** A manager's answer about an application shortcut: the shortcuts and the icons they use. */
public class AppShortcutResponse {
   private List<Datum> data;
   private List<Datum> includeData;

   public List<Datum> getData() {
      return data;
   }

   public List<Datum> getIncludeData() {
      return includeData;
   }
}
