// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

/** Carries out machine operations on the machines' VC server. */
public interface IVMControlProvider {

   void resyncVm(String vmDn, boolean force);

   void resetVm(String vmDn, boolean force);

   void restartVm(String vmDn, boolean force);

   void rebuildVm(String vmDn, boolean force);
}
