/*
 * Golden image record with instance UUID, OS type, path and its list of snapshots.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import java.util.List;

public class VcGoldenImage extends VcObject {
   public String instanceUuid;
   public String osType;
   public String path;
   public List<VcSnapshot> snapshots;
}
