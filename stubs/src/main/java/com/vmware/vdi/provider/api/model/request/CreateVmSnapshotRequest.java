// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.request;

public class CreateVmSnapshotRequest extends VmRequest {
}
