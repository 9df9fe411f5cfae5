/*
 * Wraps one API invocation with bookkeeping. The constructor builds a "type.method" label from the
 * activation's target reference type and its WSDL method name. run() uses that label to trace-log
 * the call, bump the per service/API counter, increment the performance count and time the call in
 * the profiling log. The activation is published through ViewAPIContext before super.run() and
 * cleared after the profiling message is logged.
 */
package com.solbevo.vdi.vlsi.invocation;

import com.solbevo.vdi.ceip.CEIP;
import com.solbevo.vdi.ceip.perf.CountPerf;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.impl.InvocationTask;

import net.shibboleth.utilities.java.support.collection.Pair;

public class ViewAPIInvocationTask extends InvocationTask {
   
   private static final CountPerf<String> PERF = CEIP.getViewAPIPerf();
   private static final Logger PROFILING_LOG = ProfilingLog.getLogger("ViewAPI");
   private static final Logger LOGGER = Logger.getLogger(ViewAPIInvocationTask.class);

   private final Activation activation;
   private final String methodName;
   
   public ViewAPIInvocationTask(final Activation activationObject) {
      super(activationObject);

      this.activation = activationObject;

      final String moType = activation.getTarget()._getRef().getType();
      final String method = activation.getMethod().getWsdlName();
     
      // For example, type "Foo" and method "Bar_Get" give "Foo.Bar_Get", which becomes the key for
      // the perf count and the profiling operation name.
      methodName = moType + '.' + method;

   }

   @Override
   public void run() {
      if (methodName != null) {
         // Splits on both dots and underscores, so "Foo.Bar_Get" yields ["Foo", "Bar", "Get"].
         // parts[1] is then logged and counted as the service and parts[2] as the API. A label
         // with fewer than three pieces is trace-logged whole and is not counted.
         final String[] parts = methodName.split("\\.|_");
         if (LOGGER.isTraceEnabled()) {
            if (parts != null && parts.length > 2) {
               LOGGER.trace("Invoking View API - Service:{}, API:{}", parts[1], parts[2]);
            } else {
               LOGGER.trace("Invoking View API - {}", methodName);
            }
         }
         if (parts != null && parts.length >  2) {
            ViewAPISDKCounter.getInstance().incrementCounter
                                                            (new Pair<String,String>(parts[1], parts[2]));
         }
      }
      
      // Set before super.run() so the invoked method can reach the activation.
      ViewAPIContext.set(activation);
      
      PERF.incrementCount(methodName);
      ProfilingLog.Message message = ProfilingLog.beginMessage(
               ProfilingLog.operationName("ViewAPI", methodName), 
               "-", "-");
      super.run();
      message.finishAndLog(PROFILING_LOG);

      ViewAPIContext.clear();
   }

 
   
}
