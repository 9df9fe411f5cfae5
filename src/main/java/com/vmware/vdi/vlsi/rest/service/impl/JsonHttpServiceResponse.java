/*
 * Keeps whatever setResponse last received and renders it only when getStringResponse is called,
 * through the injected converter.
 */
package com.vmware.vdi.vlsi.rest.service.impl;

import com.vmware.vdi.vlsi.rest.converter.MessageConverter;
import com.vmware.vdi.vlsi.rest.service.ServiceResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JsonHttpServiceResponse writes the result with the Json message converter. An exception is
 * written as an object holding its type and message.
 */
public class JsonHttpServiceResponse implements ServiceResponse {

   private final MessageConverter converter;
   private Object response;

   public JsonHttpServiceResponse(MessageConverter converter) {
      this.converter = converter;
   }

   @Override
   public void setResponse(Object response) {
      this.response = response;
   }

   @Override
   public String getStringResponse() {
      // A Throwable becomes a two-member map with faultType before message, in insertion order: an
      // IllegalUrlException with message Unknown service: x gives faultType IllegalUrlException
      // and that message.
      if (response instanceof Throwable) {
         Throwable t = (Throwable) response;
         Map<String, String> fault = new LinkedHashMap<String, String>();
         fault.put("faultType", t.getClass().getSimpleName());
         fault.put("message", t.getMessage());
         return converter.toString(fault);
      }
      return converter.toString(response);
   }
}
