/*
 * Datacenter view holding its compute resource views and the root of its VM folder tree.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import java.util.List;

public class VcDatacenterView extends VcObject {
   public List<VcComputeResourceView> clusters;
   public VcVmFolder vmFolder;
}
