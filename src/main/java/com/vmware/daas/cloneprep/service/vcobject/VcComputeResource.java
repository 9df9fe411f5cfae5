package com.vmware.daas.cloneprep.service.vcobject;

import java.util.List;

/**
 * A cluster-level VcObject with host summaries and an inventory path.
 */
public class VcComputeResource extends VcObject {
   public List<VcBasicInfo> hosts;
   public String path;
}
