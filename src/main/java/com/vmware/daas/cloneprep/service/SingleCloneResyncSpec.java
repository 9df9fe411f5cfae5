/*
 * Per-clone resync entry: like the creation entry it has a password and networks, plus an archive
 * spec and a disk action.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.model.cpe.VmResourceInfo;
import java.util.List;

public class SingleCloneResyncSpec extends SingleCloneSpec {
   public CloneArchiveSpec cloneArchiveSpec;
   public PersistentDiskActionSpec diskActionSpec;
   public String machinePassword;
   public List<VmResourceInfo.VmNetworkSpec> networkSpecs;
}
