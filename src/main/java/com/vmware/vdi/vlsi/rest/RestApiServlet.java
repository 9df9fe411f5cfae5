package com.vmware.vdi.vlsi.rest;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.logger.NDC;
import com.vmware.vdi.vlsi.rest.config.RestApiConfig;
import com.vmware.vdi.vlsi.rest.exceptions.ExceptionMap;
import com.vmware.vdi.vlsi.rest.reflect.ReflectEngine;
import com.vmware.vdi.vlsi.rest.reflect.impl.SessionRestImpl;
import com.vmware.vdi.vlsi.rest.reflect.impl.VlsiInvocation;
import com.vmware.vdi.vlsi.rest.reflect.impl.VlsiReflectEngine;
import com.vmware.vdi.vlsi.rest.service.ServiceRequest;
import com.vmware.vdi.vlsi.rest.service.ServiceResponse;
import com.vmware.vdi.vlsi.rest.service.impl.HttpServiceMessageBuilder;
import com.vmware.vdi.vlsi.rest.util.RedactionUtil;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;

import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Main VLSI RestAPI servlet that processes all the REST API commands.
 * <p>
 * The servlet implements minimal debug logging functionality for unexpected exceptions.
 * 
 * <p>
 * <code>HttpServletRequest</code> contains the HTTP request which is a base URL followed by
 * method specific URL. The URL parser extracts the commands and service data out of the
 * HttpServletRequest; it also sends back the contents of a <code>ServiceResponse</code> 
 * object as a HTTP response using HttpServletResponse.
 * <p>
 * The REST commands and exceptions for details of <code>ServiceResponse</code>.
 * 
 * <p>
 */
@WebServlet(name = "RestApiServlet", urlPatterns = {"/rest/v1/*" })
public class RestApiServlet extends HttpServlet {
   private static final Logger log = Logger.getLogger(RestApiServlet.class);
   
   // Hold Spring application context
   private ApplicationContext springCtx = null;

   private ReflectEngine  vlsiEngine;

   /**
    * This method is used to initialize the service and start the servlet
    * 
    * @param config
    *           : ServletConfig object containing servlet config information.
    * @throws ServletException
    */
   @Override
   public void init(ServletConfig config) throws ServletException {
      super.init(config);

      if (springCtx == null) {
         springCtx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
      }
      
      vlsiEngine = new VlsiReflectEngine(springCtx);
      vlsiEngine.init();
      // Save the springCtx in HandleObjectsRetriever class for later object lookups
      HandleObjectsRetriever.initObjectRetriever(springCtx);
   }

   /**
    * This method is used to process the "GET" HTTP request
    * 
    * @param request
    *           : HttpServletRequest object contains the request the client has made of
    *           the servlet.
    * @param response
    *           : HttpServletResponse object contains the response the servlet sends to
    *           the client.
    * @throws ServletException
    *            This exception is thrown by the servlet when a servlet encounters
    *            difficulty.
    * @throws IOException
    *            Signals that an I/O exception has occurred.
    */
   @Override
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
                                                                                 throws ServletException, IOException {
      doPost(request, response);

   }

   /**
    * A generic REST call is posted here. This function then processes the REST call
    * specified in the URI and parameters passed in the request
    *
    **/
   protected void doPost(HttpServletRequest request, HttpServletResponse response)
                                                                                  throws ServletException, IOException {
      // The writer is taken before the try so that the catch block can still write an error body.
      PrintWriter out = response.getWriter();
      MediaType responseMediaType = null;

      ServiceResponse serviceResponse = null;

      try {
         // Create and add the rest session to httpsession.
         HttpSession httpSession = request.getSession(false);
         // With getSession(false), the configured lifetime is applied only to a newly created
         // session; an existing session keeps its current interval.
         if (httpSession == null) {
            // Getting the default session timeout from spring configuration
            httpSession = request.getSession();
            httpSession.setMaxInactiveInterval(RestApiConfig.instance().getSessionLifetime());
         }
         // The maximum inactive interval, in seconds, is sent on every request, including those
         // later rejected with 415 or 406.
         response.addHeader("X-VDM-APISessionTimeout",
                            Integer.toString(httpSession.getMaxInactiveInterval()));

         // There is one SessionRestImpl per HTTP session, stored under "RestSession".
         // CertificateAuthenticator reads the same attribute name, so the two keys must match.
         SessionRestImpl restSession = (SessionRestImpl)httpSession.getAttribute("RestSession");
         if (restSession == null) {
            restSession = new SessionRestImpl(httpSession);
            httpSession.setAttribute("RestSession", restSession);
         }

         VlsiInvocation invocation = new VlsiInvocation(restSession);

         // Parse request header headers and check if content type and accept headers are
         // supported.
         RequestHeaderParser headerParse = new RequestHeaderParser(request);

         // The request id goes onto the logging NDC so that later log lines carry it. The finally
         // block runs NDC.remove on every path, including the early 415 and 406 returns.
         String vmwValue = headerParse.getVMWRequestIdValue();
         if (vmwValue != null) {
            NDC.push(vmwValue);
         }
         MediaType contentType = headerParse.getContentType();

         // Content type is checked before Accept, so a request that fails both checks gets 415.
         if (contentType == null) {
            // Unsupported request content type return 415
            response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            return;
         }
         responseMediaType = headerParse.getPreferAcceptType();
         if (responseMediaType == null) {
            // Break and return 406
            response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
            return;
         }

         // Both contentType is supported and at least accept one of the media types
         // produced by us.
         // Set the response header for content type with the output content type.
         response.setContentType(responseMediaType.toString());
         
         ServiceRequest serviceRequest = null;

         serviceRequest = HttpServiceMessageBuilder.buildRequest(request, contentType);
         if (log.isTraceEnabled()) {
            log.trace("Requst for url " + request.getRequestURL() + ":"
                      + serviceRequest.toString());
         }
         // serviceResponse is assigned only here. If anything earlier throws, the catch block sees
         // null and builds its own response.
         serviceResponse = HttpServiceMessageBuilder.buildResponse(responseMediaType);

         vlsiEngine.invokeService(serviceRequest, serviceResponse, invocation);
         String serviceResp = serviceResponse.getStringResponse();
         out.write(serviceResp);
         if (log.isTraceEnabled()) {
           log.trace("Response for url {}:{}", new Object[] {request.getRequestURL(),
                     RedactionUtil.redactSensitiveInfoFromJsonString(serviceResp)});
         }
      } catch (Exception e) {
         // The HTTP status comes from ExceptionMap according to the exception, and the body is the
         // exception as written by ServiceResponse.
         response.setStatus(ExceptionMap.getResponseCode(e));
         // A failure before the response was built has no negotiated media type, so the error body
         // falls back to JSON whatever Accept asked for.
         if (serviceResponse == null) {
            serviceResponse =
                            HttpServiceMessageBuilder.buildResponse(new MediaType("application",
                                                                                  "json"));
         }
         serviceResponse.setResponse(e);
         out.write(serviceResponse.getStringResponse());
         log.error("Unexpected fault:" + e.getMessage() + " for uri " + request.getRequestURI());
         if (log.isDebugEnabled()) {
            log.debug("Exception for uri " + request.getRequestURI(), e);
         }
      } finally {
         NDC.remove();
      }
   }

}
