/*
 * Turns any exception escaping a JAX-RS resource into an HTTP response; ServerMain.createApp
 * registers it. A WebApplicationException already carries its own response, which is returned
 * unchanged. Any other exception is logged, then sent as a JSON ErrorDescription with status 400
 * for ClonePrepInvalidParamFault or 500 for everything else.
 */
package com.vmware.daas.cloneprep.rest.server;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.rest.common.ErrorDescription;
import com.vmware.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.vmware.daas.cloneprep.service.ClonePrepProgressTimeoutFault;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ClonePrepFaultExceptionMapper implements ExceptionMapper<Throwable> 
{
    private static final CPLogger logger = new CPLogger(ClonePrepFaultExceptionMapper.class);
    
    public Response toResponse(Throwable e) 
    {
        if (e instanceof WebApplicationException) 
        {
            return ((WebApplicationException) e).getResponse();
        }

        // Progress timeouts skip logging entirely. Other exceptions log their message, and with
        // debug enabled they log it a second time with the stack trace.
        if(!(e instanceof ClonePrepProgressTimeoutFault)) 
        {
            logger.error(e.getMessage());

            if (logger.isDebugEnabled()) 
            {
                logger.error(e.getMessage(), e);
            }
        }
        
        return buildResponse(e);
    }
   
    private Response buildResponse(Throwable cause) 
    {   
        Status status;
        
        // Only invalid-parameter faults count as client errors. Any other exception, including an
        // unexpected runtime one, becomes 500.
        if (cause instanceof ClonePrepInvalidParamFault) 
        {
            status = Status.BAD_REQUEST;
        } 
        else 
        {
            status = Status.INTERNAL_SERVER_ERROR;
        }
        
        ErrorDescription error = new ErrorDescription(cause);
        
        return Response.status(status).entity(error).type(MediaType.APPLICATION_JSON).build();
    }
        
}
