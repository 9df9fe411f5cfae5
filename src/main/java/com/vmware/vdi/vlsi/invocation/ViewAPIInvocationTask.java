/*
 * Wraps each View API call. It builds a "type.method" name from the activation and logs and counts
 * the call under it. It stores the activation in ViewAPIContext while the parent task runs, and
 * times that run in the profiling log.
 */
package com.vmware.vdi.vlsi.invocation;

import com.vmware.vdi.ceip.CEIP;
import com.vmware.vdi.ceip.perf.CountPerf;
import com.vmware.vdi.commonutils.ProfilingLog;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.impl.InvocationTask;

import net.shibboleth.utilities.java.support.collection.Pair;

/**
 * Extension of {@InvocationTask} which will add the {@Activation}
 * to the {@ViewAPIContext}.
 */
public class ViewAPIInvocationTask extends InvocationTask {

   private static final CountPerf<String> PERF = CEIP.getViewAPIPerf();

   private static final Logger PROFILING_LOG = ProfilingLog.getLogger("ViewAPI");

   private static final Logger LOGGER = Logger.getLogger(ViewAPIInvocationTask.class);

   private final Activation activation;
   private final String methodName;


   /**
    * Create a new {@ViewAPIInvocationTask}
    *
    * @param activation
    *           the {@Activation} containing the {@ManagedObjectReference}
    */
   public ViewAPIInvocationTask(Activation activation) {
      super(activation);
      this.activation = activation;
      String moType = this.activation.getTarget()._getRef().getType();
      String method = this.activation.getMethod().getWsdlName();
      // The name joins the target's managed object type and the method's WSDL name with a dot, so
      // type "Foo_Bar" and method "Baz" give "Foo_Bar.Baz".
      this.methodName = moType + "." + method;
   }

   @Override
   public void run() {
      if (methodName != null) {
         // Splits on both dots and underscores, so "Foo_Bar.Baz" gives ["Foo", "Bar", "Baz"], with
         // service "Bar" and API "Baz". Shorter names are only logged whole, not counted.
         String[] parts = methodName.split("\\.|_");
         if (LOGGER.isTraceEnabled()) {
            if (parts != null && parts.length > 2) {
               LOGGER.trace("Invoking View API - Service:{}, API:{}", parts[1], parts[2]);
            } else {
               LOGGER.trace("Invoking View API - {}", methodName);
            }
         }
         if (parts != null && parts.length > 2) {
            ViewAPISDKCounter.getInstance().incrementCounter(new Pair<String, String>(parts[1], parts[2]));
         }
      }
      // The context is set before the parent runs so the invoked method can read the activation.
      // It is cleared afterwards, so later work on a reused thread does not see it.
      ViewAPIContext.set(activation);
      PERF.incrementCount(methodName);
      // The profiling message is begun before the parent run and finished after it, so the logged
      // time covers the invocation itself.
      ProfilingLog.Message message = ProfilingLog.beginMessage(ProfilingLog.operationName("ViewAPI", methodName), "-", "-");
      super.run();
      message.finishAndLog(PROFILING_LOG);
      ViewAPIContext.clear();
   }
}
