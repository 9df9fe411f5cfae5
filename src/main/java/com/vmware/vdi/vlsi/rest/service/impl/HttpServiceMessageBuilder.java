package com.vmware.vdi.vlsi.rest.service.impl;

import com.vmware.vdi.vlsi.rest.converter.MessageConverter;
import com.vmware.vdi.vlsi.rest.converter.MessageConverterManager;
import com.vmware.vdi.vlsi.rest.exceptions.UnsupportedMediaTypeException;
import com.vmware.vdi.vlsi.rest.service.ServiceRequest;
import com.vmware.vdi.vlsi.rest.service.ServiceResponse;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;

/**
 * Only JSON-compatible media types are served. Everything else fails with
 * UnsupportedMediaTypeException.
 */
public class HttpServiceMessageBuilder {

   public static final MediaType jsonMediaType = new MediaType("application", "json");	   

   public HttpServiceMessageBuilder(){
   }

   /**
    * Build a ServiceRequest for the HTTP request, using the message converter
    * registered for the given media type.
    *
    * @param httpServletRequest   HTTP request instance.
    * @param mediaType            Expected Mediatype the client sent.
    * @return a ServiceRequest instance.
    */
   public static ServiceRequest buildRequest(HttpServletRequest httpServletRequest, MediaType mediaType){
	   MessageConverter converter = MessageConverterManager.getConverter(mediaType);
	   
	   if (converter != null && jsonMediaType.isCompatibleWith(mediaType)) {
		      return new JsonHttpServiceRequest(httpServletRequest, converter);
	   }

	   throw new UnsupportedMediaTypeException("Don't support media type: "+mediaType.toString());
   }

   /**
    * Build a ServiceResponse for current request.
    *
    * @param mediaType Expected Mediatype the client sent.
    * @return a ServiceResponse instance.
    */
   public static ServiceResponse buildResponse(MediaType mediaType){
	   MessageConverter converter = MessageConverterManager.getConverter(mediaType);
	   
	   // This uses the same rule as buildRequest, so a media type accepted for requests is also
	   // accepted for responses.
	   if (converter != null && jsonMediaType.isCompatibleWith(mediaType)) {
               return new JsonHttpServiceResponse(converter);
	   }

	   throw new UnsupportedMediaTypeException("Don't support media type: "+mediaType.toString());
   }
}
