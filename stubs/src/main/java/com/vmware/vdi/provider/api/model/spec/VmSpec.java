// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.spec;

import java.util.List;

/**
 * Names a VM by pid, name or computer name.
 */
public class VmSpec {
   private String name;
   private String computerName;
   private String pid;
   private List<SnapshotSpec> snapshotSpecs;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getComputerName() {
      return computerName;
   }

   public void setComputerName(String computerName) {
      this.computerName = computerName;
   }

   public String getPid() {
      return pid;
   }

   public void setPid(String pid) {
      this.pid = pid;
   }

   public List<SnapshotSpec> getSnapshotSpecs() {
      return snapshotSpecs;
   }

   public void setSnapshotSpecs(List<SnapshotSpec> snapshotSpecs) {
      this.snapshotSpecs = snapshotSpecs;
   }
}
