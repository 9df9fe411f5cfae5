package com.solbevo.daas.cloneprep.rest.server;

import com.solbevo.daas.cloneprep.common.CPLogger;

import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

/**
 * Simple request event listener that traces the start of the resource method
 * and the processing time of a request.
 */
public class NgvcRequestEventListener implements RequestEventListener {

   private static final CPLogger logger = new CPLogger(
         NgvcRequestEventListener.class);

   /**
    * If request event tracing is enabled or not.
    * @return true if request events tracing is enabled.
    */
   public static boolean requestTraceEnabled() {
      // All output in onEvent is at trace level, so this tracks that logger's level.
      return logger.isTraceEnabled();
   }

   private final int requestNumber;
   private final long startTime;

   /**
    * Construct a new request listener.
    *
    * @param requestNumber number of the request being processed with the
    *           listener.
    */
   public NgvcRequestEventListener(final int requestNumber) {
      this.requestNumber = requestNumber;
      // The clock starts when the listener is constructed, so the reported time covers the whole
      // request, not just the resource method.
      startTime = System.currentTimeMillis();

   }

   @Override
   public void onEvent(final RequestEvent event) {
      switch (event.getType()) {
      case RESOURCE_METHOD_START:
         // The matched resource method is only known once matching is done, which is why this is
         // read at RESOURCE_METHOD_START.
         logger.trace("Resource method "
               + event.getUriInfo().getMatchedResourceMethod().getHttpMethod()
               + " started for request " + requestNumber);
         logger.trace(event.toString());
         break;
      case FINISHED:
         logger.trace("Request " + requestNumber + " finished. Processing time "
               + (System.currentTimeMillis() - startTime) + " ms.");
         break;
      // All other event types are ignored.
      default:
         break;
      }
   }
}
