package com.solbevo.daas.cloneprep.rest.server;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.rest.common.ErrorDescription;
import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.daas.cloneprep.service.ClonePrepProgressTimeoutFault;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * This class serves as a generic exception mapper for all the exceptions and faults thrown by jersey.
 */
@Provider
public class ClonePrepFaultExceptionMapper implements ExceptionMapper<Throwable> {

   private static final CPLogger logger = new
         CPLogger(ClonePrepFaultExceptionMapper.class);

   /**
    * Build a server response for exceptions thrown.
    * @param e the exception that has been thrown.
    * @return a server response with the error description.
    */
   @Override
   public Response toResponse(final Throwable e) {
      if (e instanceof WebApplicationException) {
         return ((WebApplicationException) e).getResponse();
      }
      // Progress timeout faults are neither logged nor treated differently when mapped; they still
      // become a 500 response below.
      if (!(e instanceof ClonePrepProgressTimeoutFault)) {
         // Don't log progress time out fault as it's getting too noisy
         logger.error(e.getMessage());
         // At debug level the full stack trace is logged as well, so the message appears twice.
         if (logger.isDebugEnabled()) {
            logger.error(e.getMessage(), e);
         }
      }
      return buildResponse(e);
   }

   /*
    * Build a server response for a given throwable.
    * @param cause the cause of the errors.
    * @return a server response with a detailed error description in it.
    */
   private Response buildResponse(final Throwable cause) {
      final Response.Status status;

      // Only invalid-parameter faults map to 400. Every other throwable, including progress
      // timeouts, becomes 500.
      if (cause instanceof ClonePrepInvalidParamFault) {
         status = Response.Status.BAD_REQUEST;
      } else {
         status = Response.Status.INTERNAL_SERVER_ERROR;
      }

      // The body is always a JSON ErrorDescription built from the throwable.
      final ErrorDescription error = new ErrorDescription(cause);
      return Response.status(status)
            .entity(error)
            .type(MediaType.APPLICATION_JSON)
            .build();
   }

}
