/*
 * Turns an exception into a response status by testing it against an insertion-ordered table of
 * classes. Because the test is isInstance, a subclass of a listed class gets its parent's code
 * unless the subclass is listed earlier. A new entry whose class extends a listed one must
 * therefore go before its parent to keep its own code.
 */
package com.vmware.vdi.vlsi.rest.exceptions;

import com.google.gson.JsonParseException;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityAlreadyExists;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityInUse;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.fault.InsufficientPermission;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidArgument;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidCredentials;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidQuery;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidRequest;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidType;

import jakarta.servlet.http.HttpServletResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps an exception raised while serving a REST call to the HTTP status of the response. The first
 * entry the exception is an instance of wins; anything else is an internal server error.
 */
public class ExceptionMap {
   /**
    * LinkedHashMap keeps the order of the static block, which is the order in which
    * getResponseCode tests the entries.
    */
   private static final Map<Class<?>, Integer> CODES = new LinkedHashMap<>();

   static {
      // Errors raised around the call come first: an unserved media type gives 415, an unknown URL
      // gives 404, and failed CSRF or credential checks give 401.
      CODES.put(UnsupportedMediaTypeException.class, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
      CODES.put(IllegalUrlException.class, HttpServletResponse.SC_NOT_FOUND);
      CODES.put(CsrfTokenException.class, HttpServletResponse.SC_UNAUTHORIZED);
      CODES.put(InvalidUserCredentialsException.class, HttpServletResponse.SC_UNAUTHORIZED);
      CODES.put(InvalidCredentials.class, HttpServletResponse.SC_UNAUTHORIZED);
      // Faults from the invoked service: missing permission gives 403, a missing entity gives 404,
      // and a duplicate or in-use entity gives 409.
      CODES.put(InsufficientPermission.class, HttpServletResponse.SC_FORBIDDEN);
      CODES.put(EntityNotFound.class, HttpServletResponse.SC_NOT_FOUND);
      CODES.put(EntityAlreadyExists.class, HttpServletResponse.SC_CONFLICT);
      CODES.put(EntityInUse.class, HttpServletResponse.SC_CONFLICT);
      CODES.put(InvalidArgument.class, HttpServletResponse.SC_BAD_REQUEST);
      CODES.put(InvalidType.class, HttpServletResponse.SC_BAD_REQUEST);
      CODES.put(InvalidQuery.class, HttpServletResponse.SC_BAD_REQUEST);
      CODES.put(InvalidRequest.class, HttpServletResponse.SC_BAD_REQUEST);
      // Unreadable bodies give 400. This covers Gson parse errors and IllegalArgumentException,
      // such as bad base64 data.
      CODES.put(JsonParseException.class, HttpServletResponse.SC_BAD_REQUEST);
      CODES.put(IllegalArgumentException.class, HttpServletResponse.SC_BAD_REQUEST);
   }

   /**
    * A linear scan of fifteen entries; a null exception matches nothing because isInstance(null)
    * is false, so it gets 500.
    */
   public static int getResponseCode(Exception e) {
      for (Map.Entry<Class<?>, Integer> entry : CODES.entrySet()) {
         if (entry.getKey().isInstance(e)) {
            return entry.getValue();
         }
      }
      return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
   }
}
