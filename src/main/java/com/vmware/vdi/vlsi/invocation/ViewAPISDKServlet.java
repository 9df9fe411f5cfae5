/*
 * Serves View API SDK requests and manages two background executors. At start-up it creates the
 * bulk API executor and a single-thread scheduler that runs CountLogger, and on shutdown it stops
 * both. Each GET stores the servlet request as an attribute before passing it to the parent
 * servlet.
 */
package com.vmware.vdi.vlsi.invocation;

import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.server.helpdesk.PerformanceManager;
import com.vmware.vim.vmomi.server.http.impl.BlockingVmomiServlet;
import com.vmware.vim.vmomi.server.http.impl.VmomiRequestAttributeSetter;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Extension of {@BlockingVmomiServlet} which stores the servlet request as a
 * request attribute and periodically logs the SDK request counts.
 */
public class ViewAPISDKServlet extends BlockingVmomiServlet {
   private static final long serialVersionUID = 1L;

   private static final Logger LOGGER = Logger.getLogger(ViewAPISDKServlet.class);

   private ScheduledExecutorService executor;

   @Override
   public void init() throws ServletException {
      super.init();
      PerformanceManager.createBulkApiExecutor();
      LOGGER.info("Initializing ViewAPISDKServlet with thread pool for counters");
      executor = Executors.newSingleThreadScheduledExecutor();
      // The first count log runs one minute after start, then every ten minutes for as long as the
      // scheduler lives.
      executor.scheduleAtFixedRate(new ViewAPISDKCounter.CountLogger(), 1, 10, TimeUnit.MINUTES);
   }

   @Override
   public void doGet(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException,
            IOException {
      // The request is stored as an attribute of itself, so later code that only sees the request
      // attributes can reach it.
      servletRequest.setAttribute("httpServletRequest", servletRequest);
      this.setRequestCustomizer(new VmomiRequestAttributeSetter());
      super.doGet(servletRequest, servletResponse);
   }

   @Override
   public void destroy() {
      super.destroy();
      LOGGER.info("Shutting down the thread pool for counters");
      // shutdownNow also interrupts a count log that is running, rather than waiting for it to
      // finish.
      executor.shutdownNow();
      PerformanceManager.shutdownBulkApiExecutor();
   }

}
