/*
 * Dispatches REST calls. invokeService receives the request, the response to fill and a
 * VlsiInvocation bound to the caller's session, which makes the actual call on the managed object.
 */
package com.vmware.vdi.vlsi.rest.reflect;

import com.vmware.vdi.vlsi.rest.reflect.impl.VlsiInvocation;
import com.vmware.vdi.vlsi.rest.service.ServiceRequest;
import com.vmware.vdi.vlsi.rest.service.ServiceResponse;

/**
 * Runs a REST call on the method of the service its URL names.
 */
public interface ReflectEngine {
   void init();

   /**
    * Calls the method with the request's parameters and sets its result on the response.
    *
    * @throws Exception the fault the method failed with, or why the call could not be made
    */
   void invokeService(ServiceRequest request, ServiceResponse response, VlsiInvocation invocation)
         throws Exception;
}
