// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.server.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transport request of a call, with the objects the transport attached to it by name.
 */
public class Request {
   private final Map<String, Object> requestObjects = new ConcurrentHashMap<>();

   public Object getRequestObject(String name) {
      return requestObjects.get(name);
   }

   public void setRequestObject(String name, Object value) {
      requestObjects.put(name, value);
   }
}
