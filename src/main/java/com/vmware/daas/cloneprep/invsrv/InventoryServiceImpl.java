/*
 * Declares a deprecated implementation of InventoryService whose body adds no members.
 */
package com.vmware.daas.cloneprep.invsrv;

import com.vmware.daas.cloneprep.service.InventoryService;

@Deprecated
public class InventoryServiceImpl implements InventoryService {
}
