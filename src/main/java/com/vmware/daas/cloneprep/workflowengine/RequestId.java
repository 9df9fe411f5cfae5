/*
 * Keeps one request id per thread in a ThreadLocal. set(null) removes the entry rather than
 * storing null, so a pooled thread keeps no id from an earlier request.
 */
package com.vmware.daas.cloneprep.workflowengine;

/**
 * The id of the request the current thread works for, so log lines and VC calls can name it.
 */
public final class RequestId {
   private static final ThreadLocal<String> current = new ThreadLocal<>();

   private RequestId() {
   }

   public static String get() {
      return current.get();
   }

   public static void set(final String requestId) {
      if (requestId == null) {
         current.remove();
      } else {
         current.set(requestId);
      }
   }
}
