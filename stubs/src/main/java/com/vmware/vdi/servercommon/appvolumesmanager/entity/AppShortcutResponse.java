// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.servercommon.appvolumesmanager.entity;

import java.util.List;

public class AppShortcutResponse {

   public List<Datum> getData() { return null; }
   public List<Datum> getIncludeData() { return null; }
}
