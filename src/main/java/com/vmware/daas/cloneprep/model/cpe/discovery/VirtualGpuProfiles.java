/*
 * Wraps the virtual GPU profile references for one cluster.
 */
package com.vmware.daas.cloneprep.model.cpe.discovery;

import com.vmware.horizon.sg.xpe.model.Reference;

import java.util.List;

public class VirtualGpuProfiles {
   public List<Reference> virtualGpuProfiles;
}
