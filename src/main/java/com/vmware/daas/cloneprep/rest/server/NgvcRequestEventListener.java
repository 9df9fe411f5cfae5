/*
 * Traces a single Jersey request at trace level. The listener is built with a request number and
 * its creation time. When the resource method starts, it logs the matched HTTP method and the
 * event; when the request finishes, it logs the elapsed milliseconds. Other event types are
 * ignored.
 */
package com.vmware.daas.cloneprep.rest.server;

import com.vmware.daas.cloneprep.common.CPLogger;

import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

public class NgvcRequestEventListener implements RequestEventListener
{
    private static final CPLogger logger = new CPLogger(NgvcRequestEventListener.class);
    
    private final int requestNumber;
    private final long startTime;

    public static boolean requestTraceEnabled()
    {
        return logger.isTraceEnabled(); 
    }
    
    public NgvcRequestEventListener(int requestNumber)
    {
        this.requestNumber = requestNumber;
        // Elapsed time is measured from construction: a listener created at 1000 ms that sees
        // FINISHED at 1250 ms logs 250 ms.
        startTime = System.currentTimeMillis(); 
    }
    
    @Override
    public void onEvent(RequestEvent event)
    {
        switch (event.getType()) 
        {
            case RESOURCE_METHOD_START:
            {
                logger.trace("Resource method " + event.getUriInfo().getMatchedResourceMethod().getHttpMethod() +
                             " started for request " + requestNumber);
                logger.trace(event.toString());
                break;
            }

            case FINISHED: 
            {
                logger.trace("Request " + requestNumber + " finished. Processing time " + 
                             (System.currentTimeMillis() - startTime) + " ms.");
            }
            
            default: break;
        }    
    }
}
