// Stand-in for the product's logging context stack (no registry serves it): kept in log4j's thread context.
package com.vmware.vdi.logger;

import org.apache.logging.log4j.ThreadContext;

public class NDC {

   public static void push(String message) {
      ThreadContext.push(message);
   }

   public static void remove() {
      ThreadContext.clearStack();
   }
}
