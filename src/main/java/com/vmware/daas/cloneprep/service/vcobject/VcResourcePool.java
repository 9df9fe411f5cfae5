/*
 * Resource pool record with its path and basic info on its cluster.
 */
package com.vmware.daas.cloneprep.service.vcobject;

public class VcResourcePool extends VcObject {
   public VcBasicInfo cluster;
   public String path;
}
