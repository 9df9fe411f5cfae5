/*
 * Per-clone entry for provisioning; it adds a machine password and network specs to the base clone
 * identity.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.model.cpe.VmResourceInfo;
import java.util.List;

public class SingleCloneCreationSpec extends SingleCloneSpec {
   public String machinePassword;
   public List<VmResourceInfo.VmNetworkSpec> networkSpecs;
}
