/*
 * Lets a request deserialize each body value by its type and name, and leave it out when it is
 * optional.
 */
package com.vmware.vdi.vlsi.rest.service;

/**
 * One parameter of a managed object method: its type, its name in the request body and whether it
 * may be left out.
 */
public interface ParameterWrapper {
   Class<?> getType();

   String getName();

   boolean isOptional();
}
