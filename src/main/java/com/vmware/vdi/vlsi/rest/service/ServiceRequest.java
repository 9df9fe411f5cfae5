/*
 * Supplies the names that pick the managed object and the method, then the body values once the
 * method's parameter types are known.
 */
package com.vmware.vdi.vlsi.rest.service;

import java.util.List;

/**
 * A REST call: the service and method its URL names and the parameters its body carries.
 */
public interface ServiceRequest {
   String getServiceName();

   String getMethodName();

   /**
    * The parameter values, deserialized to the given types in their order; null when there are no
    * parameter types.
    */
   List<Object> getParameters(List<ParameterWrapper> paramTypes);
}
