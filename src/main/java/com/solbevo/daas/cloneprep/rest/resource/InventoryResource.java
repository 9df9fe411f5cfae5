/*
 * Deprecated "inventory" root resource implementing InventoryService with an empty body.
 */
package com.solbevo.daas.cloneprep.rest.resource;

import com.solbevo.daas.cloneprep.service.InventoryService;

import javax.ws.rs.Path;

@Deprecated
@Path("inventory")
public class InventoryResource implements InventoryService {
}
