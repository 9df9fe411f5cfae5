// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.desktopcontroller;

import java.util.List;

public class VirtualCenterDriver {

   public List<String> getArchivalDatastores() { return null; }
   public Object getFeatureSetVal() { return null; }
}
