// Stand-in for the cloud-driver library type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.xpe.lib.commoninterface.operation;

import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.base.model.VmTemplate;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

/**
 * VM operations. getVmTask returns its finished task with the VM as data; the others return their
 * task at once and report its end to the completion handler the interface was made with.
 */
public interface VMOperationInterface {
   TaskInfo clone(VmTemplate template, VmInfo vmInfo);

   TaskInfo delete(VmTemplate template, VmInfo vmInfo);

   TaskInfo powerOn(VmTemplate template, VmInfo vmInfo);

   TaskInfo powerOff(VmTemplate template, VmInfo vmInfo);

   TaskInfo shutDown(VmTemplate template, VmInfo vmInfo);

   TaskInfo restart(VmTemplate template, VmInfo vmInfo);

   TaskInfo resetVm(VmTemplate template, VmInfo vmInfo);

   TaskInfo getVmTask(VmTemplate template, VmInfo vmInfo);

   TaskInfo revertSnapshot(VmTemplate template, VmInfo vmInfo);

   TaskInfo createSnapshot(VmTemplate template, VmInfo vmInfo);

   TaskInfo deleteAllSnapshot(VmTemplate template, VmInfo vmInfo);

   TaskInfo getSnapshot(VmTemplate template, VmInfo vmInfo);

   TaskInfo updateVtpm(VmTemplate template, VmInfo vmInfo, boolean enableVtpm);
}
