/*
 * Wraps the resource container configurations that discovery returns.
 */
package com.vmware.daas.cloneprep.model.cpe.discovery;

import com.vmware.horizon.sg.clouddriver.base.model.ResourceContainerConfig;

import java.util.List;

public class ResourceContainers {
   public List<ResourceContainerConfig> resourceContainers;
}
