package com.vmware.vdi.vlsi.rest.service.impl;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.rest.HandleObjectsRetriever;
import com.vmware.vdi.vlsi.rest.exceptions.IllegalUrlException;
import com.vmware.vdi.vlsi.rest.service.ServiceRequest;
import com.vmware.vdi.vlsi.rest.util.RedactionUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpServiceRequest implements ServiceRequest {

   private static final Logger log = Logger.getLogger(HttpServiceRequest.class);
   /**
    * After the leading slash is removed, the URI must have exactly five segments. For example,
    * "a/b/c/svc/m" gives service "svc" and method "m".
    */
   private static final int SERVICE_POSITION = 3;
   private static final int METHOD_POSITION = 4;
   private static final int URL_PATH_LENGTH = 5;
   protected String serviceName;
   protected String methodName;
   protected String body;
   protected String reqBodyToLog;
   protected Map<String, String> urlParameters;

   public HttpServiceRequest(HttpServletRequest httpServletRequest) {
      // The URL is parsed first so that urlParametersToBody can set body, which makes
      // parseHttpBody skip the stream. These calls run before any subclass field is assigned.
      parseHttpUrl(httpServletRequest);
      parseHttpBody(httpServletRequest);

      postParse(httpServletRequest);
   }

   /**
    * Parse the service name and method name from request url.
    *
    * @param httpServletRequest   HTTP request instance.
    */
   private void parseHttpUrl(HttpServletRequest httpServletRequest) {
      String urlPath = httpServletRequest.getRequestURI();

      // Service and method names are lowercased here, so later comparisons see lowercase text.
      String paths[] = urlPath.toLowerCase().replaceFirst("^/", "").split("/");
      if (paths.length != URL_PATH_LENGTH)
         throw new IllegalUrlException("Illegal uri:" + urlPath);

      this.serviceName = paths[SERVICE_POSITION];
      this.methodName = paths[METHOD_POSITION];

      // Entity paths of the query service are mapped to the generic query method.
      if (this.serviceName.equalsIgnoreCase("queryService")
          && HandleObjectsRetriever.containObject(this.methodName)) {
         if (this.urlParameters == null) {
            this.urlParameters = new HashMap<String, String>();
         }
         this.urlParameters.put("queryEntityType", HandleObjectsRetriever.queryObjectNormalName(this.methodName));
         this.methodName = "query";
      }
      // The id is recorded even after query mapping. urlParametersToBody decides which value fills
      // the body.
      String id = httpServletRequest.getParameter("id");
      if (id != null && !id.isEmpty()) {
         if (this.urlParameters == null) {
            this.urlParameters = new HashMap<String, String>();
         }
         this.urlParameters.put("entityId", id);
      }

      urlParametersToBody();
   }

   /**
    * Parse the request body from httpRequest, in this method
    * httpRequest input stream is consumed.
    *
    * @param httpServletRequest    HTTP request instance.
    */
   private void parseHttpBody(HttpServletRequest httpServletRequest) {
      // A body built from URL parameters wins, and the request stream is then left unread.
      if(body != null && !body.isEmpty()) {
         return;
      }

      String line = null;
      StringBuffer bodyBuff = new StringBuffer();
      try {
         BufferedReader reader = httpServletRequest.getReader();
         while ((line = reader.readLine()) != null) {
            // readLine drops line breaks, so the lines are joined with no separator.
            bodyBuff.append(line);
         }
      } catch (IOException e) {
         log.warn("Could not read http request body", e);
      }

      // An empty stream leaves body null for postParse to handle.
      if (bodyBuff.length() > 0) {
         this.body = bodyBuff.toString();
      }

      // if log level trace is enabled, log request URL along with body
      if (log.isTraceEnabled()) {
         redactSensitiveInfoForLogging();
         log.trace("Request for url " + httpServletRequest.getRequestURL() + " body:" + reqBodyToLog);
      }
   }

   /**
    * If request body is not null, and redacted request body is not set, redact the
    * sensitive information from body and set reqBodyToLog.
    */
   private void redactSensitiveInfoForLogging() {
      // Redaction runs at most once and its result is cached.
      if (this.reqBodyToLog == null && this.body != null) {
         this.reqBodyToLog = RedactionUtil.redactSensitiveInfoFromJsonString(this.body);
      }
   }

   /**
    * get the service's name from request
    *
    * @return the service's name
    */
   @Override
   public String getServiceName() {
      return this.serviceName;
   }

   /**
    * get the method's name from request
    *
    * @return method's name
    */
   @Override
   public String getMethodName() {
      return this.methodName;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("service: " + this.serviceName);
      sb.append(" method:" + this.methodName);
      if (this.urlParameters != null) {
         sb.append(" parameters:");
         this.urlParameters.forEach((k, v) -> sb.append(k + "=" + v));
      }
      // Only the redacted body is ever printed here.
      redactSensitiveInfoForLogging();
      sb.append(" body:" + this.reqBodyToLog);
      return sb.toString();
   }

   /**
    * Process the parameters from url to request body.
    */
   protected abstract void urlParametersToBody();

   /**
    * Do some post handling work after request is parsed from the HTTP request.
    *
    * @param httpServletRequest  HTTP request instance.
    */
   protected abstract void postParse(HttpServletRequest httpServletRequest);
}
