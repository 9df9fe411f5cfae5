package com.vmware.daas.cloneprep.service.vcobject;

import java.util.List;

/**
 * A fuller compute resource view listing its datastores, hosts, networks and resource pools.
 */
public class VcComputeResourceView extends VcObject {
   public List<VcDatastore> datastores;
   public List<VcHost> hosts;
   public List<VcNetwork> networks;
   public List<VcResourcePool> resourcePools;
}
