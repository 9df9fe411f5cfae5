// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vim25.VirtualMachineConfigInfo;
import java.util.List;

public class InventorySnapshotNode {

   public enum IncompatibleReason {
      NOT_POWERED_OFF;
   }
   public String getPath() { return null; }
   public VirtualMachineConfigInfo getConfig() { return null; }
   public Object getMor() { return null; }
   public Integer getSnapshotId() { return null; }
   public Object getId() { return null; }
   public Object getName() { return null; }
   public Object getDescription() { return null; }
   public Object getCreateTime() { return null; }
   public Object getGRIDvGPUType() { return null; }
   public List<Object> getIncompatibleReasons() { return null; }
}
