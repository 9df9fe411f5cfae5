package com.vmware.daas.cloneprep.model.cpe.discovery;

public class StorageContainers {
}
