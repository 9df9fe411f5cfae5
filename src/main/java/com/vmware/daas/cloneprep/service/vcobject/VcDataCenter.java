/*
 * Datacenter record with its path and VcBasicInfo lists of clusters, datastores and networks.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import java.util.List;

public class VcDataCenter extends VcObject {
   public List<VcBasicInfo> clusters;
   public List<VcBasicInfo> datastores;
   public List<VcBasicInfo> networks;
   public String path;
}
