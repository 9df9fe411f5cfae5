package com.vmware.vdi.vlsi.rest;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.rest.converter.MessageConverterManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServletServerHttpRequest;

/**
 *  Class to extract select headers from the http servlet request.
 **/
public class RequestHeaderParser {
   private static final Logger log = Logger.getLogger(RequestHeaderParser.class);

   private ServletServerHttpRequest request;
   private HttpHeaders headers;
   /**
    * 
    * Constructor
    * @param servletRequest Jakarta servlet http incoming request.
    * 
    */
   public RequestHeaderParser(HttpServletRequest servletRequest) {
      request = new ServletServerHttpRequest(servletRequest);
      headers = request.getHeaders();
   }


   /**
    * 
    * @return MediaType  If content type is supported returns MediaType of content type.
    *                    If header is not present returns application/json media type.
    *                    null if content type is not supported.
    */
   public MediaType getContentType(){
      // A missing Content-Type header defaults to application/json, so null from this method means
      // only an unsupported type; the servlet answers that with 415.
      MediaType type = headers.getContentType();
      if (type!= null){
         if(MessageConverterManager.isContentTypeSupported(type)) {
            return type;
         } else {
            log.info("Unsupported content type " + type.toString());
            return null;
         }
      } else {
         return new MediaType("application", "json");
      }
   }

   /**
    * 
    * @return  null if accept header is present and there is not supported content type that is acceptable.
    *          the preferred supported type: if accept header is present and can be satisfied.
    *          application/json: if accept header is not present.
    */
   public MediaType getPreferAcceptType() {
      // An empty Accept list counts as an absent header. Null comes back only when Accept lists
      // types and none of them is supported, which the servlet turns into 406.
      List<MediaType> types = headers.getAccept();
      if((types==null) || types.isEmpty() ) {
         return new MediaType("application", "json");
      } else {
         MediaType type = MessageConverterManager.selectPreferContentType(types);     
         // The list of rejected types is built only when debug logging is on.
         if (type==null && log.isDebugEnabled()) {

            StringBuilder sb = new StringBuilder();
            sb.append("Accept:");
            types.forEach(t -> {sb.append(t.toString()+";");});
            log.debug("Unsupported " + sb.toString());
         }
         return type;
      }
   }

   /**
    * 
    * @return If the request contains 'X-VMW-REQUEST-ID' header it will return the value.
    *         Returns null otherwise.
    */
   public String getVMWRequestIdValue() {
      List<String> values = headers.get("X-VMW-REQUEST-ID");
      // If the header repeats, only its first value is used.
      if(values!= null && !values.isEmpty()) {
         return values.get(0);
      } else {
         return null;
      }
   }
}
