/*
 * Turns any Throwable raised while serving a REST request into an HTTP 500 response whose entity
 * is an ErrorDescription built from that throwable.
 */
package com.vmware.daas.cloneprep.rest.server;

import com.vmware.daas.cloneprep.rest.common.ErrorDescription;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/*
 * Exception handler for REST apis.
 */
public class NgvcFaultHandler implements ExceptionMapper<Throwable> {

    @Override
    public Response toResponse(Throwable t) {
        // The status stays 500 whatever the throwable's type, and no media type is set here.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(handleException(t)).build();
    }

    private ErrorDescription handleException(Throwable t) {
        return new ErrorDescription(t);
    }
}
