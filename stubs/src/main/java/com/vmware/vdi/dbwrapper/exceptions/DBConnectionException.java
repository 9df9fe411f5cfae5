// Stand-in for the product's database access library (no registry serves it): a failed database operation.
package com.vmware.vdi.dbwrapper.exceptions;

public class DBConnectionException extends Exception {

   public DBConnectionException(String message) {
      super(message);
   }

   public DBConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
