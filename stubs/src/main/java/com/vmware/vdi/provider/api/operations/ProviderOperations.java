// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.operations;

import com.vmware.vdi.provider.api.model.request.CreateContainerRequest;
import com.vmware.vdi.provider.api.model.request.CreateTemplateRequest;
import com.vmware.vdi.provider.api.model.request.DeleteContainerRequest;
import com.vmware.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.vmware.vdi.provider.api.model.response.CreateResourcesResponse;
import com.vmware.vdi.provider.api.model.response.OperationHandle;
import com.vmware.vdi.provider.api.model.response.ProviderOpsResponse;

/** Asynchronous operations on the provider's containers and templates. */
public interface ProviderOperations {
   OperationHandle<CreateResourcesResponse> createContainers(CreateContainerRequest request);

   OperationHandle<ProviderOpsResponse> deleteContainers(DeleteContainerRequest request);

   OperationHandle<CreateResourcesResponse> createTemplates(CreateTemplateRequest request);

   OperationHandle<ProviderOpsResponse> deleteTemplates(DeleteTemplateRequest request);
}
