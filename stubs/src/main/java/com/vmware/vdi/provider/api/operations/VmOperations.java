// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.operations;

import com.vmware.vdi.provider.api.model.request.CloneVmRequest;
import com.vmware.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.vmware.vdi.provider.api.model.request.DeleteVmRequest;
import com.vmware.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.vmware.vdi.provider.api.model.request.GetVmRequest;
import com.vmware.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.vmware.vdi.provider.api.model.request.UpdateVmRequest;
import com.vmware.vdi.provider.api.model.request.VmPowerRequest;
import com.vmware.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.vmware.vdi.provider.api.model.response.GetVmResponse;
import com.vmware.vdi.provider.api.model.response.OperationHandle;
import com.vmware.vdi.provider.api.model.response.VmOpsResponse;

/** Asynchronous operations on the provider's VMs. */
public interface VmOperations {
   OperationHandle<CreateVmResourceResponse> clone(CloneVmRequest request);

   OperationHandle<VmOpsResponse> delete(DeleteVmRequest request);

   OperationHandle<VmOpsResponse> powerOn(VmPowerRequest request);

   OperationHandle<VmOpsResponse> powerOff(VmPowerRequest request);

   OperationHandle<VmOpsResponse> shutDown(VmPowerRequest request);

   OperationHandle<VmOpsResponse> restart(VmPowerRequest request);

   OperationHandle<VmOpsResponse> reset(VmPowerRequest request);

   OperationHandle<GetVmResponse> get(GetVmRequest request);

   OperationHandle<VmOpsResponse> revertSnapshot(RevertVmSnapshotRequest request);

   OperationHandle<CreateVmResourceResponse> createSnapshot(CreateVmSnapshotRequest request);

   OperationHandle<VmOpsResponse> deleteSnapshot(DeleteVmSnapshotRequest request);

   OperationHandle<VmOpsResponse> update(UpdateVmRequest request);
}
