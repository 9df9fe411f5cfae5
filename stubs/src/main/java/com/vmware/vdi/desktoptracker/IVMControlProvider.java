// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.desktoptracker;

public class IVMControlProvider {

   public void resyncVm(String arg0, boolean arg1) { }
   public void resetVm(String arg0, boolean arg1) { }
   public void restartVm(String arg0, boolean arg1) { }
   public void rebuildVm(String arg0, boolean arg1) { }
}
