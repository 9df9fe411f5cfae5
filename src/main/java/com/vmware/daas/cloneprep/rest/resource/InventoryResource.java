/*
 * Marks an empty, deprecated class as the inventory resource; it implements InventoryService
 * without adding any members.
 */
package com.vmware.daas.cloneprep.rest.resource;

import com.vmware.daas.cloneprep.service.InventoryService;

import javax.ws.rs.Path;

@Path("inventory")
@Deprecated
public class InventoryResource implements InventoryService
{
	
}
