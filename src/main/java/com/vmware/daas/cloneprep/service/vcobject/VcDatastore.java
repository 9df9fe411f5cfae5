/*
 * Datastore record: capacity and free space in GB as nullable Doubles, a shared flag, local host,
 * path and type.
 */
package com.vmware.daas.cloneprep.service.vcobject;

public class VcDatastore extends VcObject {
   public Double capacityInGB;
   public Double freeSpaceInGB;
   public boolean isShared;
   public VcBasicInfo localHost;
   public String path;
   public String type;
}
