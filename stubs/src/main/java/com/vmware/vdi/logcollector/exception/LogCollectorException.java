// Stand-in for the product's log collector library (no registry serves it): log collection tasks kept in the directory; written from its callers.
package com.vmware.vdi.logcollector.exception;

public class LogCollectorException extends Exception {

   public LogCollectorException(String message) {
      super(message);
   }
}
