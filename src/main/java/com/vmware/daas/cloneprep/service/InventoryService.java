package com.vmware.daas.cloneprep.service;

/**
 * The former inventory service; its calls moved to VcInventory.
 */
@Deprecated
public interface InventoryService {
}
