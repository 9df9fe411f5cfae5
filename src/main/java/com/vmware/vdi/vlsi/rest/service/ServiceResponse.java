/*
 * Holds a call's result until getStringResponse renders it as body text.
 */
package com.vmware.vdi.vlsi.rest.service;

/**
 * The answer to a REST call: the method's result, or the exception it failed with, written in the
 * response's media type.
 */
public interface ServiceResponse {
   void setResponse(Object response);

   String getStringResponse();
}
