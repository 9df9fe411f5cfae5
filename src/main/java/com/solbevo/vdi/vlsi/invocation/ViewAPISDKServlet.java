/*
 * Hosts the VMOMI SDK endpoint and ties two side resources to the servlet life cycle. init creates
 * the bulk API executor in PerformanceManager and a single-thread scheduler that runs CountLogger.
 * destroy stops both after the base servlet has been torn down. Each GET stores the raw request as
 * an attribute and installs a request customizer before delegating.
 */
package com.solbevo.vdi.vlsi.invocation;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.server.helpdesk.PerformanceManager;
import com.vmware.vim.vmomi.server.http.impl.BlockingVmomiServlet;
import com.vmware.vim.vmomi.server.http.impl.VmomiRequestAttributeSetter;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ViewAPISDKServlet extends BlockingVmomiServlet {
   private static final long serialVersionUID = 1L;

   private static final Logger LOGGER = Logger.getLogger(ViewAPISDKServlet.class);
   
   /**
    * Created in init and stopped in destroy; it runs only the count logger.
    */
   private ScheduledExecutorService executor; //count logger executor

   @Override
   public void init() throws ServletException {        
      super.init();
      PerformanceManager.createBulkApiExecutor();      
      
      LOGGER.info("Initializing ViewAPISDKServlet with thread pool for counters");
      executor = Executors.newSingleThreadScheduledExecutor();

               /* Start after 1 minute, then log the ViewAPI SDK request counts
                  every 10 minutes */
      executor.scheduleAtFixedRate(new ViewAPISDKCounter.CountLogger(), 1, 10, TimeUnit.MINUTES);
   }

   @Override
   public void doGet(final HttpServletRequest servletRequest,
         final HttpServletResponse servletResponse) throws ServletException, IOException {
      // Both steps come before super.doGet so that the base handler sees the attribute and the
      // customizer for this request.
      servletRequest.setAttribute("httpServletRequest", servletRequest);
      setRequestCustomizer(new VmomiRequestAttributeSetter());
      super.doGet(servletRequest, servletResponse);
   }
   
   @Override
   public void destroy() {
      super.destroy();
      
      LOGGER.info("Shutting down the thread pool for counters");
      // shutdownNow interrupts a CountLogger run in progress instead of waiting for it, and drops
      // any pending run.
      executor.shutdownNow();
      PerformanceManager.shutdownBulkApiExecutor();  
   }
}
