/*
 * Turns a REST call into a managed object method call: invokeService resolves the URL's service to
 * a managed object reference and its method to one of that object's methods. It then builds the
 * argument array from the body and passes the adapter, reference, WSDL method name and arguments
 * to the given invocation, storing what it returns in the response. init must run first, because
 * it sets the adapter that every lookup reads.
 */
package com.vmware.vdi.vlsi.rest.reflect.impl;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.rest.exceptions.IllegalUrlException;
import com.vmware.vdi.vlsi.rest.reflect.ReflectEngine;
import com.vmware.vdi.vlsi.rest.service.ParameterWrapper;
import com.vmware.vdi.vlsi.rest.service.ServiceRequest;
import com.vmware.vdi.vlsi.rest.service.ServiceResponse;
import com.vmware.vdi.vlsi.rest.service.impl.VlsiParameterWrapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlMethod;
import com.vmware.vim.vmomi.server.AdapterServer;

import jakarta.servlet.ServletContext;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.shibboleth.utilities.java.support.collection.Pair;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Maps a REST call onto the VLSI managed objects: the URL's service is the id or type of a managed
 * object on the adapter and its method one of that type's methods, both in any case. The body
 * holds the method's parameters but its trailing future, named as the binding names them; the
 * value the method completes its future with is the response.
 */
public class VlsiReflectEngine implements ReflectEngine {
   private static final Logger log = Logger.getLogger(VlsiReflectEngine.class);

   private final ApplicationContext springCtx;
   /**
    * Set once by init and only read afterwards; every request shares it.
    */
   private AdapterServer adapter;

   public VlsiReflectEngine(ApplicationContext springCtx) {
      this.springCtx = springCtx;
   }

   /**
    * Finds the adapter holding the managed objects: a bean of the Spring context, else the one
    * stored in the servlet context under the adapter's class name.
    */
   @Override
   public void init() {
      if (springCtx != null) {
         // getIfAvailable yields null rather than throwing when no such bean is defined, so the
         // servlet context lookup can still run.
         adapter = springCtx.getBeanProvider(AdapterServer.class).getIfAvailable();
         if (adapter == null && springCtx instanceof WebApplicationContext) {
            ServletContext servletContext = ((WebApplicationContext) springCtx).getServletContext();
            if (servletContext != null) {
               adapter = (AdapterServer) servletContext.getAttribute(AdapterServer.class.getName());
            }
         }
      }
      // Failing here stops startup instead of leaving a null adapter for the first request.
      if (adapter == null) {
         throw new IllegalStateException("No managed object adapter to serve the REST API");
      }
   }

   @Override
   public void invokeService(ServiceRequest request, ServiceResponse response, VlsiInvocation invocation)
         throws Exception {
      ManagedObjectReference ref = findService(request.getServiceName());
      // An unknown service or method fails as an URL error before anything is read from the body.
      if (ref == null) {
         throw new IllegalUrlException("Unknown service: " + request.getServiceName());
      }
      VmodlMethod method = findMethod(ref, request.getMethodName());
      if (method == null) {
         throw new IllegalUrlException("Unknown method: " + request.getServiceName() + "/"
                                       + request.getMethodName());
      }
      List<ParameterWrapper> paramTypes = getParameters(method.getMethod());
      // The body is read only when the method takes parameters, and a null list becomes an empty
      // array; for doThing(String id, int count, Future f) the body is read against id and count,
      // and args has length 2 in declaration order.
      List<Object> values = paramTypes.isEmpty() ? null : request.getParameters(paramTypes);
      Object[] args = values == null ? new Object[0] : values.toArray();

      // Keyed by the managed object type and the Java method name, so a call made by the WSDL name
      // counts under the same key.
      RestAPICounter.getInstance().incrementCounter(
            new Pair<String, String>(ref.getType(), method.getMethod().getName()));
      if (log.isDebugEnabled()) {
         // Only parameter names and types are logged, never their values, e.g. [id:String,
         // count:int?].
         log.debug("Invoking " + ref.getType() + "." + method.getWsdlName() + " with " + paramTypes);
      }
      // The invocation always receives the WSDL name, whichever of the two names the URL used.
      response.setResponse(invocation.invoke(adapter, ref, method.getWsdlName(), args));
   }

   /**
    * The managed object whose id the service names, else the first (by id) of the type it names:
    * two types share the name VirtualCenter, and their ids virtualCenter and utilsVirtualCenter
    * tell them apart.
    */
   private ManagedObjectReference findService(String serviceName) {
      List<ManagedObjectReference> refs = adapter.getManagedObjectRefs();
      // Sorting makes the type fallback pick the same reference every time; the comparison is
      // case-sensitive, so ids b1 and a1 of one type resolve the type's name to a1.
      refs.sort(Comparator.comparing(ManagedObjectReference::getValue));
      for (ManagedObjectReference ref : refs) {
         if (ref.getValue().equalsIgnoreCase(serviceName)) {
            return ref;
         }
      }
      // The id pass has already run over all references, so an id equal to some type's name wins
      // over that type.
      for (ManagedObjectReference ref : refs) {
         if (ref.getType().equalsIgnoreCase(serviceName)) {
            return ref;
         }
      }
      return null;
   }

   /**
    * Matches the Java method name or the WSDL name, ignoring case, and takes the first match in
    * the adapter's order: getinfo finds a method named getInfo.
    */
   private VmodlMethod findMethod(ManagedObjectReference ref, String methodName) {
      for (VmodlMethod method : adapter.getMethods(ref)) {
         if (method.getMethod().getName().equalsIgnoreCase(methodName)
             || method.getWsdlName().equalsIgnoreCase(methodName)) {
            return method;
         }
      }
      return null;
   }

   /**
    * The parameters of the method but its trailing future: named by the binding's name annotation,
    * else by the compiled name, and optional when the binding marks them so.
    */
   private static List<ParameterWrapper> getParameters(Method method) {
      List<ParameterWrapper> result = new ArrayList<ParameterWrapper>();
      Parameter[] parameters = method.getParameters();
      int count = parameters.length;
      // Only a trailing future is dropped; a future at any other position stays in the list.
      if (count > 0 && isFuture(parameters[count - 1].getType())) {
         count--;
      }
      for (int i = 0; i < count; i++) {
         Parameter parameter = parameters[i];
         name paramName = parameter.getAnnotation(name.class);
         // Without the name annotation the compiled name is used, which is arg0, arg1 and so on
         // unless the class was compiled with parameter names kept.
         result.add(new VlsiParameterWrapper(parameter.getType(),
                                             paramName != null ? paramName.value() : parameter.getName(),
                                             parameter.isAnnotationPresent(optional.class)));
      }
      return result;
   }

   /**
    * Also matches any type whose simple name is Future, so a future type from another package is
    * dropped too.
    */
   private static boolean isFuture(Class<?> type) {
      return Future.class.isAssignableFrom(type) || type.getSimpleName().equals("Future");
   }
}
