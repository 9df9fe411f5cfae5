// Stand-in for the host service's reconfiguration notices (no registry serves it): written from its callers.
package net.propero.workspace.windowsinfrastructure.tomcatservice;

import com.vmware.vdi.mfwj.PropertyBag;

/** Told when a configuration object of the pod changes. */
public interface IReconfigureNotification {

   void onReconfigure(String eventName, PropertyBag parameters);
}
