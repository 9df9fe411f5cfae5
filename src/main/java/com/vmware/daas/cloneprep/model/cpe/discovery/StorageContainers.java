/*
 * Wraps the storage container references that discovery returns.
 */
package com.vmware.daas.cloneprep.model.cpe.discovery;

import com.vmware.horizon.sg.xpe.model.Reference;

import java.util.List;

public class StorageContainers {
   public List<Reference> storageContainers;
}
