// Stand-in for the product's profiling log (no registry serves it): writes timed operation lines through the logger.
package com.vmware.vdi.commonutils;

import com.vmware.vdi.logger.Logger;

public class ProfilingLog {

   /**
    * One timed operation: started by beginMessage, written with its elapsed time by finishAndLog.
    */
   public static class Message {
      private final String operation;
      private final String objectType;
      private String objectName;
      private final long start = System.currentTimeMillis();

      Message(String operation, String objectType, String objectName) {
         this.operation = operation;
         this.objectType = objectType;
         this.objectName = objectName;
      }

      public void setObjectName(String objectName) {
         this.objectName = objectName;
      }

      public void finishAndLog(Logger log) {
         log.info("{} {} {} {}ms", operation, objectType, objectName, System.currentTimeMillis() - start);
      }
   }

   public static String operationName(String service, String subroutine) {
      return subroutine == null ? service : service + "/" + subroutine;
   }

   public static Logger getLogger(Class<?> clazz) {
      return Logger.getLogger("profiling." + clazz.getName());
   }

   public static Logger getLogger(String name) {
      return Logger.getLogger("profiling." + name);
   }

   public static Message beginMessage(String operation, String objectType, String objectName) {
      return new Message(operation, objectType, objectName);
   }
}
